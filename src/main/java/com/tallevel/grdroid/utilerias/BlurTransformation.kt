/*
 * Picasso transformation that blurs an image cheaply: it shrinks the image to a tenth of its size
 * and runs RenderScript's intrinsic blur over the small copy in place. The first call uses the
 * Context it was given, and later calls fall back to the application context.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.graphics.Bitmap
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation

class BlurTransformation(context: Context?) : Transformation {
    private var ctx: Context? = context
    private val appCtx: Context? = context?.applicationContext

    override fun transform(source: Bitmap): Bitmap {
        // Scaling first keeps the blur fast: a 400 by 300 source becomes 40 by 30 before the
        // radius-2 blur.
        val bitmapToBlur = Bitmap.createScaledBitmap(
            source,
            Math.round(source.width * BITMAP_SCALE),
            Math.round(source.height * BITMAP_SCALE), false
        )
        //crear el renderscript
        val renderScript = RenderScript.create(ctx ?: appCtx)
        // Crear un script blur
        val blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        // Crear la assignacion desde el bitmap
        val allIn = Allocation.createFromBitmap(renderScript, bitmapToBlur)
        blurScript.setRadius(BLUR_RADIUS)
        blurScript.setInput(allIn)
        // Input and output are the same allocation, so the result is copied back into
        // bitmapToBlur.
        blurScript.forEach(allIn)
        allIn.copyTo(bitmapToBlur)
        // Picasso expects the source to be recycled when a different bitmap is returned, so
        // callers must not use source afterwards.
        source.recycle()
        renderScript.destroy()
        // The context is cleared after one use, so later transform calls pass the application
        // context to RenderScript.create.
        ctx = null
        return bitmapToBlur
    }

    /**
     * The key is constant, so every instance yields the same cache key.
     */
    override fun key(): String = TAG

    companion object {
        const val TAG = "BlurTransformation"
        private const val BITMAP_SCALE = 0.1f
        private const val BLUR_RADIUS = 2f
    }
}
