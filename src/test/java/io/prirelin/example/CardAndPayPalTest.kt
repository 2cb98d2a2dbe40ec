/*
 * Drives the card and PayPal channels against GatewayStub. The card path waits for a payment page
 * in the web view and then for status polls. The PayPal path waits for an invoice and a browser
 * intent, then feeds back that intent's result. Every test reads the outcome through awaitResult.
 */
package io.prirelin.example

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import gateway.GatewayStub
import io.prirelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CardAndPayPalTest : CheckoutTestBase() {
    private val status = "transactionStatus"
    private val webView get() = view<WebView>(R.id.web_view)
    /**
     * The URL last loaded into the payment web view, or null before any page is requested.
     */
    private val paymentLink get() = shadowOf(webView).lastLoadedUrl

    private fun openCardPage() {
        open()
        saveDetails()
        click(R.id.card_header)
        click(R.id.btn_card_pay)
        // Waits for both a visible view and a loaded URL, because the next line reads that URL.
        waitUntil("the payment page") { shown(R.id.web_view) && paymentLink != null }
        assertTrue(paymentLink.startsWith("https://uat.gateway.example/pay/"))
    }

    private fun openPayPalTab(): Intent {
        open()
        saveDetails()
        click(R.id.paypal_header)
        // Exactly one invoice/create request and a hidden progress overlay mark the invoice as
        // ready.
        waitUntil("the PayPal invoice") { GatewayStub.count("invoice/create") == 1 && !shown(R.id.progress_layout) }
        assertEquals("USD 12.24", text(R.id.tv_total, R.id.paypal_detail_layout))
        click(R.id.iv_paypal)
        waitUntil("the browser tab") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val tab = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertTrue(tab.dataString!!.contains("token="))
        return tab
    }

    @Test
    fun cardPaidOnThePaymentPageEndsInSuccess() {
        openCardPage()
        val link = paymentLink
        // Two unpaid polls run first, so the success must come from a poll after payCard.
        polls(status, 2)
        GatewayStub.payCard(order)
        polls(status, 1)
        val result = awaitResult()
        assertTrue(result.success)
        // The transaction reference is the last path segment of the payment link.
        assertEquals(link.substringAfterLast("/"), result.transactionReference)
        assertEquals(listOf("1500.00", "KES"), listOf(result.amount, result.currency))
    }

    @Test
    fun cardNeverPaidFailsAfterFiveMinutesOfPolling() {
        openCardPage()
        // With no payment, exactly 31 polls are made and no further one follows the failure
        // result.
        polls(status, 31)
        assertFalse(awaitResult().success)
        assertEquals(31, GatewayStub.count(status))
    }

    @Test
    fun leavingTheCardPageStopsThePolling() {
        openCardPage()
        polls(status, 1)
        leaveThenPay(status) { GatewayStub.payCard(order) }
    }

    @Test
    fun aPopUpWindowOfThePaymentPageOpensOverItAndCloses() {
        openCardPage()
        val transport = webView.WebViewTransport()
        // onCreateWindow must accept the request and hand the new WebView back through the
        // transport.
        assertTrue(webView.webChromeClient!!.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popUp = transport.webView
        // The pop-up is added inside the payment web view, and onCloseWindow removes it again.
        assertSame(webView, popUp.parent)
        assertTrue(popUp.isShown)
        popUp.webChromeClient!!.onCloseWindow(popUp)
        assertNull(popUp.parent)
    }

    @Test
    fun payPalApprovedByTheBuyerIsCaptured() {
        val tab = openPayPalTab()
        GatewayStub.approvePayPal(order)
        // Returns RESULT_OK for the browser tab after the stub marks the order approved, which
        // must lead to exactly one capture.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_OK, null)
        val result = awaitResult()
        assertTrue(result.success)
        assertEquals(listOf("12.24", "USD", "PAYPAL"), listOf(result.amount, result.currency, result.merchantCode))
        assertEquals(1, GatewayStub.count("captureOrder"))
    }

    @Test
    fun payPalNotApprovedFailsWithTheGatewayMessage() {
        val tab = openPayPalTab()
        // A cancelled tab must give a failure with the gateway's message and no capture request.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_CANCELED, null)
        val result = awaitResult()
        assertFalse(result.success)
        assertEquals("The buyer has not approved the PayPal order", result.message)
        assertEquals(0, GatewayStub.count("captureOrder"))
    }
}
