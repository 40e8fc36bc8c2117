/*
 * Thumbnail subclass carrying one printed article's ids, page, section, text fields, image URL,
 * list position and IS3 values.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.imagenes.Thumbnail

class ImpresaArticulo : Thumbnail() {
    var idArticulo: String? = null
    var tipoWss: String? = null
    var extraData: Map<String?, String?>? = null
    var idPagina: Int = 0
    var idSeccion: String? = null
    var balazo: String? = null
    var titulo: String? = null
    var contenido: String? = null
    var autor: String? = null
    var fechaHora: String? = null
    var imgUrl: String? = null
    var isLibre: Boolean = false
    var position: Int = 0
    var is3fecha: String? = null
    var is3idfp: String? = null

    /**
     * Matches "1" ignoring case; null or any other string sets isLibre to false.
     */
    fun setLibre(libre: String?) {
        isLibre = "1".equals(libre, ignoreCase = true)
    }
}
