/*
 * Runs a host screen that builds one fixed order, takes the environment, token and currency from
 * intent extras or defaults, opens CheckoutFragment over itself, and keeps and prints the result
 * it gets back as the CheckoutResultListener. The tests read order and result from this activity.
 */
package io.prirelin.example

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.model.Authentication
import app.payment.CheckoutFragment
import io.prirelin.CheckoutResultListener
import io.prirelin.models.CheckoutResult
import io.prirelin.models.Order

/**
 * The example host app: opens the checkout for one order and shows the result it hands back.
 * The intent extras "environment", "token" and "currency" replace the defaults below.
 */
class ExampleActivity : AppCompatActivity(), CheckoutResultListener {
    /**
     * Public so the tests can read orderReference; it is set in onCreate before the checkout
     * opens.
     */
    lateinit var order: Order
    /**
     * Stays null until onResult runs; the tests wait on it and treat null as no result.
     */
    var result: CheckoutResult? = null
    private lateinit var resultText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so it is in force when the activity's views are created.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        resultText = TextView(this)
        setContentView(resultText)

        // The reference includes the current time in milliseconds, so each launch gets its own.
        order = Order(
            merchantCode = "MRC0001",
            amount = "1500.00",
            orderReference = "ORD-${System.currentTimeMillis()}",
            productType = "goods",
            productDescription = "Two concert tickets",
            extraInformation = "Row 4",
            currency = intent.getStringExtra("currency") ?: "KES",
            callbackUrl = null,
            signature = null,
            customerFirstName = "Jane",
            customerLastName = "Wanjiru",
            customerEmail = "jane@example.com",
            customerPhone = "0712345678",
            customerAddressLine1 = "1 Moi Avenue",
            customerZipCode = "00100",
            customerCountry = "KEN",
        )
        val authentication = Authentication(
            intent.getStringExtra("environment") ?: "sandbox",
            intent.getStringExtra("token") ?: "sandbox-token-7f3a",
            "merchant@shop.example"
        )
        // Passes this activity as the host, together with the order and authentication built
        // above.
        CheckoutFragment().show(this, order, authentication, supportFragmentManager)
    }

    override fun onResult(result: CheckoutResult) {
        this.result = result
        // For example, a failed result with message M, amount 1500.00 and currency KES shows "Not
        // paid: M (1500.00 KES)".
        resultText.text = "${if (result.success) "Paid" else "Not paid"}: ${result.message} (${result.amount} ${result.currency})"
    }
}
