/*
 * Holds a person's name, contact details and address, with the country given as a code, an alpha-2
 * code and a name.
 */
package app.model

data class PersonalDetails(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phoneNo: String,
    val addressLine1: String,
    val zipCode: String,
    val countryCode: String,
    val countryAlpha2Code: String,
    val country: String
)
