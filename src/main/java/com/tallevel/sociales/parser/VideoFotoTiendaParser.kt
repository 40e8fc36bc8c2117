/*
 * Fills a Video from one JSON item: top-level fields first, then the nested "contenido" object,
 * whose values can override the type, provider id and video URL. The result counts as valid only
 * when the id is positive.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.parsers.JSONParser
import org.json.JSONObject

class VideoFotoTiendaParser(private val mVideo: Video) : JSONParser() {
    override fun parse(json: JSONObject?): Boolean {
        mVideo.idVideo = json!!.optInt(ID)
        mVideo.urlImagen = json.optString(IMAGEN_URL)
        mVideo.titulo = json.optString(TITULO)
        mVideo.resumen = json.optString(RESUMEN)
        // -1 marks a missing content type, and tipoVideo2 inside contenido can replace it below.
        mVideo.tipoVideo = json.optInt(TIPO_CONTENIDO, -1)
        json.optJSONObject(CONTENIDO)?.let {
            mVideo.is3idfp = it.optString(IS3IDFP)
            mVideo.is3fechapub = it.optString(IS3FECHAPUB)
            mVideo.urlVideo = it.optString(VIDEO_URL)
            mVideo.providerIdVideo = it.optString(PROVIDER_ID_VIDEO)
            mVideo.urlDiscover = it.optString(DISCOVER_URL)
            mVideo.tipoVideo = it.optInt(TIPO_VIDEO, mVideo.tipoVideo)
            mVideo.tipowss = it.optString(SHARE_PATH)
            // For type 3, idYoutube replaces providerIdVideo when present; this check uses the
            // type after the tipoVideo2 override.
            if (mVideo.tipoVideo == 3 && it.has(IDYOUTUBE)) {
                mVideo.providerIdVideo = it.optString(IDYOUTUBE)
            }
            // Video type 1 keeps the URL from videoURL
            if (mVideo.tipoVideo != 1) {
                // mp4Url replaces the videoURL value when present; when it is absent, the videoURL
                // value is kept.
                mVideo.urlVideo = it.optString(MP4_URL, mVideo.urlVideo)
            }
        }
        // A missing or zero id returns false, although the Video fields have already been written.
        return mVideo.idVideo > 0
    }

    companion object {
        private const val ID = "id"
        private const val IMAGEN_URL = "imagenURL"
        private const val TITULO = "titulo"
        private const val RESUMEN = "resumen"
        private const val TIPO_CONTENIDO = "tipoContenido"
        private const val CONTENIDO = "contenido"
        private const val IS3IDFP = "is3idfp"
        private const val IS3FECHAPUB = "is3fechapub"
        private const val VIDEO_URL = "videoURL"
        private const val DISCOVER_URL = "discoverURL"
        private const val TIPO_VIDEO = "tipoVideo2"
        private const val PROVIDER_ID_VIDEO = "providerIdVideo"
        private const val SHARE_PATH = "sharePath"
        private const val IDYOUTUBE = "idYoutube"
        private const val MP4_URL = "mp4Url"
    }

}
