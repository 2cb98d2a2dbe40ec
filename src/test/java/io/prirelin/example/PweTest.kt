/*
 * Drives the bank account (pwe) channel against GatewayStub: account details lead to an OTP step,
 * a six-field code is entered, and the payment ends in a result. The tests check the order of the
 * detail checks, the identity type sent, that the ID number and email stay out of the logs, the 60
 * s resend countdown, a failed resend, and that a resent code replaces the old one.
 */
package io.prirelin.example

import android.widget.EditText
import gateway.GatewayStub
import io.prirelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlin.math.abs

class PweTest : CheckoutTestBase() {
    private val layout = R.id.pwe_detail_layout
    private val otpFields = listOf(R.id.edit_otp1, R.id.edit_otp2, R.id.edit_otp3, R.id.edit_otp4, R.id.edit_otp5, R.id.edit_otp6)
    /**
     * The transaction reference of the last PWE request; the stub keys its OTPs by it.
     */
    private val reference get() = GatewayStub.lastPweRequest()!!.getString("transactionReference")

    private fun openPwe() {
        open()
        saveDetails()
        click(R.id.pwe_header)
    }

    private fun error(id: Int) = view<EditText>(id, layout).error?.toString()

    private fun pay() = click(R.id.btn_pay_with_equity)

    /** Gives good account details with the ID type at [idType] and waits for the OTP step. */
    private fun toOtpStep(idType: String = "National ID") {
        openPwe()
        type(R.id.edit_account, "0170299887766", layout)
        selectEntry(R.id.id_type_spinner, idType)
        type(R.id.edit_id_number, "23456789", layout)
        type(R.id.edit_birth_year, "1990", layout)
        pay()
        waitUntil("the OTP step") { shown(R.id.step2, layout) }
    }

    /**
     * Puts digit i of the code into field i, so a shorter code fills only the first fields.
     */
    private fun enter(otp: String) = otp.forEachIndexed { i, digit -> type(otpFields[i], digit.toString(), layout) }

    @Test
    fun detailsAreCheckedInOrderAndTheIdTypeIsSent() {
        openPwe()
        // Checks run one at a time: account, ID type, ID number, then birth year, where 199 is
        // Invalid and 1990 passes.
        pay()
        assertEquals("Required", error(R.id.edit_account))
        type(R.id.edit_account, "0170299887766", layout)
        pay()
        assertEquals("Select an ID type", ShadowToast.getTextOfLatestToast())
        selectEntry(R.id.id_type_spinner, "Passport")
        pay()
        assertEquals("Required", error(R.id.edit_id_number))
        type(R.id.edit_id_number, "A1234567", layout)
        pay()
        assertEquals("Required", error(R.id.edit_birth_year))
        type(R.id.edit_birth_year, "199", layout)
        pay()
        assertEquals("Invalid", error(R.id.edit_birth_year))
        // No pwe/ request is sent while any detail fails.
        assertEquals(0, GatewayStub.count("pwe/"))
        type(R.id.edit_birth_year, "1990", layout)
        pay()
        waitUntil("the OTP request") { GatewayStub.lastPweRequest() != null }
        // The ID type is sent as a code: Passport as PassportNo, National ID as NationalID.
        assertEquals("PassportNo", GatewayStub.lastPweRequest()!!.getString("identityType"))
        // Neither the ID number nor the customer email may appear in any log message.
        assertTrue(ShadowLog.getLogs().none { "A1234567" in it.msg || "jane@example.com" in it.msg })

        toOtpStep("National ID")
        assertEquals("NationalID", GatewayStub.lastPweRequest()!!.getString("identityType"))
    }

    /** Waits out the 60 s countdown and asks for a new code; returns the old one. */
    private fun resend(): String {
        val old = GatewayStub.otpFor(reference)!!
        // The text must match the pattern, e.g. "Resend code in 01:00" or "Resend code in 00:59".
        assertTrue(text(R.id.tv_pwe_resend).matches(Regex("Resend code in 0[01]:[0-5][0-9]")))
        // After 60 s the countdown hides and the resend button takes its place.
        advance(60_000)
        assertFalse(shown(R.id.tv_pwe_resend))
        click(R.id.btn_pwe_resend)
        waitUntil("the new code") { shown(R.id.tv_pwe_resend) }
        // The stub must hold a different code for the same reference.
        assertNotEquals(old, GatewayStub.otpFor(reference))
        assertFalse(shown(R.id.btn_pwe_resend))
        return old
    }

    @Test
    fun theNewOtpFromTheSmsPaysOnceAllSixFieldsAreFilled() {
        toOtpStep()
        assertFalse(shown(R.id.btn_pay_with_equity))
        resend()
        val otp = GatewayStub.otpFor(reference)!!
        enter(otp.take(5))
        // Filling five fields moves focus to the sixth, and the pay button stays hidden until all
        // six are set.
        assertTrue(view<EditText>(R.id.edit_otp6, layout).hasFocus())
        assertFalse(shown(R.id.btn_pay_with_equity))
        enter(otp)
        assertTrue(shown(R.id.btn_pay_with_equity))
        val zone = TimeZone.getDefault()
        // The default zone is changed only around pay and restored in finally. The UTC check below
        // then shows the date is written in UTC whatever the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Nairobi"))
        val result = try { pay(); awaitResult() } finally { TimeZone.setDefault(zone) }
        assertTrue(result.success)
        assertEquals(listOf(reference, "1525.00", "KES", "PWE"),
            listOf(result.transactionReference, result.amount, result.currency, result.merchantCode))
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Parsed as UTC, the date must lie within 60 s of now.
        assertTrue(abs(utc.parse(result.transactionDate!!)!!.time - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun aFailedResendLeavesTheScreenUsable() {
        toOtpStep()
        advance(60_000)
        // Stopping the stub makes the resend request fail.
        GatewayStub.stop()
        click(R.id.btn_pwe_resend)
        waitUntil("the failed resend") { !shown(R.id.progress_layout) }
        // After the failure, the resend button must still be shown so it can be tapped again.
        assertTrue(shown(R.id.btn_pwe_resend))
    }

    @Test
    fun afterAResendTheOldOtpFails() {
        toOtpStep()
        // Enters the code from before the resend, which must fail with Invalid OTP.
        enter(resend())
        pay()
        val result = awaitResult()
        assertFalse(result.success)
        assertEquals("Invalid OTP", result.message)
    }
}
