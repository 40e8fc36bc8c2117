package com.tallevel.grdroid.imagenes

import android.content.Context
import android.graphics.Bitmap
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

object ImageUtilities {

    private const val PARAM_IMG = "?img="
    private var urlTransformer: String? = null

    fun generateImageTransformerURL(context: Context?, imgURL: String?,
                                    alto: Int, ancho: Int): String?{
        // The transformer URL is read once and cached for later calls. The context is used only on
        // that first read, and a null context throws there. If the preference gives null, it is
        // read again on the next call.
        if(urlTransformer == null)
            urlTransformer = GRPreferences.getTransformerUrl(context!!)

        // With no transformer configured, the original imgURL comes back unchanged and no size
        // parameters are added.
        return if (!Utilities.isNullorEmpty(urlTransformer)) {
            val itUrl = urlTransformer + PARAM_IMG + imgURL
            sizeConcat(itUrl, alto, ancho)
        } else
            imgURL
    }

    /**
     * Zero means no limit for that side. For example, "T?img=a.jpg" with alto 200 and ancho 0
     * becomes "T?img=a.jpg&maxheight=200". imgURL is appended as given, without encoding.
     */
    private fun sizeConcat(imgURL: String, alto: Int, ancho: Int): String{
        var itUrl = imgURL
        if(alto != 0)
            itUrl = "$itUrl&maxheight=$alto"
        if(ancho != 0)
            itUrl = "$itUrl&maxwidth=$ancho"

        return itUrl;
    }

    fun resizeImage(img: Bitmap, maxWidth: Int, maxHeight: Int, toDpi: Boolean, ctx: Context): Bitmap{

        var maxWidth = maxWidth
        var maxHeight = maxHeight
        if(toDpi) {
            maxWidth = pixelTodpi(ctx, maxWidth.toFloat())
            maxHeight = pixelTodpi(ctx, maxHeight.toFloat())
        }

        var finalWidth = img.width.toDouble()
        var finalHeight = img.height.toDouble()

        // After this block the width is maxWidth and the height keeps the original aspect
        // ratio.
        if(finalWidth != maxWidth.toDouble()){
            val ratio = maxWidth.toDouble() / finalWidth
            finalHeight = finalHeight * ratio
            finalWidth = maxWidth.toDouble()
        }

        // If the height is over maxHeight, both sides are scaled down so the height is maxHeight.
        // The bitmap therefore fits within maxWidth x maxHeight; for example, 400x300 with limits
        // 200x200 gives 200x150.
        if(finalHeight > maxHeight.toDouble()){
            val ratio = maxHeight.toDouble() / finalHeight
            finalWidth = finalWidth * ratio
            finalHeight = maxHeight.toDouble()
        }

        return Bitmap.createScaledBitmap(img, finalWidth.toInt(), finalHeight.toInt(), false)
    }

    /**
     * Multiplies by screen density and rounds half up. For example, density 2.0 and 100 gives
     * 200.5, which truncates to 200.
     */
    private fun pixelTodpi(ctx: Context, dp: Float): Int{
        val r = ctx.resources
        val px = r.displayMetrics.density * dp + 0.5f

        return px.toInt()
    }
}
