/*
 * Receives callbacks when bitmap processing starts and ends; the result may be null.
 */
package com.tallevel.sociales.utils.imagescanner

import android.graphics.Bitmap

interface ImageProcessorListener {
    fun onProcessStart()
    fun onProcessEnd(result: Bitmap?)
}
