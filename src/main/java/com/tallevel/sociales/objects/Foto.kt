package com.tallevel.sociales.objects

import java.io.Serializable

/**
 * Constructing a photo always sets mediaType to 8.
 */
open class Foto : MediaElement(), Serializable {
	override var pie: String? = null

	/**
	 * The JSON [Foto] object tipowss-field, representing the media-type
	 * definition (video, foto, audio).
	 */
	var tipowss: String? = null

	/**
	 * In fototienda folio of the content
	 */
	var ftVidFolio: String? = null

	/**
	 * A photo is its own Foto view.
	 */
	override fun getFoto(): Foto {
		return this
	}

	init {
		mediaType = 8
	}
}
