package app.payment

/**
 * The environments the checkout accepts and the keys that fetchCredentials stores.
 */
object Credentials {
    const val LIVE_ENVIRONMENT = "live"
    const val SANDBOX_ENVIRONMENT = "sandbox"

    /** The encryption key of the charge details, which fetchCredentials keeps in AppConfig.encryptionKey. */
    fun secretKey(): String = AppConfig.encryptionKey
}
