/*
 * Placeholder for an article that is loaded later. It holds summary fields and a link, delegates
 * `getLayoutId` to the attached article once one is set, and shows the deferred layout until then.
 * No `init` sets `tipo`, so it stays 0.
 */
package com.tallevel.sociales.objects

import com.tallevel.sociales.R

import java.io.Serializable

class ArticuloParcial() : ArticuloBase(), Serializable {

    override var titulo: String? = null
    override var resumen: String? = null
    override var imagenUrl: String? = null
    var urlArticulo: String? = null
    var save = false

    var articulo: ArticuloBase? = null
        set(articulo) {
            field = articulo
            // Only `TIPO_WEB` articles receive the copied summary. Set `titulo`, `resumen` and
            // `imagenUrl` before assigning `articulo`, otherwise nulls are copied.
            if (articulo != null && articulo.tipo == TIPO_WEB) {
                articulo.titulo = this@ArticuloParcial.titulo
                articulo.resumen = this@ArticuloParcial.resumen
                articulo.setImagenUrlDetalle(this@ArticuloParcial.imagenUrl)
                articulo.imagenUrl = this@ArticuloParcial.imagenUrl
            }
        }

    override fun getLayoutId(): Int {
        // With no article it returns the deferred layout. With an attached header it returns
        // `NO_LAYOUT`, so `filterArticles` drops it.
        return articulo?.getLayoutId() ?: R.layout.fragment_detail_deferred
    }
}
