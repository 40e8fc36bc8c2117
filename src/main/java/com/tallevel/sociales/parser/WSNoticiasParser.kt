/*
 * Turns a JSON news response into an ArticuloBase object tree and stores it in the caller's
 * download map. parse hands the root object to parseArticuloBase, which reads tipoContenido, gets
 * an instance from ArticuloBase.createArticle and dispatches on its tipo to parseArticle,
 * parseVideo or parseGaleria to fill it in place. parseArticle uses parseMediaElement for the
 * primary content and calls back into parseArticuloBase for each secondary element, so nested
 * items go through the same dispatch. Every read uses org.json opt accessors, so absent keys give
 * defaults instead of exceptions. The parser keeps no state between calls beyond its key
 * constants.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.ArticuloVideo
import com.tallevel.sociales.objects.Extras
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.GrVideo
import com.tallevel.sociales.objects.IncludeRS
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.objects.VideoLight

import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses JsonDownloader.JsonParser and overrides only parse; the class has no fields, so one
 * instance can be reused across responses.
 */
class WSNoticiasParser : JsonDownloader.JsonParser() {

    /*
     * Parsea los datos de un objeto multimedia.
     */
    private fun parseMediaElement(jMediaElement: JSONObject): MediaElement {
        // optInt yields 0 when tipoContenido is missing or not numeric, so MediaElement.create
        // then receives 0.
        val mediaTipo = jMediaElement.optInt(TIPO_CONTENTIDO)
        val mediaElement = MediaElement.create(mediaTipo)
        // 8 = foto, 2 = video.
        when (mediaElement.mediaType) {
            8 -> {
                val foto = mediaElement as Foto
                // A photo takes only share path, image and caption, the same three keys that
                // parseGaleria reads for gallery photos.
                foto.tipowss = jMediaElement.optString(SHARE_PATH)
                foto.imageUrl = jMediaElement.optString(IMAGEN_URL)
                foto.pie = jMediaElement.optString(PIE)
            }
            2 -> {
                val video = mediaElement as VideoLight
                video.imageUrl = jMediaElement.optString(IMAGEN_URL)
                video.titulo = jMediaElement.optString(TITULO)
                video.resumen = jMediaElement.optString(RESUMEN)
                video.categoria = jMediaElement.optString(CATEGORIA)
                video.is3idfp = jMediaElement.optString(IS3IDFP)
                video.is3fechapub = jMediaElement.optString(IS3FECHAPUB)
                video.discoverUrl = jMediaElement.optString(DISCOVER_URL)
                video.sharePath = jMediaElement.optString(SHARE_PATH)
                video.tipoVideo = jMediaElement.optInt(TIPO_VIDEO_2)
                video.providerIdVideo = jMediaElement.optString(ID_YOUTUBE)
                video.videoUrl = jMediaElement.optString(MP4_URL)
                // optJSONObject returns null when grvideo is absent or not an object, and
                // video.grVideo is then left as it was. This GrVideo block matches the one in
                // parseVideo, so a new program field needs adding in both.
                val jGrvideo = jMediaElement.optJSONObject(GRVIDEO)
                if (jGrvideo != null) {
                    val grVideo = GrVideo()
                    grVideo.idCategoriaPrograma = jGrvideo.optInt(ID_CAT_PROGRAMA)
                    grVideo.idPrograma = jGrvideo.optInt(ID_PROGRAMA)
                    grVideo.feedUrl = jGrvideo.optString(FEED_URL)
                    grVideo.nombre = jGrvideo.optString(NOMBRE)
                    grVideo.idCanal = jGrvideo.optInt(ID_CANAL)
                    video.grVideo = grVideo
                }
            }
        }
        return mediaElement
    }

    /*
     * Parsea los datos de tags IncludeRS.
     */
    private fun getLstIncludeRs(jArrIncludeRs: JSONArray?): List<IncludeRS>? {
        // Returns null when includeRS is absent but an empty list for an empty array, so callers
        // can tell the two cases apart.
        return if (jArrIncludeRs != null) {
            val lstIncludes = ArrayList<IncludeRS>()
            for (i in 0 until jArrIncludeRs.length()) {
                val jIncludeRS = jArrIncludeRs.optJSONObject(i)
                val includeRS = IncludeRS()
                includeRS.index = jIncludeRS.optInt(INDEX)
                includeRS.dominio = jIncludeRS.optString(DOMINIO)
                includeRS.html = jIncludeRS.optString(HTML)
                // position is the array slot, independent of the index value read from the JSON;
                // the third entry gets position 2 whatever its index says.
                includeRS.position = i
                lstIncludes.add(includeRS)
            }
            lstIncludes
        } else {
            null
        }
    }

