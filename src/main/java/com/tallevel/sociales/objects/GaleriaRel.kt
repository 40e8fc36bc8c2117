/*
 * Holds a related gallery's photos together with its is3idfp and is3fechapub values, which are
 * read and written through explicit methods.
 */
package com.tallevel.sociales.objects

class GaleriaRel {
	private var is3idfp: String? = null

	private var is3fechapub: String? = null

    var fotos: Array<Foto?>

	fun is3idfp(): String? {
		return is3idfp
	}

	fun set3idfp(is3idfp: String?) {
		this.is3idfp = is3idfp
	}

	fun is3fechapub(): String? {
		return is3fechapub
	}

	fun set3fechapub(is3fechapub: String?) {
		this.is3fechapub = is3fechapub
	}

	/**
	 * Starts with an empty array, so fotos itself is never null, although its entries can be.
	 */
	constructor() {
		fotos = arrayOfNulls(0)
	}

	constructor(fotos: Array<Foto?>) {
		this.fotos = fotos
	}
}
