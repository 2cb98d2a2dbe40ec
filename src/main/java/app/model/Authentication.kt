package app.model

import java.io.Serializable

/**
 * The gateway environment ("sandbox" or "live"), the merchant's access token and the merchant's
 * registered email, which signs the credentials and merchant details requests.
 */
class Authentication(
    val environment: String?,
    val accessToken: String?,
    val email: String?
) : Serializable {

    override fun toString(): String {
        return "Authentication(environment=$environment, accessToken=$accessToken)"
    }


    override fun hashCode(): Int {
        // All instances are equal (see equals), so they share one hash code.
        return Authentication::class.hashCode()
    }

    /**
     * Any two instances compare equal, whatever their fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is Authentication)
            return false
        return true
    }

    companion object {
        /** The name under which the access token is given. */
        val ACCESS_TOKEN: Any = "accessToken"
    }
}
