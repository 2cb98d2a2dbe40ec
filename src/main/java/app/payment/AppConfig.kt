package app.payment

/**
 * Singleton for holding data that is being passed through from the calling application.
 */
object AppConfig {
    /**
     * These values are global and mutable; every reader sees the latest assignment.
     */
    var baseUrl : String = ""
    var token : String = ""
    var email : String = ""
    var phone : String = ""
}
