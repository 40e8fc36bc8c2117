/*
 * Full article model with text, media, related items, ads and extras. The init block sets tipo to
 * TIPO_NOTA. The overrides make the article commentable and savable to favorites and point
 * getLayoutId to the detail fragment layout.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.media.Video
import com.tallevel.sociales.R

import java.io.Serializable

/**
 * Plain article, type code 1; it overrides the ArticuloBase properties and keeps its own is3
 * values and canonical URL.
 */
class Articulo() : ArticuloBase(), Serializable {
    /**
     * Empty by default, not null.
     */
    var articulosRelacionados = arrayOf<ArticuloRel>()

    override var titulo: String? = null
    override var resumen: String? = null
    var texto: String? = null
    override var imagenUrl: String? = null
    override var categoria: String? = null
    /**
     * Private; read and written only through the getUrlCanonica and setUrlCanonica overrides.
     */
    private var urlCanonica: String? = null
    override var fechaPub: String? = null
    /**
     * Private like is3fechapub. Action.perform reads both through the is3 overrides for its stats
     * event.
     */
    private var is3idfp: String? = null
    private var is3fechapub: String? = null
    override var tipoFormato: String? = null
    override var tipowss: String? = null
    override var totalComentarios: String? = null
    override var totalFotogalerias = 0
    override var totalVideos = 0
    var tipoElemento = 0
    /**
     * Like fechaHora, a missing author gives an empty string instead of null.
     */
    override var autor: String? = null
        get() = if (field == null) "" else field
    var tituloDetalle: String? = null
    override var fechaHora: String? = null
        get() = if (field == null) "" else field
    var mp3Url: String? = null
    var feedUrl: String? = null
    var idPlaza = 0
    var mp3SharePath: String? = null
    var ciudad: String? = null
    var lstAnuncios: List<AdConfig?>? = null
    var lstIncludeRS: List<IncludeRS>? = null
    var video: Video? = null
    /**
     * Typed as ArticuloBase, so it can hold any article subtype.
     */
    var contenidoEspecial: ArticuloBase? = null
    var prime: List<MediaElement>? = null
    override var extras: Extras? = null

    init {
        tipo = TIPO_NOTA
    }

    override fun is3idfp(): String? {
        return is3idfp
    }

    override fun set3idfp(is3idfp: String?) {
        this.is3idfp = is3idfp
    }

    override fun is3fechapub(): String? {
        return is3fechapub
    }

    override fun set3fechapub(is3fechapub: String?) {
        this.is3fechapub = is3fechapub
    }

    override fun getUrlCanonica(): String? {
        return urlCanonica
    }

    override fun setUrlCanonica(urlCanonica: String?) {
        this.urlCanonica = urlCanonica
    }

    override fun canComment(): Boolean {
        return true
    }

    override fun saveToFav(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_detail
    }
}