    /*
     * Parsea los datos de un articulo.
     */
    private fun parseArticle(articulo: Articulo, jArticle: JSONObject) {
        // Fills the Articulo the caller created; nothing is returned.
        articulo.id = jArticle.optInt(ID)
        articulo.tipoElemento = jArticle.optInt(TIPO_ELEMENTO)
        articulo.set3idfp(jArticle.optString(IS3IDFP))
        articulo.set3fechapub(jArticle.optString(IS3FECHAPUB))
        articulo.tipowss = jArticle.optString(SHARE_PATH)
        articulo.imagenUrl = jArticle.optString(IMAGEN_URL)
        articulo.titulo = jArticle.optString(TITULO)
        articulo.resumen = jArticle.optString(RESUMEN)
        articulo.categoria = jArticle.optString(CATEGORIA)
        articulo.libre = jArticle.optInt(LIBRE)
        articulo.autor = jArticle.optString(AUTOR)
        articulo.ciudad = jArticle.optString(CIUDAD)
        articulo.setUrlCanonica(jArticle.optString(URL_CANONICA))
        articulo.fechaHora = jArticle.optString(FECHA_HORA)
        articulo.idProducto = jArticle.optInt(ID_PRODUCTO)
        articulo.idPlaza = jArticle.optInt(ID_PLAZA)
        articulo.texto = jArticle.optString(TEXTO)
        articulo.modoFG = jArticle.optInt(MODO_FG)
        // lstIncludeRS is always assigned here, so a response without includeRS sets it to null.
        articulo.lstIncludeRS = getLstIncludeRs(jArticle.optJSONArray(INCLUDE_RS))
        val jAudio = jArticle.optJSONObject(AUDIO) //audio
        // mp3Url is only written when the audio object exists; otherwise the Articulo keeps its
        // current value.
        if (jAudio != null) { //El tag existe
            articulo.mp3Url = jAudio.optString(MP3_URL)
        }
        // Contenido principal.
        val lstContPrinc = jArticle.optJSONArray(C_PRINCIPAL)
        // prime is assigned only when c_principal is present; an empty array still gives an empty
        // list.
        if (lstContPrinc != null) {
            val lstPriMultimedia = ArrayList<MediaElement>()
            for (i in 0 until lstContPrinc.length()) {
                val jMediaElement = lstContPrinc.optJSONObject(i)
                // Entries of an unknown media type still go into the list, carrying only their
                // type.
                val mediaElement = parseMediaElement(jMediaElement)
                lstPriMultimedia.add(mediaElement)
            }
            articulo.prime = lstPriMultimedia
        }
        // Contenido secundario.
        val jExtras = jArticle.optJSONObject(C_SECUNDARIO) //c_secundario
        if (jExtras != null) {
            val extras = Extras()
            extras.index = jExtras.optInt(INDEX)
            extras.titulo = jExtras.optString(TITULO)
            val lstElementos = jExtras.optJSONArray(ELEMENTOS) //elementos
            if (lstElementos != null) {
                val lstArticle = ArrayList<ArticuloBase>()
                for (i in 0 until lstElementos.length()) {
                    val jArticleBase = lstElementos.optJSONObject(i)
                    // Secondary elements recurse through parseArticuloBase, so one can be a full
                    // article with its own c_secundario. Null results are dropped: three elements
                    // where the middle one lacks tipoContenido give a list of two.
                    val altArticle = parseArticuloBase(jArticleBase)
                    if (altArticle != null) {
                        lstArticle.add(altArticle)
                    }
                }
                extras.lstExtras = lstArticle
            }
            articulo.extras = extras
        }
    }

