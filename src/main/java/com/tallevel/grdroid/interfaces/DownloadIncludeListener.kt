/*
 * Callbacks that report a finished XML download and each downloaded image with its id.
 */
package com.tallevel.grdroid.interfaces

import android.graphics.drawable.Drawable

interface DownloadIncludeListener {
    fun onXMLSuccess()
    fun onImageSuccess(img: Drawable?, imgBytes: ByteArray?, id: Int)
}
