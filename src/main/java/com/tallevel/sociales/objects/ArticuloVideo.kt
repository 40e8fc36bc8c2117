package com.tallevel.sociales.objects

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.sociales.R
import java.io.Serializable

/**
 * Article subtype for videos; tipo is fixed to 2 at construction and the layout defaults to the
 * media detail screen unless replaced through setLayoutId.
 */
class ArticuloVideo : ArticuloBase(), Serializable {
    var video: VideoContainer = VideoContainer()
    var tipoVideo: Int = 0
    var sharePath: String? = null
    private var videoUrl: String? = null
    private var discoverUrl: String? = null
    private var providerIdVideo: String? = null
    private var layoutId: Int = R.layout.fragment_detail_media

    init {
        tipo = 2
    }

    /** [MediaVideo] view of this article, exposed through [video] */
    inner class VideoContainer : MediaVideo, Serializable {
        override fun getIdVideo() = this@ArticuloVideo.id
        override fun getTitulo() = this@ArticuloVideo.titulo
        override fun getResumen() = this@ArticuloVideo.resumen
        override fun getUrlImagen() = this@ArticuloVideo.imagenUrl
        override fun getUrlVideo() = this@ArticuloVideo.getVideoUrl()
        override fun getUrlDiscover() = this@ArticuloVideo.getDiscoverUrl()
        override fun getIs3idfp() = this@ArticuloVideo.is3idfp()
        override fun getIs3fechapub() = this@ArticuloVideo.is3fechapub()
        override fun getTipowss() = this@ArticuloVideo.tipowss
        override fun isLibre() = this@ArticuloVideo.isLibre

        override fun getLibreReg() = this@ArticuloVideo.libreReg
        /**
         * The newsletter is never disabled for these videos, and no share URL or channel name is
         * supplied here; sharePath is kept on the article itself.
         */
        override fun disableNewsLetter() = false
        override fun getUrlCompartir(): String? = null
        override fun getIdCanal() = this@ArticuloVideo.grVideo?.idCanal?.toString()
        override fun getIdPrograma() = this@ArticuloVideo.grVideo?.idPrograma?.toString()
        override fun getCanal(): String? = null
        override fun getPrograma(): String? = this@ArticuloVideo.grVideo?.nombre
        override fun getUrlCanonica() = this@ArticuloVideo.urlCanonica
        override fun getCxSiteIndex() = this@ArticuloVideo.cxSiteIndex
        override fun getTipoVideo() = this@ArticuloVideo.tipoVideo
        override fun getProviderIdVideo() = this@ArticuloVideo.getProviderIdVideo()
    }

    fun getVideoUrl(): String? {
        return videoUrl
    }

    fun setVideoUrl(videoUrl: String?) {
        this.videoUrl = videoUrl
    }

    fun getDiscoverUrl(): String? {
        return discoverUrl
    }

    fun setDiscoverUrl(discoverUrl: String?) {
        this.discoverUrl = discoverUrl
    }

    fun getProviderIdVideo(): String? {
        return providerIdVideo
    }

    fun setProviderIdVideo(providerIdVideo: String?) {
        this.providerIdVideo = providerIdVideo
    }

    override fun setImagenUrlDetalle(imagenUrlDetalle: String?) {
        imagenUrl = imagenUrl
    }

    /**
     * A null source only logs an error and leaves every field as it was. The id, videoUrl and
     * layoutId are never touched by this method.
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
            urlCanonica = vl.urlCanonica
            tipoVideo = vl.tipoVideo
            discoverUrl = vl.discoverUrl
            providerIdVideo = vl.providerIdVideo
            grVideo = vl.grVideo
            cxSiteIndex = vl.cxSiteIndex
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
         * Each access builds a new empty ArticuloVideo, so the returned container reports
         * defaults, mostly nulls and tipoVideo 0.
         */
        @JvmStatic
        val videoContainer: MediaVideo get() = ArticuloVideo().video
    }
}