    /*
     * Parsea los datos de una galeria.
     */
    private fun parseGaleria(galeria: ArticuloGaleria, jGaleria: JSONObject) {
        // Top-level gallery fields come from the root object; the 3idfp pair comes from contenido
        // below, unlike parseArticle, which reads it at the top level.
        galeria.id = jGaleria.optInt(ID)
        galeria.tipowss = jGaleria.optString(SHARE_PATH)
        galeria.imagenUrl = jGaleria.optString(IMAGEN_URL)
        galeria.titulo = jGaleria.optString(TITULO)
        galeria.categoria = jGaleria.optString(CATEGORIA)
        galeria.libre = jGaleria.optInt(LIBRE)
        galeria.fechaPub = jGaleria.optString(FECHA_PUBLICACION)
        galeria.setUrlCanonica(jGaleria.optString(URL_CANONICA))
        val jContenido = jGaleria.optJSONObject(CONTENIDO) ?: return //contenido
        // optJSONObject returns null when "contenido" is absent, and the gallery then keeps only
        // the top-level fields.
        galeria.set3idfp(jContenido.optString(IS3IDFP))
        galeria.set3fechapub(jContenido.optString(IS3FECHAPUB))

        val lstFotos = jContenido.optJSONArray(FOTOS)
        if (lstFotos != null) {
            val fotos = ArrayList<Foto>()
            for (i in 0 until lstFotos.length()) {
                val jFoto = lstFotos.optJSONObject(i)
                // Gallery photos are built directly as Foto rather than through
                // MediaElement.create, and no type key is read for them.
                val foto = Foto()
                foto.tipowss = jFoto.optString(SHARE_PATH)
                foto.imageUrl = jFoto.optString(IMAGEN_URL)
                foto.pie = jFoto.optString(PIE)
                fotos.add(foto)
            }
            galeria.fotos = fotos
        }
    }

    /*
     * Parsea los datos de un video.
     */
    private fun parseVideo(video: ArticuloVideo, jVideo: JSONObject) {
        //Primero obtenemos los datos del objeto principal.
        video.id = jVideo.optInt(ID)
        // tipowss set here is overwritten at the contenido step when that object exists.
        video.tipowss = jVideo.optString(SHARE_PATH)
        video.imagenUrl = jVideo.optString(IMAGEN_URL)
        video.titulo = jVideo.optString(TITULO)
        video.resumen = jVideo.optString(RESUMEN)
        video.categoria = jVideo.optString(CATEGORIA)
        video.libre = jVideo.optInt(LIBRE)
        video.setUrlCanonica(jVideo.optString(URL_CANONICA))
        // siteIndex falls back to 0 explicitly, the same value optInt would give anyway.
        video.setCxSiteIndex(jVideo.optInt(CX_SITEINDEX, 0))
        video.fechaPub = jVideo.optString(FECHA_PUBLICACION)
        //Luego continuamos con los del json secundario.
        val jGrvideo = jVideo.optJSONObject(GRVIDEO) //grvideo
        if (jGrvideo != null) {
            val grVideo = GrVideo()
            grVideo.idCategoriaPrograma = jGrvideo.optInt(ID_CAT_PROGRAMA)
            grVideo.idPrograma = jGrvideo.optInt(ID_PROGRAMA)
            grVideo.feedUrl = jGrvideo.optString(FEED_URL)
            grVideo.nombre = jGrvideo.optString(NOMBRE)
            grVideo.idCanal = jGrvideo.optInt(ID_CANAL)
            video.grVideo = grVideo
        }
        // Values in contenido override the top-level ones: with a top-level sharePath of a and a
        // contenido sharePath of b, tipowss ends as b.
        val jContenido = jVideo.optJSONObject(CONTENIDO)
        if (jContenido != null) {
            video.set3idfp(jContenido.optString(IS3IDFP))
            video.set3fechapub(jContenido.optString(IS3FECHAPUB))
            video.discoverUrl = jContenido.optString(DISCOVER_URL)
            video.tipowss = jContenido.optString(SHARE_PATH)
            video.tipoVideo = jContenido.optInt(TIPO_VIDEO_2)
            video.providerIdVideo = jContenido.optString(ID_YOUTUBE)
            video.videoUrl = jContenido.optString(MP4_URL)
        }
    }

