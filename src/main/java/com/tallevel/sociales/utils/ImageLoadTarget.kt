/*
 * Receives a bitmap from Picasso and shows it in the given ImageView at once, applying centre-crop
 * first when requested. It then writes a JPEG copy to the file at path plus imgName on an
 * IO-dispatcher coroutine. The two strings are joined with no separator, so path must already end
 * with one.
 */
package com.tallevel.sociales.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.tallevel.grdroid.log.Log
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "Utils"

/**
 * ImageLoadTarget que nos permite guardar la imagen en caché
 * sin bloquear la UI
 */
class ImageLoadTarget internal constructor(
    private val fitCenterCrop: Boolean,
    private val iv: ImageView,
    private val path: String,
    private val imgName: String
) :
    Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        if (fitCenterCrop) {
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        iv.setImageBitmap(bitmap)
        // A fresh scope is built for each bitmap, so the write is tied to no view or screen
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val file = File("$path$imgName")
            try {
                val fos = FileOutputStream(file)
                val stream = ByteArrayOutputStream()
                // Quality is 60 on a 0–100 scale. The whole image is compressed into memory first
                // and then written to the file in one call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)
                val bitmapdata = stream.toByteArray()
                stream.close()
                fos.write(bitmapdata, 0, bitmapdata.size)
                fos.flush()
                fos.close()
            } catch (e: IOException) {
                // An IOException from opening or writing the file is only logged, and the bitmap
                // stays on screen.
                Log.e(TAG, "IOE loading image " + e.message)
            }
        }
    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {
        Log.e(TAG, "loadImage() onBitmapFailed " + e.message)
    }

    /**
     * No placeholder is set while the image loads.
     */
    override fun onPrepareLoad(placeHolderDrawable: Drawable) {}
}
