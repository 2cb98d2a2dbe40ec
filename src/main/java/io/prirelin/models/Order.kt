package io.prirelin.models

import java.io.Serializable

/**
 * A class representing the details of a merchant's order.
 */
data class Order(
    val merchantCode: String,
    val amount: String,
    val orderReference: String,
    val productType: String,
    val productDescription: String,
    val extraInformation: String,
    val currency: String,
    val callbackUrl: String?,
    val signature: String?,
    val customerFirstName: String?,
    val customerLastName: String?,
    val customerEmail: String?,
    val customerPhone: String?,
    val customerAddressLine1: String?,
    val customerZipCode: String?,
    val customerCountry: String?,
) : Serializable
