/*
 * Adds a SpannableString extension that colours one substring and turns it into a tappable link
 * that calls the given lambda.
 */
package wash.rocket.xor.rocketwash.util

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/**
 * Colours the first occurrence of text and makes it clickable; needs LinkMovementMethod on the view.
 */
fun SpannableString.addSpanColor(text: String, color: Int, onClick: () -> Unit) {
    val start = indexOf(text)
    // Text that does not occur leaves the string unchanged instead of setting a span at -1.
    if (start < 0) return
    val end = start + text.length
    setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick.invoke()

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // This is set after super, which applies the paint's link colour, so the link keeps
            // the given colour.
            ds.color = color
        }
    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
