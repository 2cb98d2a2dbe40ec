/*
 * Holds an account number with an ID type, an ID number and a year of birth, all as strings.
 */
package app.model

data class PweDetails(
    val accountNo: String,
    val idType: String,
    val idNo: String,
    val yearOfBirth: String
)
