package app.payment

/**
 * Singleton for holding the SDK credentials that fetchCredentials receives from the gateway.
 */
object AppConfig {
    /**
     * These values are global and mutable; every reader sees the latest assignment.
     */
    var encryptionKey : String = ""
    var liveSignatureKey : String = ""
    var sandboxSignatureKey : String = ""
    var clientId : String = ""
}
