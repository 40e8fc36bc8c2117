/*
 * Holds the data of a web link article, with clickUrl as the address to open. The getters and
 * setters for is3idfp and is3fechapub read and write private fields declared here. The layout,
 * both icons and favourite saving are constant answers.
 */
package com.tallevel.sociales.objects

import com.tallevel.sociales.R
import java.io.Serializable

/**
 * Web link article with tipo fixed to 7. It overrides the text fields with its own storage
 * instead of the base class storage.
 */
class ArticuloWeb : ArticuloBase(), Serializable {

    override var titulo: String? = null
    override var resumen: String? = null
    override var categoria: String? = null
    override var imagenUrl: String? = null
    private var is3idfp: String? = null
    private var is3fechapub: String? = null
    override var fechaPub: String? = null
    override var tipoFormato: String? = null

    var clickUrl: String? = null

    init {
        tipo = TIPO_WEB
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

    /**
     * Uses the same detail layout that ArticuloVideo starts with, but this class gives no way to
     * change it.
     */
    override fun getLayoutId() = R.layout.fragment_detail_media
    override fun getMediaIcon() = R.drawable.ic_open_url
    override fun getMediaIconRes() = R.drawable.ic_media_web
    override fun saveToFav() = true
}
