/*
 * Abstract Serializable thumbnail base for media items, with a factory that picks the concrete
 * type from a media type code.
 */
package com.tallevel.sociales.objects

import com.tallevel.grdroid.imagenes.Thumbnail
import java.io.Serializable

abstract class MediaElement protected constructor() : Thumbnail(), Serializable {
    var isImgVertical: Boolean = false
    var mediaType: Int = 0
    var imageUrl: String? = null
    var it: String? = null

    /**
     * Only the value 1 marks the image as vertical.
     */
    fun setImgVertical(imgVertical: Int) {
        this.isImgVertical = 1 == imgVertical
    }

    abstract val pie: String?

    abstract fun getFoto(): Foto

    companion object {
        const val TIPO_FOTO: Int = 8
        const val TIPO_VIDEO: Int = 2

        /**
         * TIPO_FOTO yields a Foto; every other value, TIPO_VIDEO included, yields a VideoLight.
         */
        @JvmStatic
		fun create(mediaType: Int): MediaElement {
            return if (mediaType == TIPO_FOTO) Foto() else VideoLight()
        }
    }
}
