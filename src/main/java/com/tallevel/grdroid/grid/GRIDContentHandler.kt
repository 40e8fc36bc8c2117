/*
 * SAX handler for GRID service replies, working in one of two modes chosen by constructor. Given a
 * ContentValues, it stores the text of every element under its local name. Given a GRIDResponse,
 * it fills only grid, error and fecha from elements named GRID, Error and Fecha. The buffer sb is
 * cleared at each start tag, so an end tag stores what was gathered since the latest start tag.
 */
package com.tallevel.grdroid.grid

import android.content.ContentValues

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl

import org.xml.sax.Attributes

class GRIDContentHandler : ContentHandlerBaseImpl {

    // ==================================================================
    // region Fields
    // ==================================================================
    private var container: ContentValues?
    private var response: GRIDResponse?
    // ==================================================================
    // endregion Fields
    // ==================================================================

    // ==================================================================
    // region Constructors
    // ==================================================================
    constructor(response: GRIDResponse?) {
        // A null argument is replaced by a new object no caller holds, so the parsed values are
        // not returned to anyone.
        this.response = response ?: GRIDResponse()
        this.container = null
    }

    constructor(container: ContentValues?) {
        this.container = container ?: ContentValues()
        this.response = null
    }
    // ==================================================================
    // endregion Constructors
    // ==================================================================

    override fun endDocument() {
        // Only the handler's reference is dropped; the caller's ContentValues keeps its entries.
        container = null
    }

    override fun endElement(
        uri: String,
        localName: String,
        qName: String
    ) {
        if (container != null) {
            // put replaces earlier values, so a repeated element name keeps the text of its last
            // occurrence.
            container!!.put(localName, sb.toString())
        } else {
            val tag = findTag(TAGS, localName).toByte()
            if (tag == TAG_GRID) {
                if (response != null) response!!.grid = sb.toString()
            } else if (tag == TAG_ERROR) {
                if (response != null) response!!.error = sb.toString()
            } else if (tag == TAG_FECHA) {
                if (response != null) response!!.fecha = sb.toString()
            }
        }
    }

    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        sb.delete(0, sb.length)
    }

    // ==================================================================
    // region Companion Object - Constants
    // ==================================================================
    companion object {
        private val TAGS = arrayOf(
            "GRID",
            "Error",
            "Fecha"
        )
        /**
         * These values are the positions of the names in TAGS and must follow its order.
         */
        private const val TAG_GRID: Byte = 0
        private const val TAG_ERROR: Byte = 1
        private const val TAG_FECHA: Byte = 2
    }
    // ==================================================================
    // endregion Companion Object - Constants
    // ==================================================================
}
