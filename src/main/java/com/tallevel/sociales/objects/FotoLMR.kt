/*
 * Plain holder of one photo's caption, large and preview images, rotation and people strings.
 */
package com.tallevel.sociales.objects

class FotoLMR {
	var pieDeFoto: String? = null
	var fotoGrande: String? = null
	var fotoPreview: String? = null
	var rotar: String? = null
	var personajes: String? = null
}