    /*
     * Parsea los datos de un objeto articulo base.
     */
    private fun parseArticuloBase(jArticuloBase: JSONObject): ArticuloBase? {
        // NOT_FOUND as the default separates a missing key from a real 0; a key whose value is -1
        // is treated as missing too.
        val tipo = jArticuloBase.optInt(TIPO_CONTENTIDO, NOT_FOUND)
        val articuloBase = if (NOT_FOUND != tipo) {
            ArticuloBase.createArticle(tipo)
        } else {
            null
        }
        if (articuloBase != null) {
            // 1 = articulo, 2 = video, 3 = galeria.
            when (articuloBase.tipo) {
                1 -> parseArticle(articuloBase as Articulo, jArticuloBase)
                2 -> {
                    val video = articuloBase as ArticuloVideo
                    parseVideo(video, jArticuloBase)
                }
                3 -> {
                    val galeria = articuloBase as ArticuloGaleria
                    parseGaleria(galeria, jArticuloBase)
                }
            }
        }
        // Null comes back when tipoContenido was missing or -1, and also when createArticle
        // returned null.
        return articuloBase
    }

    /**
     * Returns true after storing the parsed item. Both arguments go through !!, so a null response
     * or null map throws NullPointerException instead of returning false.
     */
    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any?>?): Boolean {
        //Parseo del objeto Articulo.
        // A response without "tipoContenido" (an error answer), or one whose type createArticle
        // maps to null, is a failed parse.
        val articulo: ArticuloBase = parseArticuloBase(jResponse!!) ?: return false
        // Readers fetch the result with the public KEY_ARTICULO; an existing entry under that key
        // is replaced.
        downloadData!![KEY_ARTICULO] = articulo
        return true
    }

    /**
     * JSON key names shared by all parse methods; only KEY_ARTICULO is public, so outside code
     * sees just the output key.
     */
    companion object {
        const val KEY_ARTICULO = "articulo" //Key con que se incluye el objeto.
        private const val TIPO_ELEMENTO = "tipoElemento"
        private const val ID_PRODUCTO = "idProducto"
        private const val ID_PLAZA = "idPlaza"
        private const val MODO_FG = "modoFG"
        private const val SHARE_PATH = "sharePath"
        private const val IS3IDFP = "is3idfp"
        private const val IS3FECHAPUB = "is3fechapub"
        private const val IMAGEN_URL = "imagenURL"
        private const val TITULO = "titulo"
        private const val RESUMEN = "resumen"
        private const val CATEGORIA = "categoria"
        private const val LIBRE = "libre"
        /**
         * The JSON key is the short urlc, not a spelled-out name.
         */
        private const val URL_CANONICA = "urlc"
        private const val FECHA_HORA = "fechaHora"
        private const val TEXTO = "texto" //texto del articulo.
        private const val INCLUDE_RS = "includeRS"
        private const val MP3_URL = "mp3URL"
        private const val ID = "id"
        private const val TIPO_CONTENTIDO = "tipoContenido"
        private const val C_PRINCIPAL = "c_principal"
        private const val C_SECUNDARIO = "c_secundario"
        private const val DISCOVER_URL = "discoverURL"
        /**
         * The key tipoVideo2 fills the tipoVideo field in both parseMediaElement and parseVideo.
         */
        private const val TIPO_VIDEO_2 = "tipoVideo2"
        private const val ID_YOUTUBE = "idYoutube"
        private const val MP4_URL = "mp4Url"
        private const val ID_CAT_PROGRAMA = "idCategoriaPrograma"
        private const val ID_PROGRAMA = "idPrograma"
        private const val FEED_URL = "feedURL"
        private const val NOMBRE = "nombre"
        private const val ID_CANAL = "idCanal"
        private const val GRVIDEO = "grvideo"
        private const val CX_SITEINDEX = "siteIndex"
        private const val CONTENIDO = "contenido"
        private const val FECHA_PUBLICACION = "fechaPublicacion"
        private const val FOTOS = "fotos"
        private const val PIE = "pie"
        private const val INDEX = "index"
        private const val ELEMENTOS = "elementos"
        private const val AUDIO = "audio"
        private const val DOMINIO = "dominio"
        private const val HTML = "html"
        /**
         * NOT_FOUND is not a JSON key but the sentinel default passed to optInt in
         * parseArticuloBase.
         */
        private const val NOT_FOUND = -1
        private const val CIUDAD = "ciudad"
        private const val AUTOR = "autor"
    }
}
