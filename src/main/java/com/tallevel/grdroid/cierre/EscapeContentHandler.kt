/*
 * SAX handler that copies the text of three response elements into a ValidaAcceso. Each start tag
 * clears the shared buffer sb, and each matching end tag stores the buffered text in the
 * corresponding field.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class EscapeContentHandler(acceso: ValidaAcceso?) : ContentHandlerBaseImpl() {
    private val acceso: ValidaAcceso
    override fun startElement(uri: String, localName: String, cualElemento: String, atributos: Attributes) {
        // Reset so each element's value starts from an empty buffer.
        sb.delete(0, sb.length)
    }

    override fun endElement(uri: String, localName: String, cualElemento: String) {
        // findTag turns the local name into an index into TAGS, so the constants below must keep
        // the array's order. Names it doesn't match fall through and are ignored.
        when (findTag(TAGS, localName)) {
            TAG_ESTATUS -> acceso.status = sb.toString()
            TAG_VALORENCRIPTADO -> acceso.valorEncriptado = sb.toString()
            TAG_APPESTATUS -> acceso.appEstatus = sb.toString()
        }
    }

    companion object {
        private val TAGS = arrayOf(
            "estatus",
            "valorEncriptado",
            "appEstatus"
        )
        private const val TAG_ESTATUS = 0
        private const val TAG_VALORENCRIPTADO = 1
        private const val TAG_APPESTATUS = 2
    }

    init {
        // A null argument gets a fresh ValidaAcceso, so the handler always has a target to write
        // to.
        this.acceso = acceso ?: ValidaAcceso()
    }
}
