package com.tallevel.sociales.objects

import com.tallevel.sociales.R
import java.io.Serializable

/**
 * Web link article with tipo fixed to 7. It keeps its own private copies of the text fields, and
 * the overrides below read and write those copies instead of the base class storage.
 */
class ArticuloWeb : ArticuloBase(), Serializable {

    private var titulo: String? = null
    private var resumen: String? = null
    private var categoria: String? = null
    private var imagenUrl: String? = null
    private var is3idfp: String? = null
    private var is3fechapub: String? = null
    private var fechaPub: String? = null
    private var tipoFormato: String? = null

    /**
     * Target address for the link; nothing in this class fills it, so callers must set it.
     */
    var clickUrl: String? = null

    init {
        tipo = 7
    }

    override fun getTitulo(): String? {
        return titulo
    }

    override fun setTitulo(titulo: String?) {
        this.titulo = titulo
    }

    override fun getResumen(): String? {
        return resumen
    }

    override fun setResumen(resumen: String?) {
        this.resumen = resumen
    }

    override fun getCategoria(): String? {
        return categoria
    }

    override fun setCategoria(categoria: String?) {
        this.categoria = categoria
    }

    override fun getImagenUrl(): String? {
        return imagenUrl
    }

    override fun setImagenUrl(imgUrl: String?) {
        this.imagenUrl = imgUrl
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

    override fun getFechaPub(): String? {
        return fechaPub
    }

    override fun setFechaPub(fechaPub: String?) {
        this.fechaPub = fechaPub
    }

    override fun getTipoFormato(): String? {
        return tipoFormato
    }

    override fun setTipoFormato(tipoFormato: String?) {
        this.tipoFormato = tipoFormato
    }

    /**
     * Uses the same media detail layout as videos, with the open-url icon, and can always be saved
     * to favorites.
     */
    override fun getLayoutId() = R.layout.fragment_detail_media
    override fun getMediaIcon() = R.drawable.ic_open_url
    override fun getMediaIconRes() = R.drawable.ic_media_web
    override fun saveToFav() = true
}
