/*
 * Turns an XML search response into Video records, one per closing r element. Each start tag
 * empties sb, and every other end tag passes the buffered text to setValue, which writes it either
 * into the current Video or into provider and path fields held aside. Closing r derives tipoVideo
 * and urlVideo from those held values, appends the Video to the list and starts a fresh one. The
 * totalregistros text goes to the total builder, and endDocument drops the list, so an instance
 * serves one document.
 */
package com.tallevel.grdroid.parsers

import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes

/**
 * With a null container or total the handler uses private objects of its own, so results reach the
 * caller only through arguments it passed in.
 */
class BusquedaTVContentHandler(container: MutableList<Video>?, total: StringBuilder?) : ContentHandlerBaseImpl() {
    private var data: MutableList<Video>?
    private val total: StringBuilder
    private var video: Video?
    private var pathOriginal: String? = null
    private var pathMedio: String? = null
    private var proveedor2: String? = null
    private var proveedor: String? = null

    init {
        data = container ?: mutableListOf()
        this.total = total ?: StringBuilder()
        // Every record starts as free until a Libre tag sets it otherwise.
        video = Video().apply { isLibre = true }
    }

    public override fun endDocument() {
        super.endDocument()
        data = null
        video = null
    }

    @Suppress("UNCHECKED_CAST")
    public override fun endElement(uri: String, localNmae: String, qName: String) {
        if (localNmae.equals(T_MAIN, ignoreCase = true)) {
            video?.apply {
                // Proveedor2 is read first, with Proveedor as its fallback and -1 as the last
                // fallback.
                tipoVideo = Utilities.coarseInt(proveedor2, Utilities.coarseInt(proveedor, -1))
                // PathOriginal is used only when it is non-empty and tipoVideo is not 1; with
                // tipoVideo 1, PathMedio is used even if PathOriginal was sent.
                urlVideo = if (!Utilities.isNullorEmpty(pathOriginal) && tipoVideo != 1) pathOriginal else pathMedio
            }
            (data as MutableList<Video?>?)?.add(video)
            video = Video().apply { isLibre = true }
            // Clearing the held values keeps a record that lacks these tags from inheriting the
            // previous record's values.
            pathOriginal = null
            pathMedio = null
            proveedor2 = null
            proveedor = null
        } else {
            // Unmatched tags, wrapper elements included, reach the empty else branch; matching in
            // setValue is case-sensitive, unlike the check for r.
            setValue(localNmae, sb.toString())
        }
    }

    public override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        sb.delete(0, sb.length)
    }

    private fun setValue(tag: String?, value: String) {
        when (tag) {
            TAG_PLAYER_MEDIO, TAG_PLAYER_MEDIO_CORTO -> video?.urlCompartir = value
            TAG_TIPOWSS -> video?.tipowss = value
            TAG_TITULO -> video?.titulo = value
            TAG_IS3FECHAPUB -> video?.is3fechapub = value
            TAG_RESUMEN -> video?.resumen = value
            TAG_IS3IDFP -> video?.is3idfp = value
            TAG_PROGRAMA, TAG_NOMBRE_MARCA -> video?.programa = value
            TAG_CANAL -> video?.canal = value
            TAG_ID_CANAL -> video?.idCanal = value
            TAG_URL_MARCA -> {
            }
            TAG_FECHA -> {
            }
            TAG_PROVEEDOR -> proveedor = value
            TAG_PROVEEDOR2 -> proveedor2 = value
            TAG_LIBRE -> video?.setLibre(value)
            TAG_PATH_ORIGINAL -> pathOriginal = value
            TAG_PATH_MEDIO -> pathMedio = value
            TAG_PATH_FOTO -> video?.urlImagen = value
            URL_CANONICA -> video?.urlCanonica = value
            TAG_DISCOVER -> video?.urlDiscover = value
            TAG_ID_PROGRAMA -> video?.idPrograma = value
            TAG_ID_EXTERNO -> video?.providerIdVideo = value
            TAG_ID_MEDIO -> video?.idVideo = Utilities.coarseInt(value, 0)
            // Text is appended rather than replaced, so two totalregistros values 12 and 3 would
            // leave 123, and any text already in the caller's builder stays in front.
            TAG_TOTAL -> total.append(value)
            else -> {
            }
        }
    }

    companion object {
        private const val T_MAIN = "r"
        private const val TAG_PLAYER_MEDIO = "PlayerMedio"
        private const val TAG_PLAYER_MEDIO_CORTO = "PlayerMedioCorto"
        private const val TAG_TITULO = "Titulo"
        private const val TAG_RESUMEN = "Resumen"
        private const val TAG_TIPOWSS = "tipowss"
        private const val TAG_TOTAL = "totalregistros"
        private const val TAG_CANAL = "Canal"
        private const val TAG_ID_CANAL = "IdCanal"
        private const val TAG_PROGRAMA = "Programa"
        private const val TAG_URL_MARCA = "urlmarca"
        private const val TAG_NOMBRE_MARCA = "nombremarca"
        private const val TAG_IS3FECHAPUB = "is3fechapub"
        private const val TAG_IS3IDFP = "is3idfp"
        private const val TAG_FECHA = "Fecha"
        private const val TAG_PROVEEDOR = "Proveedor"
        private const val TAG_PROVEEDOR2 = "Proveedor2"
        private const val TAG_LIBRE = "Libre"
        private const val TAG_PATH_ORIGINAL = "PathOriginal"
        private const val TAG_PATH_MEDIO = "PathMedio"
        private const val TAG_PATH_FOTO = "PathFoto"
        private const val URL_CANONICA = "urlc"
        private const val TAG_DISCOVER = "Discover"
        private const val TAG_ID_PROGRAMA = "IdPrograma"
        private const val TAG_ID_MEDIO = "IdMedio"
        private const val TAG_ID_EXTERNO = "IdExterno"
    }
}
