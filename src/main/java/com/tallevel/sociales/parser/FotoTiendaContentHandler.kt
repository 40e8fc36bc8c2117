/*
 * Turns a SAX photo listing into Fototienda items plus page counters on a FototiendaPage. At each
 * end tag, setValue routes the element's text onto the current item, and the closing "r" element
 * commits that item and starts a new one. Field and Value elements come in pairs: the Field text
 * chooses which page counter the next Value sets. At endDocument the collected items are copied
 * into fototiendaPage.lstElements, and after that the handler no longer holds a list.
 */
package com.tallevel.sociales.parser

import android.content.Context
import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.sociales.objects.Fototienda
import com.tallevel.sociales.objects.FototiendaPage
import com.tallevel.sociales.utils.Utils
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class FotoTiendaContentHandler(context: Context?, fototiendaPage: FototiendaPage) :
    ContentHandlerBaseImpl()
{
    private var currentField: String
    private var foto: Fototienda?
    private var fototiendaPage: FototiendaPage
    private val totalRows = ""
    private val maxPage = ""
    private val pagina = ""
    private var data: MutableList<Fototienda>?
    private val pathFoto: String = Utils.getDataManager(context).getConfig("url_fprevurl")
    private val pathFotoGrande: String = Utils.getDataManager(context).getConfig("url_fgprevurl")

    /**
     * Positions in this array are the TAG_ constant values, so inserting a name means renumbering
     * every constant after it.
     */
    private val TAGS = arrayOf(
        "Fecha",
        "PathPreview",
        "Seccion",
        "Evento",
        "Fotografo",
        "Personajes",
        "Captions",
        "Field",
        "Value",
        "Folio",
        "OrdenElemento",
        "UrlTeaser",
        "urlc"
    )

    init {
        data = ArrayList()
        foto = Fototienda()
        this.fototiendaPage = fototiendaPage
        currentField = ""
    }

    @Throws(SAXException::class)
    override fun endDocument() {
        super.endDocument()
        // After this step data and foto are null, so the handler serves one document only.
        fototiendaPage.lstElements = data!!.toList()
        data = null
        foto = null
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
        // "r" is compared case-insensitively, and its own text is not passed to setValue.
        if (localName.equals(TAG_MAIN, ignoreCase = true)) {
            data!!.add(foto!!)
            foto = Fototienda()
        } else {
            setValue(localName, sb.toString())
        }
    }

    @Throws(SAXException::class)
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        atts: Attributes
    ) {
        sb.delete(0, sb.length)
    }

    private fun setValue(tag: String, value: String) {
        when (findTag(TAGS, tag)) {
            TAG_FECHA -> foto!!.fecha = value
            // An absolute URL is used as is for both thumbnail and image; otherwise the value is
            // treated as an id, so "123" becomes pathFoto + "123.jpg" for the thumbnail and
            // pathFotoGrande + "123.jpg" for pathPreview.
            TAG_URLPREV -> if (value.startsWith(HTTP)) {
                foto!!.thumbnailUrl = value
                foto!!.imageUrl = value
            } else {
                foto!!.thumbnailUrl = pathFoto + value + FT_IMG_EXTENSION
                foto!!.pathPreview = pathFotoGrande + value + FT_IMG_EXTENSION
            }
            TAG_SECCION -> foto!!.seccion = value
            TAG_EVENTO -> foto!!.evento = value
            TAG_FOTOGRAFO -> foto!!.fotografo = value
            TAG_PERSONAJES -> foto!!.personajes = value
            TAG_CAPTIONS -> foto!!.captions = value
            TAG_FIELD -> currentField = value
            // This relies on a Field element coming before its Value; a Value whose currentField
            // matches none of the three names is dropped.
            TAG_VALUE -> when (currentField) {
                TOTAL_ROWS -> {
                    fototiendaPage.totalElements = Utils.coarseInt(value, 0)
                    fototiendaPage.page = Utils.coarseInt(value, 0)
                }
                PAGINA -> fototiendaPage.page = Utils.coarseInt(value, 0)
                MAX_PAGE -> fototiendaPage.totalPages = Utils.coarseInt(value, 0)
            }

            TAG_FOLIO -> foto!!.folio = value
            TAG_ORDENELEM -> foto!!.tipoElemento = value
            TAG_URLTEASER -> foto!!.urlTeaser = value
            TAG_URL_CANONICA -> foto!!.urlCanonica = value
        }
    }

    companion object {
        const val PAGINA: String = "Page"
        const val TOTAL_ROWS: String = "totalRows"
        const val MAX_PAGE: String = "Max Page"
        private const val TAG_FIELD = 7
        private const val TAG_VALUE = 8
        private const val TAG_MAIN = "r"
        private const val TAG_FECHA = 0
        private const val TAG_SECCION = 2
        private const val TAG_URLPREV = 1
        private const val TAG_EVENTO = 3
        private const val TAG_FOTOGRAFO = 4
        private const val TAG_PERSONAJES = 5
        private const val TAG_CAPTIONS = 6
        private const val TAG_FOLIO = 9
        private const val TAG_ORDENELEM = 10
        private const val TAG_URLTEASER = 11
        private const val TAG_URL_CANONICA = 12

        private const val HTTP = "http"
        private const val FT_IMG_EXTENSION = ".jpg"
    }
}
