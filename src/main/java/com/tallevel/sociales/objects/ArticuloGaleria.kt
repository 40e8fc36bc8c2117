/*
 * Gallery article built empty or from an array of photos. Its `init` sets `tipo` to
 * `TIPO_GALERIA`, and it keeps its own canonical URL because the base accessors discard it. It
 * selects the media detail layout and gallery icons, and reports itself as savable to favourites.
 */
package com.tallevel.sociales.objects

import com.tallevel.sociales.R

import java.io.Serializable

class ArticuloGaleria() : ArticuloBase(), Serializable {

    override var titulo: String? = null

    override var resumen: String? = null

    override var categoria: String? = null

    override var fechaPub: String? = null

    override var tipoFormato: String? = null

    /**
     * Storage for the canonical URL. `getUrlCanonica` and `setUrlCanonica` are overridden so the
     * value survives here.
     */
    private var urlCanonica: String? = null
    override var tipowss: String? = null
    override var imagenUrl: String? = null

    /**
     * Starts as an empty list rather than null, so it can be iterated before any photos are set.
     */
    var fotos = emptyList<Foto>()

    init {
        tipo = TIPO_GALERIA
    }

    constructor(fotos: Array<Foto>) : this() {
        // `toList` copies the array, so later writes to the caller's array do not change `fotos`.
        this.fotos = fotos.toList()
    }

    /**
     * <p>Devuelve el atributo urlCanonica</p>
     * @return valor de urlCanonica.
     */
    override fun getUrlCanonica() = urlCanonica

    /**
     * <p>Establece el atributo urlCanonica</p>
     * @param urlCanonica valor de urlCanonica.
     */
    override fun setUrlCanonica(urlCanonica: String?) {
        this.urlCanonica = urlCanonica
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_detail_media
    }

    /**
     * Overrides the base getter, so the base's private `mediaIcon` value is never read for
     * galleries.
     */
    override fun getMediaIcon(): Int {
        return R.drawable.ic_photo
    }

    override fun getMediaIconRes(): Int {
        return R.drawable.ic_media_gallery
    }

    override fun saveToFav(): Boolean {
        return true
    }
}
