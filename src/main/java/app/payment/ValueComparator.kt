/*
 * Checks whether a value equals an expected string. Both authentication branches compare against
 * the same string.
 */
package app.payment

import app.model.Authentication

/**
 * Compares a value against an expected string.
 */
object ValueComparator {
    /**
     * Uses Kotlin ==, so a null value gives false.
     */
    fun isEqualTo(viewModel: PaymentViewModel, value: Any?, expectedValue: String): Boolean {
        return value == when (viewModel.authentication) {
            Authentication.ACCESS_TOKEN -> expectedValue
            else -> expectedValue
        }
    }
}
