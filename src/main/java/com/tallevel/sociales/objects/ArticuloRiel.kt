/*
 * Rail holding child articles and a top-five list. `tipo` defaults to `TIPO_RIEL` and the factory
 * may overwrite it; `NO_LAYOUT` makes `filterArticles` drop it.
 */
package com.tallevel.sociales.objects

import java.io.Serializable

class ArticuloRiel() : ArticuloBase(), Serializable {

    override var titulo: String? = null
    override var imagenUrl: String? = null
    var logoUrl: String? = null
    override var grVideo: GrVideo? = null
    var childs: List<ArticuloBase>? = null
    var topCinco: List<TopCincoFT>? = null
    var isInjected = false

    init {
        tipo = TIPO_RIEL
    }

    override fun getLayoutId(): Int {
        return NO_LAYOUT
    }
}
