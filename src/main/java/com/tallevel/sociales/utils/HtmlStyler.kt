/*
 * Implements Html.TagHandler for mark tags. On each opening tag it removes a MARKER that ends the
 * text built so far and pushes the current length. On the matching close it pops that start and
 * spans a highlight background up to the current end, so nested marks pair in reverse order.
 */
package com.tallevel.sociales.utils

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import androidx.core.content.ContextCompat
import com.tallevel.sociales.R
import org.xml.sax.XMLReader

/**
 * Tag handler for article HTML: text inside `<mark>` gets a highlight background, and the
 * "@gr@" marker written before each mark is taken out of the text.
 */
class HtmlStyler(context: Context) : Html.TagHandler {

    private val highlightColor = ContextCompat.getColor(context, R.color.html_highlight)
    /**
     * Start offsets of mark tags that are open but not yet closed.
     */
    private val starts = ArrayDeque<Int>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (!TAG_MARK.equals(tag, ignoreCase = true)) return
        if (opening) {
            val len = output.length
            if (len >= MARKER.length && output.subSequence(len - MARKER.length, len).toString() == MARKER) {
                output.delete(len - MARKER.length, len)
            }
            starts.addLast(output.length)
        } else {
            // A closing tag with no recorded opening tag is ignored.
            val start = starts.removeLastOrNull() ?: return
            val end = output.length
            // An empty mark gets no span.
            if (end > start) {
                output.setSpan(BackgroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    companion object {
        private const val TAG_MARK = "mark"
        private const val MARKER = "@gr@"
    }
}
