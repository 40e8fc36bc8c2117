package com.tallevel.sociales.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that shrinks an image and blurs it with RenderScript. The context is
 * cleared after the first transform, so each instance is meant to be used once.
 */
class BlurTransformation(private var ctx: Context?) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // Blurring at one tenth size is cheaper and widens the effective blur once the result is
        // scaled back up. For example, a 1000x600 source becomes 100x60.
        val scaledImage = Bitmap.createScaledBitmap(
                source, Math.round(source.width * BITMAP_SCALE),
                Math.round(source.height * BITMAP_SCALE), false)

        //Create renderscript
        val renderscript = RenderScript.create(ctx)

        //Create script
        val script = ScriptIntrinsicBlur.create(renderscript, Element.U8_4(renderscript))

        //Create allocation from Bitmap
        val tmpIn = Allocation.createFromBitmap(renderscript, scaledImage)

        //Set blur radius
        script.setRadius(BLUR_RADIUS)

        //Set input for script
        script.setInput(tmpIn)

        //Call script for output allocation
        script.forEach(tmpIn)

        // Copy script result into bitmap
        tmpIn.copyTo(scaledImage)

        //Recycle original source image
        source.recycle()

        //Destroy objects
        renderscript.destroy()
        // Dropping the context avoids holding an Activity past the load. A second transform call
        // would pass null to RenderScript.create.
        ctx = null

        // Picasso requires the returned bitmap to differ from the source once the source has been
        // recycled, and the scaled copy meets that.
        return scaledImage
    }

    /**
     * The key makes blurred results cache separately from unblurred ones. It is constant because
     * the scale and radius never change.
     */
    override fun key(): String {
        return "BlurTransformation"
    }

    companion object {
        const val TAG = "BlurTransformation"
        private const val BITMAP_SCALE = 0.1f
        private const val BLUR_RADIUS = 2.0f
    }
}
