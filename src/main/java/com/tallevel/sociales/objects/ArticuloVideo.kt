/*
 * Video article model that can fill itself from a VideoLight and that exposes its data as a
 * MediaVideo through the inner VideoContainer. Each VideoContainer getter reads the outer article
 * at call time, so changes made after fill or through the setters still show through video. The
 * canonical URL, site index and layout id are private and reach other code only through the
 * overridden accessors. Construction sets tipo to TIPO_VIDEO.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.sociales.R
import java.io.Serializable

class ArticuloVideo : ArticuloBase(), Serializable {
    /**
     * Inner instance bound to this article; it stores no data of its own and only forwards reads
     * to the outer object.
     */
    var video: VideoContainer = VideoContainer()
    var tipoVideo: Int = 0
    var sharePath: String? = null
    var videoUrl: String? = null
    var discoverUrl: String? = null
    var providerIdVideo: String? = null
    /**
     * Starts as the media detail layout; setLayoutId can replace it for this instance.
     */
    private var layoutId: Int = R.layout.fragment_detail_media
    private var urlCanonica: String? = null
    private var cxSiteIndex: Int = 0

    init {
        tipo = TIPO_VIDEO
    }

    /** [MediaVideo] view of this article, exposed through [video] */
    inner class VideoContainer : MediaVideo, Serializable {
        override val idVideo get() = this@ArticuloVideo.id
        override val titulo get() = this@ArticuloVideo.titulo
        override val resumen get() = this@ArticuloVideo.resumen
        override val urlImagen get() = this@ArticuloVideo.imagenUrl
        override val urlVideo get() = this@ArticuloVideo.videoUrl
        override val urlDiscover get() = this@ArticuloVideo.discoverUrl
        override val is3idfp get() = this@ArticuloVideo.is3idfp()
        override val is3fechapub get() = this@ArticuloVideo.is3fechapub()
        override val tipowss get() = this@ArticuloVideo.tipowss
        override val isLibre get() = this@ArticuloVideo.isLibre()

        override val libreReg get() = this@ArticuloVideo.libreReg
        /**
         * Fixed answers: the newsletter is never disabled, and urlCompartir and canal are always
         * null, so sharePath is not passed through the container.
         */
        override fun disableNewsLetter() = false
        override val urlCompartir: String? get() = null
        /**
         * The channel and program ids are turned into strings, and they are null when grVideo is
         * null.
         */
        override val idCanal get() = this@ArticuloVideo.grVideo?.idCanal?.toString()
        override val idPrograma get() = this@ArticuloVideo.grVideo?.idPrograma?.toString()
        override val canal: String? get() = null
        override val programa: String? get() = this@ArticuloVideo.grVideo?.nombre
        override val urlCanonica get() = this@ArticuloVideo.getUrlCanonica()
        override val cxSiteIndex get() = this@ArticuloVideo.getCxSiteIndex()
        override val tipoVideo get() = this@ArticuloVideo.tipoVideo
        override val providerIdVideo get() = this@ArticuloVideo.providerIdVideo
    }

    override fun getUrlCanonica() = urlCanonica

    override fun setUrlCanonica(urlCanonica: String?) {
        this.urlCanonica = urlCanonica
    }

    override fun getCxSiteIndex() = cxSiteIndex

    override fun setCxSiteIndex(cxSiteIndex: Int) {
        this.cxSiteIndex = cxSiteIndex
    }

    /**
     * The detail image URL goes into the same imagenUrl field as the list image, so whichever is
     * set last wins.
     */
    override fun setImagenUrlDetalle(imagenUrlDetalle: String?) {
        imagenUrl = imagenUrlDetalle
    }

    /**
     * A null vl only logs an error and leaves the article unchanged. Neither videoUrl nor id is
     * set from vl here, so a caller must set them separately.
     */
    fun fill(vl: VideoLight?) {
        if(vl == null) {
            Log.e("ArticuloVideo", "Unable to fill, provided video is null")
        } else {
            titulo = vl.titulo
            resumen = vl.resumen
            imagenUrl = vl.imageUrl
            sharePath = vl.sharePath
            set3idfp(vl.is3idfp)
            set3fechapub(vl.is3fechapub)
            setUrlCanonica(vl.urlCanonica)
            tipoVideo = vl.tipoVideo
            discoverUrl = vl.discoverUrl
            providerIdVideo = vl.providerIdVideo
            grVideo = vl.grVideo
            setCxSiteIndex(vl.cxSiteIndex)
        }
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    fun setLayoutId(layoutId: Int) {
        this.layoutId = layoutId
    }

    override fun getMediaIcon(): Int {
        return super.getMediaIcon()
    }

    override fun saveToFav(): Boolean {
        return true
    }

    companion object {
        /**
         * Builds a new ArticuloVideo on every read and returns its container, so each call gives
         * an empty MediaVideo that no other object shares.
         */
        @JvmStatic
        val videoContainer: MediaVideo get() = ArticuloVideo().video
    }
}
