/*
 * Makes part of a text a clickable, underlined link. Clicking it opens the privacy policy page in
 * WebViewActivity, passing a title and url as extras.
 */
package app.payment

import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import io.prirelin.R
import io.prirelin.WebViewActivity

class PrivacyPolicyLinkSpan(private val fragment: CheckoutFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        // requireContext throws if the fragment is no longer attached when the link is clicked.
        val context = fragment.requireContext()
        val title = fragment.getString(R.string.privacy_policy)
        val url = "https://payments.example/privacy-policy/"
        val intent = Intent(context, WebViewActivity::class.java).apply {
            putExtra("title", title)
            putExtra("url", url)
        }
        context.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = true
        ds.linkColor = fragment.resources.getColor(R.color.checkout_blue)
    }
}
