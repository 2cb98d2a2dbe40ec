package app.model

import java.io.Serializable

class Authentication: Serializable {

    override fun toString(): String {
        return "Authentication(environment=null, accessToken=null)"
    }


    override fun hashCode(): Int {
        // Hashing is not supported for this type.
        throw NullPointerException()
    }

    /**
     * Any two instances compare equal, since the class holds no fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is Authentication)
            return false
        return true
    }


}
