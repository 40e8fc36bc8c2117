/*
 * Ad entry whose constructor sets its type to TIPO_ANUNCIO. Its getLayoutId returns -1 instead of
 * a layout resource id.
 */
package com.tallevel.sociales.objects

import java.io.Serializable

class Anuncio() : ArticuloBase(), Serializable {
    var url: String? = null
    var urlClick: String? = null
    var isPromo = false
    var adType = 0
    var width = 0
    var height = 0
    var aspectoAlto = 0.0
    /**
     * Starts as an empty array, not null.
     */
    var arrNexusIndex = arrayOf<String?>()

    init {
        tipo = TIPO_ANUNCIO
    }

    override fun getLayoutId(): Int {
        return -1
    }

    companion object {
        const val TRUE = 1
        const val FALSE = 0
    }
}
