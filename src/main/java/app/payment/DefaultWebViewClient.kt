/*
 * A WebViewClient whose only override passes renderer-crash handling straight to the base class,
 * so its behaviour matches the default.
 */
package app.payment

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

class DefaultWebViewClient : WebViewClient() {
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        return super.onRenderProcessGone(view, detail)
    }
}
