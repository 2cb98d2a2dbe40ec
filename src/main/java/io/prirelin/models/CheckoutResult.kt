package io.prirelin.models

import java.io.Serializable

/**
 * The outcome of one checkout, handed to the host's CheckoutResultListener.
 */
data class CheckoutResult(
    val success: Boolean,
    val orderReference: String,
    val transactionReference: String?,
    val transactionDate: String?,
    val amount: String,
    val currency: String,
    val merchantCode: String?,
    val message: String
) : Serializable
