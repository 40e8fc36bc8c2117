/*
 * Fills an AlertasConfig from a SAX stream by reading only the attributes of four known elements
 * as each one starts; element text and end events are ignored. Values are written straight onto
 * the config given to the constructor, so the caller reads the result from its own object after
 * parsing.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.sociales.objects.AlertasConfig
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class AlertasConfigContentHandler (config: AlertasConfig?) : ContentHandlerBaseImpl() {
    private var config: AlertasConfig? = null

    init {
        // With a null argument a fresh config is created, and since the field is private no
        // outside code can read it.
        this.config = config ?: AlertasConfig()
    }


    @Throws(SAXException::class)
    override fun endDocument() {
        // The reference is dropped at document end, so a second parse through this handler would
        // fail at the config!! accesses.
        config = null
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {

    }

    @Throws(SAXException::class)
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        sb.delete(0, sb.length)
        saveValues(localName, atts)
    }

    private fun saveValues(tag:String, attributes: Attributes){
        // The TAG_ constants mirror positions in TAGS, so reordering one without the other sends
        // attributes to the wrong fields.
        when(findTag(TAGS, tag)){
            TAG_PLAZA -> config!!.idPlaza = findAttrib("id" , attributes)
            TAG_TIEMPO -> {
                config!!.dias = findAttrib("dias" , attributes)
                config!!.horaIni = findAttrib("horaInicial" , attributes)
                config!!.horaFin = findAttrib("horaFinal" , attributes)
            }
            TAG_HABILITADO -> config!!.setAlertasEnabled(findAttrib("estado" , attributes))
            TAG_BREAKING -> config!!.setBreakingNews(findAttrib("habilitado" , attributes))
        }
    }

    private fun findAttrib(name: String, attributes: Attributes):String{
        // Attribute names match case-insensitively and the first match wins; a missing attribute
        // yields an empty string, which still overwrites the config field.
        var value = ""
        val count = attributes.length

        for (i in 0 until count) {
            if (attributes.getLocalName(i).equals(name, ignoreCase = true)) {
                value = attributes.getValue(i)
                break
            }
        }
        return value
    }

    companion object {
        private val TAGS: Array<String> = arrayOf(
            "plaza", "tiempo", "habilitado", "breakingNews"
        )
        private const val TAG_PLAZA = 0
        private const val TAG_TIEMPO = 1
        private const val TAG_HABILITADO = 2
        private const val TAG_BREAKING = 3
    }
}
