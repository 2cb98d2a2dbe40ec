/*
 * Pairs a code with a name, and toString returns only the name.
 */
package app.model

data class CodeName(val code: String, val name: String) {
    override fun toString(): String {
        return name
    }
}
