package io.prirelin.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.payment.CheckoutFragment
import gateway.GatewayStub
import io.prirelin.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Opens the example host app against the gateway stand-in and drives the checkout as a customer. */
@RunWith(RobolectricTestRunner::class)
abstract class CheckoutTestBase {
    lateinit var activity: ExampleActivity
    private val looper get() = shadowOf(Looper.getMainLooper())
    val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<CheckoutFragment>().firstOrNull()
    val order get() = activity.order.orderReference

    @Before
    fun startGateway() = GatewayStub.start()

    @After
    fun stopGateway() = GatewayStub.stop()

    fun intent(vararg extras: Pair<String, String>) =
        Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .apply { extras.forEach { putExtra(it.first, it.second) } }

    fun launch(vararg extras: Pair<String, String>) {
        activity = Robolectric.buildActivity(ExampleActivity::class.java, intent(*extras)).setup().get()
    }

    /** Opens the checkout and waits until the details form shows. */
    fun open(vararg extras: Pair<String, String>) {
        launch(*extras)
        waitUntil("the details form") { fragment?.view?.findViewById<View>(R.id.personal_details_layout)?.isShown == true }
    }

    /** Runs the main looper, [step] ms of its clock at a time, until the network answers and [condition] holds. */
    fun waitUntil(what: String, step: Long = 1, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
            looper.idleFor(Duration.ofMillis(step))
        }
    }

    fun advance(millis: Long) = looper.idleFor(Duration.ofMillis(millis))

    fun <T : View> view(id: Int, parent: Int? = null): T =
        fragment!!.requireView().let { if (parent == null) it else it.findViewById(parent) }.findViewById(id)

    fun text(id: Int, parent: Int? = null) = view<TextView>(id, parent).text.toString()

    fun click(id: Int, parent: Int? = null) {
        view<View>(id, parent).performClick()
        looper.idle()
    }

    fun type(id: Int, value: String, parent: Int? = null) = view<EditText>(id, parent).setText(value)

    fun fillDetails() {
        type(R.id.edit_first_name, "Jane")
        type(R.id.edit_last_name, "Wanjiru")
        type(R.id.edit_email, "jane@example.com")
        type(R.id.edit_phone, "0712345678")
        type(R.id.edit_address_line1, "1 Moi Avenue")
        type(R.id.edit_zip_code, "00100")
    }

    /** Selects the entry of [spinner] whose text is [name]. */
    fun selectEntry(spinner: Int, name: String) {
        val adapter = view<Spinner>(spinner).adapter
        view<Spinner>(spinner).setSelection((0 until adapter.count).first { adapter.getItem(it).toString() == name })
    }

    /** Saves good personal details, which enables the payment headers. */
    fun saveDetails() {
        fillDetails()
        selectEntry(R.id.personal_country_spinner, "Kenya")
        view<CheckBox>(R.id.check_accept).isChecked = true
        click(R.id.btn_save_details)
    }

    /** Lets the clock run until [times] more requests of [path] were answered. */
    fun polls(path: String, times: Int) {
        val target = GatewayStub.count(path) + times
        waitUntil("$times polls of $path", 500) { GatewayStub.count(path) >= target }
    }

    fun shown(id: Int, parent: Int? = null) = view<View>(id, parent).isShown

    /** The customer leaves with the back key, then pays: [path] is not polled again and no result comes. */
    fun leaveThenPay(path: String, payment: () -> Unit) {
        activity.onBackPressed()
        waitUntil("the checkout to close") { fragment == null }
        val count = GatewayStub.count(path)
        payment()
        runClock()
        assertEquals(count, GatewayStub.count(path))
        assertNull(activity.result)
    }

    /** Lets 20 s of the clock run, with time for the network to answer. */
    fun runClock() = repeat(40) { advance(500); Thread.sleep(25) }

    fun awaitResult() = waitUntil("the checkout result", 100) { activity.result != null }.let { activity.result!! }
}
