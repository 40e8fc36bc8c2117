package com.tallevel.sociales.objects

import com.tallevel.sociales.R
import java.io.Serializable

/**
 * Audio article that overrides the base accessors with its own private fields. Unlike the other
 * subtypes it sets no tipo here, so that value stays whatever the base class gives.
 */
class Audio : ArticuloBase(), Serializable {
	private var titulo: String? = null
	private var resumen: String? = null
	private var categoria: String? = null
	private var imagenUrl: String? = null
	private var is3idfp: String? = null
	private var is3fechapub: String? = null
	private var fechaPub: String? = null
	private var tipowss: String? = null
	var mp3Url: String? = null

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

	override fun setImagenUrl(imagenUrl: String?) {
		this.imagenUrl = imagenUrl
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

	override fun getTipowss(): String? {
		return tipowss
	}

	override fun setTipowss(tipowss: String?) {
		this.tipowss = tipowss
	}

	/**
	 * Uses the plain detail layout, not the media one.
	 */
	override fun getLayoutId() = R.layout.fragment_detail
}
