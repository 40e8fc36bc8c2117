/*
 * Builds PaginaImpresa pages and their ImpresaArticulo articles from SAX events, adding each
 * finished page to a list that the caller passes in, or to a new one. Elements named in
 * TAGS_CONTROL are containers: startElement creates the matching object and endElement attaches it
 * to its parent. The !! references therefore hold only when the XML nests notaspagina, then notas,
 * then nota, then extras. Any other element is a leaf: setValue stores its buffered text on the
 * current page or article, or in the extras map while an extras element is open.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.objects.ImpresaArticulo
import com.tallevel.sociales.objects.PaginaImpresa
import org.xml.sax.Attributes
import org.xml.sax.SAXException

/**
 * Object to parse a XML
 */
class PaginasEIContentHandler(paginas: MutableList<PaginaImpresa?>?) : ContentHandlerBaseImpl() {
    /**
     * Pages are appended as each notaspagina closes, so the list follows document order.
     */
    private val lstPaginaImpresa: MutableList<PaginaImpresa?>
    private var paginaImpresa: PaginaImpresa? = null
    private var impresaArticulo: ImpresaArticulo? = null
    private var lstArticulos: MutableList<ImpresaArticulo?>? = null
    private var extrasEnabled: Boolean = false
    /**
     * A new map is created at each extras start, so each article keeps its own map.
     */
    private var extras: MutableMap<String?, String?> = HashMap<String?, String?>()

    init {
        this.lstPaginaImpresa = paginas ?: ArrayList<PaginaImpresa?>()
    }

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // The buffer is emptied at every start tag, so a leaf's value cannot include text read
        // before the leaf opened.
        sb.delete(0, sb.length)

        val i: Int = findTag(TAGS_CONTROL, localName)
        if (i >= 0) setControl(i) //se trata de un contenedor de nodos
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
        val i: Int = findTag(TAGS_CONTROL, localName)
        if (i >= 0) {
            setControlEnd(i)
        } else {
            // No start tag comes between a leaf's opening and closing, so the buffer holds only
            // that leaf's text. A container's closing goes to setControlEnd instead and its
            // buffered text is never used.
            val value: String = sb.toString()
            setValue(localName, value) //se trata de un nodo de texto
        }
    }

    /**
     * Signal the end of the "super-node" parsing.
     *
     * @param i tag.
     */
    private fun setControlEnd(i: Int) {
        when (i) {
            TAG_CTRL_PAGINA -> {
                // The current reference is added, and setControl creates a fresh PaginaImpresa at
                // the next notaspagina, so earlier entries are not changed later.
                lstPaginaImpresa.add(paginaImpresa)
            }

            TAG_CTRL_NOTAS -> {
                // Null entries are dropped in the copy. A notas element that closes outside a page
                // throws NullPointerException at the !!.
                paginaImpresa!!.articulos = lstArticulos?.filterNotNull()
            }

            TAG_CTRL_NOTA -> {
                lstArticulos!!.add(impresaArticulo)
            }

            TAG_CTRL_EXTRAS -> {
                // The map is handed over as the same reference, and extras mode ends, so unknown
                // tags that follow are ignored instead of going into this map.
                impresaArticulo!!.extraData = extras
                extrasEnabled = false
            }
        }
    }

    /**
     * Signal the beginning of the "super-node" parsing.
     *
     * @param i tag.
     */
    private fun setControl(i: Int) {
        when (i) {
            TAG_CTRL_PAGINA -> paginaImpresa = PaginaImpresa()
            TAG_CTRL_NOTAS -> lstArticulos = ArrayList<ImpresaArticulo?>()
            TAG_CTRL_NOTA -> impresaArticulo = ImpresaArticulo()
            TAG_CTRL_EXTRAS -> {
                extras = HashMap<String?, String?>()
                extrasEnabled = true
            }
        }
    }

    /**
     * Set the value of the present tag.
     *
     * @param key   Node name.
     * @param value Node value.
     */
    private fun setValue(key: String, value: String?) {
        // The index from findTag is matched against the TAG_ constants, so TAGS_MAIN must stay in
        // the same order. For example, "fechahora" sits at index 5, which is TAG_FECHA.
        when (findTag(TAGS_MAIN, key)) {
            TAG_NUM -> paginaImpresa!!.setNumPag(value)
            TAG_ID -> impresaArticulo!!.idArticulo = value
            TAG_TITULO -> impresaArticulo!!.titulo = value
            TAG_BALAZO -> impresaArticulo!!.balazo = value
            TAG_AUTOR -> impresaArticulo!!.autor = value
            TAG_FECHA -> impresaArticulo!!.fechaHora = value
            // Only the article body goes through Utilities.removeHTML; every other field is stored
            // as read.
            TAG_TEXTO -> impresaArticulo!!.contenido = Utilities.removeHTML(value)
            TAG_IS3IDFP -> impresaArticulo!!.is3idfp = value
            TAG_IS3FECHA -> impresaArticulo!!.is3fecha = value
            // mp3Url values are dropped and never reach extras, even inside an extras element.
            TAG_MP3 -> return
            TAG_TIPO_WSS -> impresaArticulo!!.tipoWss = value
            TAG_LIBRE -> impresaArticulo!!.setLibre(value)
            else -> if (extrasEnabled) {
                extras.put(key, value)
            }
        }
    }

    companion object {
        //region Constantes
        private const val TAG_CTRL_PAGINA: Int = 0
        private const val TAG_CTRL_NOTAS: Int = 1
        private const val TAG_CTRL_NOTA: Int = 2
        private const val TAG_CTRL_EXTRAS: Int = 3

        /**
         * Valores de tags en XML de paginas impresa.
         */
        private const val TAG_NUM: Int = 0
        private const val TAG_ID: Int = 1
        private const val TAG_TITULO: Int = 2
        private const val TAG_BALAZO: Int = 3
        private const val TAG_AUTOR: Int = 4
        private const val TAG_FECHA: Int = 5
        private const val TAG_TEXTO: Int = 6
        private const val TAG_IS3IDFP: Int = 7
        private const val TAG_IS3FECHA: Int = 8
        private const val TAG_MP3: Int = 9
        private const val TAG_TIPO_WSS: Int = 10
        private const val TAG_LIBRE: Int = 11

        /**
         * Node types.
         */
        private val TAGS_CONTROL: Array<String> = arrayOf("notaspagina", "notas", "nota", "extras")

        /**
         * Lista de tags.
         */
        private val TAGS_MAIN: Array<String> = arrayOf(
            "numPag",
            "id",
            "titulo",
            "balazo",
            "autor",
            "fechahora",
            "texto",
            "is3idfp",
            "is3fechapub",
            "mp3Url",
            "tipowss",
            "libre"
        )
        //endregion
    }
}
