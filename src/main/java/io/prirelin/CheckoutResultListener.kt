package io.prirelin

import io.prirelin.models.CheckoutResult

/**
 * Implemented by the host activity to receive the outcome of the checkout.
 */
interface CheckoutResultListener {
    fun onResult(result: CheckoutResult)
}
