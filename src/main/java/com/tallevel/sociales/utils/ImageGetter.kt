/*
 * Supplies images for Html rendering: a source containing the separator key gets the separator
 * bitmap centred on a transparent strip of the configured width, and any other source gets no
 * image. The width is fixed at construction.
 */
package com.tallevel.sociales.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html

import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.sociales.R

class ImageGetter(private val context: Context, width: Int) : Html.ImageGetter {
    private val width: Int

    init {
        // A width below 1, such as 0 or -1, falls back to the screen width.
        this.width = if (width < 1) Screen.getWidth(context) else width
    }

    override fun getDrawable(s: String): Drawable? {
        var bitmapDrawable: BitmapDrawable? = null
        if (s.contains(KEY_SEPARADOR)) {
            val resources = context.resources
            val bitmap =
                BitmapFactory.decodeResource(context.resources, R.drawable.separador_opinion)
            val bmp = expandBitmapHorizontally(bitmap)
            bitmapDrawable = BitmapDrawable(resources, bmp)
            bitmapDrawable.setBounds(
                0,
                0,
                bitmapDrawable.intrinsicWidth,
                bitmapDrawable.intrinsicHeight
            )
        }

        // Any source without the separator key leaves the drawable null, and null is then
        // returned.
        return bitmapDrawable
    }

    /**
     * Draws bmp onto a new transparent ARGB bitmap of the fixed width, offset by half the spare
     * width. For example, width 1080 and a 200-wide bmp give a margin of 440. A bmp wider than the
     * strip gets a negative margin, so both sides are cropped.
     */
    private fun expandBitmapHorizontally(bmp: Bitmap): Bitmap {
        val bitmap = Bitmap.createBitmap(width, bmp.height, Bitmap.Config.ARGB_8888)
        val canvasWidth = width.toFloat()
        val diff = canvasWidth - bmp.width
        val margin = diff / 2F
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(bmp, margin, 0f, null)
        return bitmap
    }

    companion object {
        private val KEY_SEPARADOR = "separadorEditorial"
    }
}
