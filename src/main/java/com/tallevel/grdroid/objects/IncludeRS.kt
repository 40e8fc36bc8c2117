/*
 * Serializable holder pairing an HTML string with a domain, plus the index inherited from
 * Indexable.
 */
package com.tallevel.grdroid.objects

import java.io.Serializable

class IncludeRS() : Indexable(), Serializable {
    var html: String? = null
    var dominio: String? = null

    @Suppress("unused")
    constructor(index: Int, html: String?, dominio: String?) : this() {
        this.index = index
        this.html = html
        this.dominio = dominio
    }
}
