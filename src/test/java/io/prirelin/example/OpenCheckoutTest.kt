/*
 * Covers the checkout from launch to the personal details step: the merchant title, four disabled
 * payment headers, the country list and the countdown. It also covers launch errors for a bad
 * environment or token, failure results for a refused token, a down certificate host and an
 * expired time limit, the order info dialog, the privacy link, and removal by the back key.
 */
package io.prirelin.example

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import app.model.Authentication
import gateway.GatewayStub
import io.prirelin.R
import io.prirelin.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class OpenCheckoutTest : CheckoutTestBase() {
    /**
     * Each header holds its own tv_payment_option, so text lookups are made inside the header.
     */
    private val headers = listOf(R.id.card_header, R.id.mobile_money_header, R.id.pwe_header, R.id.paypal_header)

    @Test
    fun opensWithTheMerchantChannelsCountriesAndCountdown() {
        open()
        assertEquals("Savanna Books Ltd", text(R.id.tv_equity_title))
        assertEquals(listOf("Card", "Mobile money", "Bank account", "PayPal"), headers.map { text(R.id.tv_payment_option, it) })
        // Headers are visible but disabled until the personal details are saved.
        assertTrue(headers.all { view<View>(it).isShown && !view<View>(it).isEnabled })
        assertEquals(5, view<Spinner>(R.id.personal_country_spinner).adapter.count)
        // The countdown starts at 15:01 (901 s). After 61 s of clock, 901 - 61 = 840 s shows as
        // 14:00.
        assertEquals("Complete the payment within 15:01", text(R.id.tv_time_limit))
        advance(61_000)
        assertEquals("Complete the payment within 14:00", text(R.id.tv_time_limit))
    }

    @Test
    fun anUnknownEnvironmentOrAnEmptyTokenThrows() {
        // Messages are matched exactly, including the two trailing spaces of the first.
        for ((extra, message) in listOf(
            ("environment" to "test") to "Environment is invalid. Please use either live or sandbox  ",
            ("environment" to "") to "Environment cannot be null. Please set it as part of order object",
            ("token" to "") to "Access token cannot be null. Please set it as part of order object",
        )) {
            // launch throws during activity setup. generateSequence follows the cause links to the
            // last one, so any wrapping exceptions do not matter.
            val error = runCatching { launch(extra) }.exceptionOrNull()
            assertEquals(message, generateSequence(error) { it.cause }.last().message)
        }
    }

    @Test
    fun aRefusedTokenEndsInAFailureResult() {
        // The stub refuses this token; the checkout must close itself and report a failure.
        launch("token" to "unknown-token")
        val result = awaitResult()
        assertFalse(result.success)
        assertEquals("Invalid access token", result.message)
        assertNull(fragment)
    }

    @Test
    fun aCertificateHostThatIsDownEndsTheCheckoutBeforeTheCredentials() {
        // With this flag set, the checkout must end before asking for credentials, and still not
        // ask after 20 s more of clock.
        GatewayStub.certificateHostDown = true
        launch()
        assertEquals("Certificate host unavailable", awaitResult().message)
        runClock()
        assertEquals(0, GatewayStub.count("sdk/credentials"))
    }

    @Test
    fun authenticationsHashAsTheyCompare() {
        val authentication = Authentication("sandbox", "token-1", "merchant@shop.example")
        // The test requires two authentications that differ in every argument to be equal and to
        // have the same hash.
        assertEquals(authentication, Authentication("live", "token-2", null))
        assertEquals(authentication.hashCode(), Authentication("live", "token-2", null).hashCode())
    }

    @Test
    fun personalDetailsAreCheckedInOrderThenEnableThePayments() {
        open()
        // For each field, values are tried in order: every one but the last must be rejected, and
        // the last is accepted and kept.
        val fields = listOf(
            R.id.edit_first_name to listOf("", "Jane"), R.id.edit_last_name to listOf("", "Wanjiru"),
            R.id.edit_email to listOf("", "jane@", "jane@example.com"),
            R.id.edit_phone to listOf("", "abcdefgh", "071234", "0712345678"),
            R.id.edit_address_line1 to listOf("", "1 Moi Avenue"), R.id.edit_zip_code to listOf("", "00100"),
        )
        for ((id, values) in fields) {
            for (bad in values.dropLast(1)) {
                type(id, bad)
                // The error is cleared first, so the assertion sees only the error set by this
                // click.
                view<EditText>(id).error = null
                click(R.id.btn_save_details)
                // Empty values give Required; non-empty bad ones, such as jane@ or 071234, give
                // Invalid.
                assertEquals(if (bad.isEmpty()) "Required" else "Invalid", view<EditText>(id).error?.toString())
            }
            type(id, values.last())
        }
        // Once all fields pass, the country check comes next, then the privacy checkbox.
        click(R.id.btn_save_details)
        assertEquals("Select a country", ShadowToast.getTextOfLatestToast())
        selectEntry(R.id.personal_country_spinner, "Kenya")
        click(R.id.btn_save_details)
        assertEquals("Please accept the privacy policy", ShadowToast.getTextOfLatestToast())
        view<CheckBox>(R.id.check_accept).isChecked = true
        click(R.id.btn_save_details)

        // Saving collapses the form, shows iv_personal_details and enables every header at full
        // alpha.
        assertFalse(view<View>(R.id.personal_details_layout).isShown)
        assertTrue(view<View>(R.id.iv_personal_details).isShown)
        assertTrue(headers.all { view<View>(it).isEnabled && view<View>(R.id.tv_payment_option, it).alpha == 1f })
        // Reopening the details disables the headers again.
        click(R.id.details_header)
        assertTrue(view<View>(R.id.personal_details_layout).isShown)
        assertFalse(view<View>(R.id.card_header).isEnabled)
    }

    @Test
    fun orderInfoDialogShowsTheOrderAndTheMerchant() {
        open()
        click(R.id.tv_info)
        val dialog = ShadowDialog.getLatestDialog()
        fun line(id: Int) = dialog.findViewById<android.widget.TextView>(id).text.toString()
        // The dialog lists the order reference, the merchant's address and phone, and the email
        // passed in Authentication.
        assertEquals("Order Reference: $order", line(R.id.tv_order_ref))
        assertEquals("Nairobi, Kenya", line(R.id.tv_address))
        assertEquals("+254700100200", line(R.id.tv_phone))
        assertEquals("merchant@shop.example", line(R.id.tv_email))
    }

    @Test
    fun privacyLinkOpensThePolicyPage() {
        open()
        val terms = view<CheckBox>(R.id.check_accept).text as Spanned
        // The checkbox text must carry exactly one ClickableSpan, covering "privacy policy".
        val link = terms.getSpans(0, terms.length, ClickableSpan::class.java).single()
        assertEquals("privacy policy", terms.subSequence(terms.getSpanStart(link), terms.getSpanEnd(link)).toString())
        link.onClick(view(R.id.check_accept))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals("Privacy policy", started.getStringExtra("title"))
        // The started intent is run as a real WebViewActivity to check that it sets the title and
        // loads the url extra.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        assertEquals("Privacy policy", page.title)
        val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(started.getStringExtra("url"), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun theTimeLimitEndsInADialogAndAFailureResult() {
        open()
        // 901 s reaches the end of a countdown that starts at 15:01.
        advance(15 * 60_000L + 1000)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog cannot be cancelled, and no result exists until its positive button is
        // pressed.
        assertFalse(shadowOf(dialog).isCancelable)
        assertNull(activity.result)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val result = awaitResult()
        assertFalse(result.success)
        assertEquals("The time to complete this payment has run out", result.message)
    }

    @Test
    fun theBackKeyRemovesTheCheckout() {
        open()
        // A raw back key event, not only onBackPressed, must remove the fragment.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil("the checkout to close") { fragment == null }
        // Past the time limit, neither a dialog nor a result appears once the checkout is gone.
        advance(15 * 60_000L + 1000)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(activity.result)
    }
}
