/*
 * Holds one key/value pair. NexusCatalogParser builds it from the key and value fields, which
 * become empty strings when missing.
 */
package com.tallevel.grdroid.ads

import java.io.Serializable

/**
 * Par llave/valor que se envía como custom keyword en la petición de un anuncio Nexus.
 */
class Keyword() : Serializable {
    var key: String? = null
    var value: String? = null

    /**
     * The no-argument constructor leaves both fields null.
     */
    constructor(key: String?, value: String?) : this() {
        this.key = key
        this.value = value
    }

    override fun toString(): String = "Keyword{key=$key, value=$value}"
}
