package com.tallevel.grdroid.playbilling

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl

import java.util.HashMap

import org.xml.sax.Attributes
import org.xml.sax.SAXException

/**
 * Clase Recibe los datos según la respuesta del servicio y guarda cada elemento con texto en el mapa de respuesta
 *
 */
class RegisterPurchase (response: MutableMap<String, String>?) : ContentHandlerBaseImpl() {
    /**
     * A null map is replaced by a fresh HashMap, so results are kept only inside this handler and
     * the caller cannot read them back.
     */
    private val response: MutableMap<String, String> = response ?: HashMap()

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clears text left over from the previous element so each element starts with an empty
        // buffer.
        sb.delete(0, sb.length)
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
        // Whitespace-only text is skipped, but a kept value is stored untrimmed; a repeated
        // element name overwrites the earlier value.
        if (sb.toString().trim().isNotEmpty()) {
            response[localName] = sb.toString()
        }
    }
}
