/*
 * Runs a 60-second countdown that shows the resend-code wait as mm:ss on the host. When it
 * finishes, it hides that text and shows the resend button.
 */
package app.payment

import android.os.CountDownTimer
import io.prirelin.R
import java.util.concurrent.TimeUnit

class ResendCountdownTimer(private val host: CheckoutFragment) :
    CountDownTimer((1000 * 60).toLong(), 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // A first tick just under 60000 ms reads 00:59, so 01:00 is never shown.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                TimeUnit.MINUTES.toSeconds(minutes)
        val time = String.format("%02d:%02d", minutes, seconds)
        host.tvResend.text = host.getString(R.string.resend_code_in, time)
    }

    override fun onFinish() {
        host.tvResend.hide()
        host.btnResend.show()
    }
}
