/*
 * Holds one printed page as a serializable Foto; setting numPag, directly or parsed from text by
 * setNumPag, also rewrites the inherited pie to that number.
 */
package com.tallevel.sociales.objects

import com.tallevel.sociales.utils.Utils

import java.io.Serializable

class PaginaImpresa : Foto(), Serializable {
    var pdfUrl: String? = null
    @get:JvmName("getIs3fechapub") @set:JvmName("setIs3fechapub") var is3fechapub: String? = null
    @get:JvmName("getIs3idfp") @set:JvmName("setIs3idfp") var is3idfp: String? = null
    var interactivaUrl: String? = null
    var isTabloide : Boolean = false
    var articulos: List<ImpresaArticulo>? = null
    var numPag: Int = 0
        set(value) {
            field = value
            pie = "$field"
        }

    fun setTabloide(tabloide: String?) {
        // Only "1" sets the flag; null or any other text clears it.
        this.isTabloide = "1".equals(tabloide, ignoreCase = true)
    }

    fun setNumPag(value: String?) {
        this.numPag = Utils.coarseInt(value, 0)
    }
}
