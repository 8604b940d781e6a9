/*
 * Parses HTML into editable styled text in compact mode, then replaces each bullet span with one
 * that has an 8dp gap over the same range.
 */
package cz.dorvezo.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import androidx.core.text.HtmlCompat

object HtmlConverter {
    fun fromHtml(html: String): SpannableStringBuilder {
        val spanned = SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT))

        // Replace bullet spans with ones using an 8dp gap width
        val bulletSpans = spanned.getSpans(0, html.length, BulletSpan::class.java)

        for (span in bulletSpans) {
            val spanStart = spanned.getSpanStart(span)
            val spanEnd = spanned.getSpanEnd(span)
            // Start and end are read before removal because a removed span no longer has a
            // position in the text.
            spanned.removeSpan(span)

            val newSpan = BulletSpan(Units.dp(8f))
            spanned.setSpan(newSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return spanned
    }
}
