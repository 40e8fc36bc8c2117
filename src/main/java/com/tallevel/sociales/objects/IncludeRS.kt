/*
 * Serializable Indexable holding an HTML string and a domain. The no-argument constructor leaves
 * both null, and the other sets them along with index.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.objects.Indexable
import java.io.Serializable

class IncludeRS : Indexable, Serializable {
    var html: String? = null
    var dominio: String? = null

    constructor()

    constructor(index: Int, html: String?, dominio: String?) {
        this.index = index
        this.html = html
        this.dominio = dominio
    }
}
