/*
 * Starts a payment with the country code of the chosen spinner row.
 */
package app.payment

import android.view.View
import android.widget.AdapterView

class SpinnerSelectionListener(private val host: CheckoutFragment) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // Position 0 is the placeholder row, so selecting it does nothing. pos indexes
        // channelCountries directly, so that list must match the adapter's order.
        if (pos > 0) {
            with(host) { startPaymentWith(viewModel.channelCountries[pos].code) }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
