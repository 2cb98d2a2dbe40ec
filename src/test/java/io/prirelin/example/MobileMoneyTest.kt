/*
 * Drives the mobile money channel against GatewayStub. A push service shows a prompt step and
 * polls transaction_query until the stub marks the invoice paid, and another service skips the
 * push and shows pay bill instructions. The tests also check the order of the pay button's checks,
 * phone normalisation, the fee and conversion figures, the retry and offline path, and that
 * leaving stops the polling.
 */
package io.prirelin.example

import android.widget.Spinner
import gateway.GatewayStub
import io.prirelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MobileMoneyTest : CheckoutTestBase() {
    private val layout = R.id.mobile_money_detail_layout
    private val query = "transaction_query"

    private fun openMobileMoney(vararg extras: Pair<String, String>) {
        open(*extras)
        saveDetails()
        click(R.id.mobile_money_header)
        // The telco list is filled after the header opens, so the test waits for its three
        // entries.
        waitUntil("the telcos") { view<Spinner>(R.id.telco_spinner).adapter?.count == 3 }
    }

    private fun pay(telco: String, phone: String) {
        selectEntry(R.id.telco_spinner, telco)
        type(R.id.edit_phone, phone, layout)
        click(R.id.btn_mobile_pay)
    }

    /**
     * The push prompt is step2 of the mobile money layout.
     */
    private fun awaitPush() = waitUntil("the push prompt") { shown(R.id.step2, layout) }

    @Test
    fun pushPaymentApprovedOnThePhoneEndsInSuccess() {
        openMobileMoney()
        assertEquals("Kenya", view<Spinner>(R.id.mobile_money_country_spinner).selectedItem.toString())
        assertEquals(listOf("Telco Provider", "Mobile Wallet KE", "Bank SIM Wallet KE"),
            view<Spinner>(R.id.telco_spinner).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } })
        pay("Mobile Wallet KE", "0712345678")
        awaitPush()
        waitUntil("the push") { GatewayStub.count("stk/push") == 1 }
        // The total is subtotal plus fees, 1500.00 + 22.50 = 1522.50, and the result amount below
        // is that total, not the order amount.
        assertEquals("KES 1500.00", text(R.id.tv_subtotal, layout))
        assertEquals("KES 22.50", text(R.id.tv_other_fees, layout))
        assertEquals("KES 1522.50", text(R.id.tv_total, layout))
        // With the order already in KES, no conversion is shown.
        assertFalse(shown(R.id.conversion_rate_layout, layout))

        // Two unpaid polls run first, so the success must come from a later poll after payInvoice.
        polls(query, 2)
        GatewayStub.payInvoice(order)
        waitUntil("the success screen", 500) { text(R.id.tv_money_success_fail_msg) == "Payment received" }
        val result = awaitResult()
        assertTrue(result.success)
        assertEquals(listOf("1522.50", "KES", "MPESA_KE"), listOf(result.amount, result.currency, result.merchantCode))
        assertTrue(result.transactionReference!!.isNotEmpty())
    }

    @Test
    fun leavingDuringThePushStopsThePolling() {
        openMobileMoney()
        pay("Mobile Wallet KE", "0712345678")
        awaitPush()
        polls(query, 1)
        leaveThenPay(query) { GatewayStub.payInvoice(order) }
    }

    @Test
    fun aServiceInAnotherCurrencyShowsTheConversion() {
        openMobileMoney("currency" to "USD")
        pay("Mobile Wallet KE", "0712345678")
        awaitPush()
        assertTrue(shown(R.id.conversion_rate_layout, layout))
        assertEquals(listOf("1500.00", "USD", "KES", "129.50"),
            listOf(R.id.tv_amount, R.id.tv_from, R.id.tv_to, R.id.tv_rate).map { text(it, layout) })
        // 1500.00 USD at 129.50 is 194250.00 KES. The asserted total adds 2913.75, which is 1.5
        // percent, the same ratio as 22.50 on 1500.00 in the KES test.
        assertEquals("KES 197163.75", text(R.id.tv_total, layout))
    }

    @Test
    fun payButtonChecksAndTheAreaCodeRule() {
        openMobileMoney()
        // Entry 0 counts as no country: paying then toasts "Select a country" before any telco
        // check.
        view<Spinner>(R.id.mobile_money_country_spinner).setSelection(0)
        pay("Telco Provider", "")
        assertEquals("Select a country", ShadowToast.getTextOfLatestToast())
        selectEntry(R.id.mobile_money_country_spinner, "Kenya")
        pay("Telco Provider", "")
        assertEquals("Select a telco", ShadowToast.getTextOfLatestToast())
        // A phone of one space counts as empty and is marked Required.
        pay("Mobile Wallet KE", " ")
        assertEquals("Required", view<android.widget.EditText>(R.id.edit_phone, layout).error.toString())
        // None of the failed checks sends a charge request.
        assertEquals(0, GatewayStub.count("charging/charge"))

        // Local, unprefixed and 254-prefixed forms must all be shown as 254712345678. The first
        // form reuses the checkout already open, and the others launch a new one.
        for (phone in listOf("0712345678", "712345678", "254712345678")) {
            if (phone != "0712345678") openMobileMoney()
            pay("Mobile Wallet KE", phone)
            awaitPush()
            assertEquals("254712345678", text(R.id.tv_phone, layout))
        }
    }

    @Test
    fun twoUnpaidMinutesOfferRetryAndOfflinePayment() {
        openMobileMoney()
        pay("Mobile Wallet KE", "0712345678")
        awaitPush()
        // After 13 unpaid polls, the retry and offline buttons appear.
        polls(query, 13)
        waitUntil("retry and offline payment") { shown(R.id.btn_retry) && shown(R.id.btn_offline_method) }
        // Retry goes back to the push step and starts another round of 13 polls, 26 in all.
        click(R.id.btn_retry)
        assertTrue(shown(R.id.step2, layout))
        polls(query, 13)
        waitUntil("retry and offline payment again") { shown(R.id.btn_offline_method) }
        assertEquals(26, GatewayStub.count(query))

        click(R.id.btn_offline_method)
        // The invoice number is cut from the text between "account number " and the next comma,
        // and the whole text is then checked with it.
        val invoiceNo = text(R.id.tv_step5_instructions).substringAfter("account number ").substringBefore(",")
        assertEquals("Pay with Pay Bill: business number 400200, account number $invoiceNo, amount 1522.50. Then tap the button below.",
            text(R.id.tv_step5_instructions))
        // Each confirm sends one query: the count is 27 after this first one, which finds nothing
        // paid.
        click(R.id.btn_confirm_payment_5)
        waitUntil("the offline query") { ShadowToast.getTextOfLatestToast() == "Payment not received yet" }
        assertEquals(27, GatewayStub.count(query))
        GatewayStub.payInvoice(order)
        click(R.id.btn_confirm_payment_5)
        waitUntil("the success screen") { text(R.id.tv_money_success_fail_msg) == "Payment received" }
        assertTrue(awaitResult().success)
    }

    @Test
    fun anStkServiceGoesStraightToTheInstructions() {
        openMobileMoney()
        pay("Bank SIM Wallet KE", "0712345678")
        // This service goes to the instructions (step5) without a push prompt, and the stub counts
        // no push request.
        waitUntil("the instructions") { shown(R.id.step5, layout) }
        assertTrue(text(R.id.tv_step5_instructions).startsWith("Pay from your SIM menu: Pay Bill, business number 247247,"))
        assertEquals(0, GatewayStub.count("push"))
        GatewayStub.payInvoice(order)
        // Confirming after payInvoice ends in success under merchant code EQUITEL_KE.
        click(R.id.btn_confirm_payment_5)
        val result = awaitResult()
        assertTrue(result.success)
        assertEquals("EQUITEL_KE", result.merchantCode)
    }
}
