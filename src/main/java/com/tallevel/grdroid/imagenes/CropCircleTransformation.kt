/*
 * Implements Picasso's Transformation contract. transform builds a new circular bitmap and
 * recycles the source, and key gives Picasso the cache key of the result.
 */
package com.tallevel.grdroid.imagenes

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

/**
 * Picasso transformation that crops the image to a circle: the centred square of the shorter side
 * is kept and everything outside its inscribed circle becomes transparent. A 300x200 image gives a
 * 200x200 round image.
 */
class CropCircleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        // For 300x200, size is 200, x is 50 and y is 0, so 50 pixels are cut from each side.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        // ARGB_8888 keeps an alpha channel, so the area outside the circle stays transparent.
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The CLAMP edges never show, since the circle lies inside the translated source square.
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Moves the source so its centred square lines up with the output.
        shader.setLocalMatrix(Matrix().apply { setTranslate(-x.toFloat(), -y.toFloat()) })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader

        val radius = size / 2f
        Canvas(output).drawCircle(radius, radius, radius, paint)

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle()
        return output
    }

    /**
     * Every instance shares one key, which is enough because the transformation has no settings.
     */
    override fun key(): String = KEY

    companion object {
        private const val KEY = "CropCircleTransformation()"
    }
}
