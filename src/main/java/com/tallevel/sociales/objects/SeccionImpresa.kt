/*
 * Holds one printed section and its PaginaImpresa pages as a serializable Thumbnail; only libre is
 * converted from text, and the other fields stay raw strings.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.imagenes.Thumbnail

import java.io.Serializable

class SeccionImpresa : Thumbnail(), Serializable {
    var nombre: String? = null
    var nombreOas: String? = null
    var urlCanonica: String? = null
    var fechaPub: String? = null
    var display: String? = null
    var id: String? = null
    var aspecto: String? = null
    var checksum: String? = null
    var directorio: String? = null
    var libre: Boolean = false
    var paginasunidas: String? = null
    var periodicidad: String? = null
    var paginas: List<PaginaImpresa>? = null

    fun setLibre(`val`: String?) {
        // Compares against TRUE ignoring case, so "1" gives true and null, "0" or any other text
        // gives false.
        this.libre = TRUE.equals(`val`, true)
    }

    companion object {
        private const val TRUE = "1"
        private const val FALSE = "0"
    }
}
