/*
 * Holds the country code, telco and phone number given as mobile money details.
 */
package app.model

data class MobileMoneyDetails(
    val countryCode: String,
    val telco: String,
    val phoneNo: String
)
