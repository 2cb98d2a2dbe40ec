/*
 * Logs why a WebView's renderer process died, then returns the framework's default answer.
 */
package app.payment

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

class CrashLoggingWebViewClient : WebViewClient() {
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // A null detail logs as "null" rather than throwing.
        Log.e("WebView-Crash", detail.toString())
        return super.onRenderProcessGone(view, detail)
    }
}
