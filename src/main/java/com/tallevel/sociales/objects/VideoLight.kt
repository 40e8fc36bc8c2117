/*
 * Adapts one video to MediaVideo on top of MediaElement. Its members are stored fields, fixed
 * answers, or channel and program data read from the optional grVideo, and resumen is just another
 * view of pie. The init block sets mediaType to 2 and tipoVideo to -1 before any caller assigns
 * fields.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.media.MediaVideo

import java.io.Serializable

class VideoLight : MediaElement(), MediaVideo, Serializable {
    var grVideo: GrVideo? = null
    var sharePath: String? = null
    override var providerIdVideo: String? = null
    var videoUrl: String? = null
    override var titulo: String? = null
    override var is3fechapub: String? = null
    override var is3idfp: String? = null
    override var pie: String? = null
        /**
         * Outside code changes pie only through resumen.
         */
        private set
    override var urlCanonica: String? = null
    override var tipoVideo: Int = 0
    var discoverUrl: String? = null
    override var cxSiteIndex: Int = 0
    override var idVideo: Int = 0
    var categoria: String? = null

    /**
     * Builds a new Foto on each call, copying imageUrl, resumen as pie, sharePath as tipowss, and
     * it.
     */
    override fun getFoto(): Foto {
        val foto = Foto()
        foto.imageUrl = imageUrl
        foto.pie = resumen
        foto.tipowss = sharePath
        foto.it = it
        return foto
    }

    override val urlImagen: String?
        get() = imageUrl

    /**
     * libreReg, isLibre, urlCompartir, canal and disableNewsLetter return fixed values whatever
     * the fields hold.
     */
    override val libreReg: Int
        get() = 0

    override val isLibre: Boolean
        get() = true

    override val urlVideo: String?
        get() = videoUrl

    override val urlDiscover: String?
        get() = discoverUrl

    override val tipowss: String?
        get() = sharePath

    override val urlCompartir: String?
        get() = null

    override val idCanal: String?
        get() {
            // Null when grVideo is absent, otherwise its idCanal as text; idPrograma and programa
            // follow the same pattern.
            var idCanal: String? = null
            if (null != grVideo) {
                idCanal = grVideo!!.idCanal.toString()
            }
            return idCanal
        }

    override val idPrograma: String?
        get() {
            var idPrograma: String? = null
            if (null != grVideo) {
                idPrograma = grVideo!!.idPrograma.toString()
            }
            return idPrograma
        }

    override val programa: String?
        get() {
            var programa: String? = null
            if (null != grVideo) {
                programa = grVideo!!.nombre.toString()
            }
            return programa
        }

    override val canal: String?
        get() = null

    override var resumen: String?
        get() = pie
        set(value) {
            pie = value
        }

    override fun disableNewsLetter(): Boolean {
        return false
    }

    init {
        mediaType = 2
        tipoVideo = -1
    }
}
