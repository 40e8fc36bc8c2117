/*
 * Header item built from separate strings or from a `Header`. Both argument constructors attach a
 * `HubInfo` of type `TIPO_HEADER`. Because its layout is `NO_LAYOUT`, `filterArticles` removes it
 * from displayed lists.
 */
package com.tallevel.sociales.objects

import java.io.Serializable

class ArticuloHeader() : ArticuloBase(), Serializable {

    var description: String? = null
    var headerUrl: String? = null
    var logoUrl: String? = null
    var name: String? = null
    override var grVideo: GrVideo? = null

    init {
        tipo = TIPO_HEADER
    }

    constructor(description: String?, headerUrl: String?, logoUrl: String?, name: String?) : this() {
        this.description = description
        this.headerUrl = headerUrl
        this.logoUrl = logoUrl
        this.name = name
        // Only the argument constructors create `hubInfo`. The no-argument constructor leaves it
        // null.
        hubInfo = HubInfo(TIPO_HEADER)
    }

    constructor(header: Header) : this() {
        description = header.description
        headerUrl = header.bkgUrl
        logoUrl = header.logoUrl
        name = header.name
        val info = HubInfo(TIPO_HEADER)
        // Putting the literal first keeps the comparison null-safe. A null or any other style
        // leaves `styleId` at its `HubInfo` default.
        if ("opinion" == header.style) {
            info.styleId = TIPO_RIEL_OPINION
        }
        hubInfo = info
    }

    override fun getLayoutId(): Int {
        return NO_LAYOUT
    }
}
