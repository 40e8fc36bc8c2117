/*
 * Serializable holder for a thumbnail's URL, raw bytes and dim flag; only subclasses can construct
 * it.
 */
package com.tallevel.grdroid.imagenes

import java.io.Serializable

@Deprecated("Avoid storage images as ByteArray")
open class Thumbnail protected constructor() : Serializable {

    open var thumbnailUrl: String? = null

    var thumbnailBytes: ByteArray? = null

    var isDim: Boolean = false
}
