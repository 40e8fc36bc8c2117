package com.tallevel.sociales.objects

/**
 * Photo with store and gallery metadata; isAdvertisement starts false.
 */
class Fototienda : Foto() {
    var urlTeaser: String? = null
    var urlCanonica: String? = null

	/**
	 * Folio of the fototienda
	 */
    var folio: String? = null

	/**
	 * Gallery-Pagename
	 */
    var seccion: String? = null
    var evento: String? = null
    var fotografo: String? = null

	/**
	 * GalleryPath without WEB-Content-Path
	 */
    var pathPreview: String? = null
	var personajes: String? = null
    var captions: String? = null

	/**
	 * Publication-Date
	 */
    var fecha: String? = null

	/**
	 * Content-Type. See also [isAdvertisement]
	 */
	var tipoElemento: String? = null
	var isAdvertisement = false
}
