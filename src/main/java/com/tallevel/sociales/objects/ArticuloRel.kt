/*
 * Plain serializable holder for related-article data. It does not extend `ArticuloBase`, so
 * `createArticle` and `filterArticles` never handle it.
 */
package com.tallevel.sociales.objects

import java.io.Serializable

class ArticuloRel : Serializable {

    var titulo: String? = null
    var resumen: String? = null
    var categoria: String? = null
    var horaPub: String? = null

    var it: String? = null
    var is3idfp: String? = null
    var is3fechapub: String? = null
    var tipowss: String? = null
    var imagenURL: String? = null
    var urlNota: String? = null
    var id: Int = 0
    var totalComentarios: String? = null
}
