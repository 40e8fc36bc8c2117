/*
 * Transforms an input bitmap into a result bitmap, identified by a string id.
 */
package com.tallevel.sociales.utils.imagescanner

import android.graphics.Bitmap

interface ImageProcessingCommand {
    fun process(input: Bitmap ):Bitmap
    fun getId(): String
}
