package com.tallevel.grdroid.interfaces

import android.graphics.Bitmap
import android.view.View

/**
 * Three overloads of onImageLoaded, so implementers must provide all of them.
 */
interface OnImageLoadedListener {
    /**
     * Para obtener ancho/alto.
     * @param view
     */
    fun onImageLoaded(view: View?)

    /**
     * Para cargar la imagen desde otro hilo.
     * @param pos
     * @param bit
     * @param url
     */
    fun onImageLoaded(pos: Int, bit: Bitmap?, url: String?)

    /**
     * Obtener la altura y ancho de [Bitmap].
     * @param view
     * @param height
     * @param width
     */
    fun onImageLoaded(view: View?, height: Int, width: Int)
}
