/*
 * Logs page console output and serves popup window requests. For a popup, it sets up the host's
 * reusable newView and hands it back through the WebView transport message. When the main page
 * closes its window, the host fragment is removed. Popups close through CloseWindowChromeClient,
 * which detaches newView again.
 */
package app.payment

import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout

class PaymentWebChromeClient(private val host: CheckoutFragment) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.i("WebView", consoleMessage.message())
        // Returning true marks the message as handled, so the default console output is skipped.
        return true
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {

        with(host) {
            newView.settings.javaScriptEnabled = true
            newView.webViewClient = CrashLoggingWebViewClient()
            newView.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            newView.webChromeClient = CloseWindowChromeClient(this)
            newView.show()
            // newView is reused across popups, so it is added only when it has no parent. Adding a
            // view that already has a parent would throw.
            if (newView.parent == null) webView.addView(newView)
        }
        // The transport must receive the new WebView and the message must then be sent, or the
        // popup is never connected to the opener.
        val webViewTransport = resultMsg.obj as WebView.WebViewTransport
        webViewTransport.webView = host.newView
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        Log.i("WebView Closing", "Closing webview...")
        super.onCloseWindow(window)
        // commitAllowingStateLoss lets the removal go through even after the fragment manager has
        // saved its state.
        host.parentFragmentManager.beginTransaction().remove(host).commitAllowingStateLoss()
    }
}
