/*
 * Holds a country's codes and name, and toString returns only the name.
 */
package app.model

data class Country(val code: String, val alpha2Code: String, val name: String, val areaCode: String) {
    override fun toString(): String {
        return name
    }
}
