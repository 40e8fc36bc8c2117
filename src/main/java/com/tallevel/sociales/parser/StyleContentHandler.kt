/*
 * Builds Style objects from a styles XML document through SAX callbacks and appends them to the
 * caller's list in document order. A style element creates a Style from its parent and name
 * attributes, stamps it with the current group and a running id, and makes it the target for the
 * property elements that follow. A group element sets the group for every later style. Size values
 * are scaled by a screen-size multiplier computed once at construction, and a property before any
 * style throws on the null style.
 */
package com.tallevel.sociales.parser

import android.content.Context
import android.util.TypedValue
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.objects.Style
import org.xml.sax.Attributes
import kotlin.math.sqrt

class StyleContentHandler(
    context: Context, private val styles: MutableList<Style>, plazaColor: Int
) : ContentHandlerBaseImpl() {
    private var style: Style? = null
    private var count = 0
    private var group = 0
    private var multiplier: Double
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clears the inherited text buffer at every start tag; endElement is empty, so element
        // text is never read.
        sb!!.delete(0, sb!!.length)
        if (TAG_STYLE.equals(localName, ignoreCase = true)) {
            style = Style.getStyle(atts.getValue(TAG_VALUE_PARENT), atts.getValue(TAG_NAME))
            style!!.group = group
            // Ids run from 0 across the whole document and do not restart when the group changes.
            style!!.id = count++
            styles.add(style!!)
        } else if (TAG_PROPERTY.equals(localName, ignoreCase = true)) {
            val p = style!!.getProperty(atts.getValue(TAG_NAME))
            var i = 0
            val length = atts.length
            while (i < length) {
                // Every attribute is passed, including name; only keys found in TAG_NAME_VALUES
                // reach a branch below.
                setValueTagParams(p, atts.getLocalName(i), atts.getValue(i))
                i++
            }
        } else if (TAG_GROUP.equals(localName, ignoreCase = true)) {
            group = Utilities.coarseInt(atts.getValue(TAG_ID), 0)
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {}
    private fun setValueTagParams(p: Style.Property?, nameParam: String, valueParam: String) {
        // Each INIT_ constant equals the position of its key in TAG_NAME_VALUES, for example color
        // at 1 and scale at 8; parent sits at 0 and has no branch.
        when (findTag(TAG_NAME_VALUES, nameParam)) {
            INIT_COLOR -> p!!.setColor(valueParam)
            INIT_BGCOLOR -> p!!.setBgColor(valueParam)
            // The value must be an integer or toInt throws, and the scaled result is truncated:
            // size 14 with multiplier 1.06 gives 14.84, stored as 14.
            INIT_SIZE -> p!!.size = (valueParam.toInt() * multiplier).toInt()
            INIT_BOLD -> p!!.setBold(valueParam)
            INIT_MARGIN -> p!!.setMaring(valueParam)
            INIT_RADIUS -> p!!.setRadius(valueParam)
            INIT_ALWAYS -> p!!.setAlways(valueParam)
            INIT_SCALE -> p!!.setScale(valueParam)
        }
    }

    companion object {
        private const val TAG_STYLE = "style"
        private const val TAG_PROPERTY = "property"
        private const val TAG_VALUE_PARENT = "parent"
        private const val TAG_NAME = "name"
        private const val TAG_VALUE_COLOR = "color"
        private const val TAG_VALUE_BGCOLOR = "bgcolor"
        private const val TAG_VALUE_SIZE = "size"
        private const val TAG_VALUE_BOLD = "bold"
        private const val TAG_VALUE_MARGIN = "margin"
        private const val TAG_VALUE_RADIUS = "radius"
        private const val TAG_VALUE_ALWAYS = "always"
        private const val TAG_SCALE = "scale"
        private const val TAG_GROUP = "group"
        private const val TAG_ID = "id"
        const val INIT_COLOR = 1
        const val INIT_BGCOLOR = 2
        const val INIT_SIZE = 3
        const val INIT_BOLD = 4
        const val INIT_MARGIN = 5
        const val INIT_RADIUS = 6
        const val INIT_ALWAYS = 7
        const val INIT_SCALE = 8

        //Array para conocer cual es valor a insertar en la variable
        private val TAG_NAME_VALUES = arrayOf(
                TAG_VALUE_PARENT,
                TAG_VALUE_COLOR,
                TAG_VALUE_BGCOLOR,
                TAG_VALUE_SIZE,
                TAG_VALUE_BOLD,
                TAG_VALUE_MARGIN,
                TAG_VALUE_RADIUS,
                TAG_VALUE_ALWAYS,
                TAG_SCALE
        )


        private const val SCREEN_BASELINE_IN = 5.0
        private const val GROWTH_RATE = 0.3
    }

    init {
        val displayMetrics = context.resources.displayMetrics
        Style.setPlazaColor(plazaColor)
        val oneInchPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1f, displayMetrics)
        // Width and height come from the Screen helper in pixels, and dividing the diagonal by the
        // pixels in one inch gives the diagonal in inches.
        val screenDiagonalPx = sqrt(Math.pow(Screen.getWidth(context).toDouble(), 2.0) + Math.pow(Screen.getHeight(context).toDouble(), 2.0))
        val screenSizeInch = screenDiagonalPx / oneInchPx
        // Both branches reduce to 1 + (size / 5 - 1) * 0.3: a 6 inch screen gives 1.06 and a 4
        // inch screen gives 0.94.
        multiplier = if (screenSizeInch > SCREEN_BASELINE_IN) {
            1.0 + (screenSizeInch / SCREEN_BASELINE_IN - 1.0) * GROWTH_RATE
        } else {
            1.0 - (1.0 - screenSizeInch / SCREEN_BASELINE_IN) * GROWTH_RATE
        }
    }
}
