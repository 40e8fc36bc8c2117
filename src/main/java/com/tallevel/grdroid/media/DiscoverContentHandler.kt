package com.tallevel.grdroid.media

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import com.tallevel.grdroid.utilerias.Utilities

import org.xml.sax.Attributes
import org.xml.sax.SAXException

class DiscoverContentHandler(container: MutableList<Video?>?) : ContentHandlerBaseImpl() {

    /* Para setear valores de elementos hijos en cada elemento Video */
    private var proveedor: String? = null //Campo original que viene por XML // Autonomía: 0 = Artesano, 1 = Ooyala // IVC: 0 = YouTube, 1 = Ooyala
    private var proveedor2 //Campo con valores para el tipo de video // 0 = Local, 1 = YouTube, 2 = Ooyala
            : String? = null
    private var pathOriginal //Ruta relativa del video que debe ser reemplazado por pathMedio.
            : String? = null
    private var pathMedio: String? = null //Ruta absoluta del video. (Si no hay pathMedio no poner el tag al XML)

    /*Objeto que contiene el video a construir */
    private var video: Video? = null

    /* La colección de los 'video' */
    private var data: MutableList<Video?>? = null

    /**
     * Base para los Parsers de Discover-pfp.
     *
     * @param container [MutableList]<[Video]> que será cargado con el XML.
     */
    init {
        // A null container becomes a private list that the caller cannot see.
        data = if (container == null) ArrayList() else container
        this.video = Video()
    }

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clears the text buffer at each element start so the text for an end tag holds only that
        // element.
        if (sb != null) sb!!.delete(0, sb!!.length)
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localNmae: String, qName: String) {
        // End of record element r: finishes the current video and resets per-record state.
        if (localNmae.equals(TAG_MAIN, ignoreCase = true)) {
            // proveedor2 wins; proveedor is used when proveedor2 does not parse, and -1 when
            // neither does.
            if (video != null) video!!.tipoVideo =
                (Utilities.coarseInt(proveedor2, Utilities.coarseInt(proveedor, -1)))
            // pathOriginal is used when present, except for tipoVideo 1, which always uses
            // pathMedio. E.g. type 0 with both paths set takes pathOriginal.
            if (video != null) video!!.urlVideo =
                if (!Utilities.isNullorEmpty(
                        pathOriginal
                    ) && video!!.tipoVideo != 1
                ) pathOriginal else pathMedio // Asignar pathOriginal salvo para tipoVideo 1

            // Añadir video a la colección para enviar al Fragment
            if (data != null) data!!.add(video)

            // Volver a crear un objeto y valores para el siguiente Video
            video = Video()
            // Chained assignments set all four per-record fields to null before the next r.
            proveedor2 = null
            proveedor = proveedor2
            pathMedio = proveedor
            pathOriginal = pathMedio
        } else setValue(localNmae, if (sb != null) sb.toString() else "") ///Texto contenido en un elemento
    }

    @Throws(SAXException::class)
    override fun endDocument() {
        super.endDocument()
        // References are dropped after parsing; the caller's list keeps the parsed videos.
        data = null
        video = null
    }

    /**
     * Tratandose del campo generado por sqlXML se Resolverán los valores hijos existentes de los objetos Video.
     */
    private fun setValue(tag: String, value: String) {
        when (tag) {
            TAG_TITULO -> if (video != null) video!!.titulo = value
            TAG_RESUMEN -> if (video != null) video!!.resumen = value
            TAG_PATH_MEDIO -> pathMedio = value
            TAG_PATH_FOTO -> if (video != null) video!!.urlImagen = value
            // Non-numeric ids become 0 rather than failing the parse.
            TAG_ID_MEDIO -> if (video != null) video!!.idVideo = Utilities.coarseInt(value, 0)
            TAG_IS3IDFP -> if (video != null) video!!.is3idfp = value
            TAG_PROVEEDOR -> proveedor = value
            TAG_IS3FECHAPUB -> if (video != null) video!!.is3fechapub = value
            TAG_PROVEEDOR2 -> proveedor2 = value
            TAG_TIPOWSS -> if (video != null) video!!.tipowss = value
            TAG_ID_CANAL -> if (video != null) video!!.idCanal = value
            TAG_IDPROGRAMA -> if (video != null) video!!.idPrograma = value
            TAG_PROGRAMA -> if (video != null) video!!.programa = value
            TAG_PATH_ORIGINAL -> pathOriginal = value
            TAG_SITE_INDEX -> if (video != null) video!!.cxSiteIndex = Utilities.coarseInt(value, 0)
            TAG_PROV_VIDEO_ID -> if (video != null) video!!.providerIdVideo = value
            TAG_URLC -> if (video != null) video!!.urlCanonica = value
            TAG_CANAL -> if (video != null) video!!.canal = value
            TAG_DISCOVER -> if (video != null) video!!.urlDiscover = value
            // Only the exact text "1" disables the newsletter; any other value enables it.
            TAG_DISABLE_NEWSLETTER -> if (video != null) video!!.setDisableNewsletter(
                "1" == value)
        }
    }

    companion object {
        /**
         * Matched case-insensitively in endElement; the child tags in setValue are matched
         * case-sensitively.
         */
        private const val TAG_MAIN: String = "r"
        private const val TAG_ID_CANAL: String = "IdCanal"
        private const val TAG_ID_MEDIO: String = "IdMedio"
        private const val TAG_PATH_MEDIO: String = "PathMedio"
        private const val TAG_PATH_ORIGINAL: String = "PathOriginal"
        private const val TAG_PATH_FOTO: String = "PathFoto"
        private const val TAG_TITULO: String = "Titulo"
        private const val TAG_RESUMEN: String = "Resumen"
        private const val TAG_PROVEEDOR: String = "Proveedor"
        private const val TAG_PROV_VIDEO_ID: String = "IdExterno"
        private const val TAG_PROVEEDOR2: String = "Proveedor2"
        private const val TAG_CANAL: String = "Canal"
        private const val TAG_PROGRAMA: String = "Programa"
        private const val TAG_IDPROGRAMA: String = "IdPrograma"
        private const val TAG_TIPOWSS: String = "tipowss"
        private const val TAG_URLC: String = "urlc"
        private const val TAG_SITE_INDEX: String = "siteIndex"
        private const val TAG_IS3FECHAPUB: String = "is3fechapub"
        private const val TAG_IS3IDFP: String = "is3idfp"
        private const val TAG_DISCOVER: String = "Discover"
        private const val TAG_DISABLE_NEWSLETTER: String = "suscribeteMailTv"
    }
}
