/*
 * Counts down the payment window once a second. Each tick writes the remaining mm:ss into the
 * host's time-limit text with the time in bold. When the countdown ends, it asks the host to show
 * the timeout state.
 */
package app.payment

import android.os.CountDownTimer
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.SpannableString
import android.text.style.StyleSpan
import io.prirelin.R
import java.util.concurrent.TimeUnit

/**
 * The total is 15 minutes plus one second, so a first tick just under 901000 ms still reads 15:00
 * instead of 14:59.
 */
class PaymentCountdownTimer(private val host: CheckoutFragment) :
    CountDownTimer((1000 * 15 * 60 + 1000).toLong(), 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        // Below an hour toHours is 0, so minutes is the whole-minute count. For example, 754000 ms
        // gives 12 minutes and 754 - 720 = 34 seconds, shown as "12:34".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                TimeUnit.MINUTES.toSeconds(minutes)
        val time = String.format("%02d:%02d", minutes, seconds)
        val timeString = host.getString(R.string.payment_time_limit, time)
        val sb = SpannableString(timeString)
        // Bolds the last five characters, so the string resource must end with the mm:ss value.
        sb.setSpan(StyleSpan(android.graphics.Typeface.BOLD), timeString.length - 5, timeString.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        host.tvTimeLimit.text = sb
    }

    override fun onFinish() {
        host.showTimeout()
    }
}
