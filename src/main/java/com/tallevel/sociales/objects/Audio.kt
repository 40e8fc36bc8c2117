/*
 * Audio article model that holds an mp3Url next to its own backing fields for the text properties,
 * tipowss and the two is3 values, which the overridden getters and setters read and write. Unlike
 * ArticuloWeb and ArticuloVideo, it sets no tipo in an init block. It uses the plain detail
 * layout.
 */
package com.tallevel.sociales.objects

import com.tallevel.sociales.R
import java.io.Serializable

class Audio : ArticuloBase(), Serializable {
	override var titulo: String? = null
	override var resumen: String? = null
	override var categoria: String? = null
	override var imagenUrl: String? = null
	private var is3idfp: String? = null
	private var is3fechapub: String? = null
	override var fechaPub: String? = null
	override var tipowss: String? = null
	var mp3Url: String? = null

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

	override fun getLayoutId() = R.layout.fragment_detail
}
