/*
 * Handles a popup page closing itself by removing the host's newView from its webView, then runs
 * the default handling.
 */
package app.payment

import android.webkit.WebChromeClient
import android.webkit.WebView

class CloseWindowChromeClient(private val host: CheckoutFragment) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        host.webView.removeView(host.newView)
        super.onCloseWindow(window)
    }
}
