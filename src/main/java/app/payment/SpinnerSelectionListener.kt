package app.payment

import android.view.View
import android.widget.AdapterView

class SpinnerSelectionListener(private val host: CheckoutFragment) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p0: AdapterView<*>?, view: View?, pos: Int, p3: Long) {
        // Position 0 is the placeholder entry, so selecting it starts no payment; pos indexes
        // channelCountries directly.
        if (pos > 0) {
            with(host) { startPaymentWith(viewModel.channelCountries[pos].code) }
        }
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {
    }

}
