/*
 * SAX handler that fills a caller-supplied StringBuilder with the cfg attribute of the first
 * element whose id attribute equals the given id, ignoring case.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

class EsquemaContentHandler(esquema: StringBuilder?, id: String?) : ContentHandlerBaseImpl() {
    private val esquema: StringBuilder = esquema ?: StringBuilder()
    private val id: String
    override fun startElement(uri: String, localName: String, cualElemento: String, atributos: Attributes) {
        // The length check keeps only the first match. For example, with id "a" and elements
        // id="A" cfg="x" then id="a" cfg="y", esquema ends as "x".
        if (esquema.length == 0 && id.equals(atributos.getValue(APPID), ignoreCase = true)) esquema.append(atributos.getValue(CFG))
    }

    override fun endElement(uri: String, localName: String, cualElemento: String) {}

    companion object {
        private const val APPID = "id"
        private const val CFG = "cfg"
    }

    init {
        // Cleared up front so leftover content can't block the first match.
        this.esquema.delete(0, this.esquema.length)
        // A null id is replaced here, so the comparison in startElement never dereferences null.
        this.id = if (Utilities.isNullorEmpty(id)) "" else id!!
    }
}
