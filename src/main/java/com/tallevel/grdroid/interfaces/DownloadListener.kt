/*
 * Callbacks that report whether the XML loaded and when the images are ready.
 */
package com.tallevel.grdroid.interfaces

interface DownloadListener {
    fun onXMLReady(success: Boolean)
    fun onImagesReady()
}
