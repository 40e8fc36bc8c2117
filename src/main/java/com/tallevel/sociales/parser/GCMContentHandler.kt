/*
 * Turns a flat XML reply into a ContentValues map from element name to trimmed text, filled in as
 * the SAX parser reaches each end tag.
 */
package com.tallevel.sociales.parser

import android.content.ContentValues
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes
import org.xml.sax.SAXException

/**
 * SAX handler for the push-service replies: every element's text goes into [result] under the
 * element's local name (e.g. idDispositivo, tipo).
 */
class GCMContentHandler(private val result: ContentValues) : ContentHandlerBaseImpl() {

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.setLength(0)
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
        // localName is empty when the parser doesn't report namespaces, so the qualified name is
        // used instead. A repeated element overwrites the earlier value.
        result.put(if (localName.isNotEmpty()) localName else qName, sb.toString().trim())
    }
}
