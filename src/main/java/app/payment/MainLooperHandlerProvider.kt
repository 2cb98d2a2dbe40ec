/*
 * Holds a lambda that returns a new Handler on the main thread's looper every time it is called.
 */
package app.payment

import android.os.Handler
import android.os.Looper

object MainLooperHandlerProvider {
    val instance = {
        Handler(Looper.getMainLooper())
    }
}
