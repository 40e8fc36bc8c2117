/*
 * Downloads an image on the IO dispatcher, writes it as a JPEG into the caller's byte stream, then
 * notifies the listener on the main dispatcher. After notifying, it clears both the listener and
 * the container, so a second call to start notifies nobody.
 */
package com.tallevel.grdroid.conexion

import android.graphics.Bitmap
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.ImageDownloader
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Deprecated(message = "Use net package classes. This class can have reduced performance.")
class DownloadImage(
    internal var container: ByteArrayOutputStream?,
    private val url: String?,
    internal var listener: DownloadListener?
) {
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {

            Log.d(TAG, "DownloadImage url: $url")
            val listenerName = if (listener != null) listener!!.javaClass.toString() else "Unknown"

            val result = ImageDownloader().sync(url)
            // If the result map has no bitmap, nothing is written to the container, but the
            // listener is still notified.
            val bitmap = result["bitmap"] as Bitmap?
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, container)

            // The callback is moved to the main dispatcher, so it runs after the container has
            // been written.
            CoroutineScope(Dispatchers.Main).launch {
                listener?.also {
                    it.onImagesReady()
                    listener = null
                }
                container = null
            }
        }
    }

    companion object {
        private const val TAG = "DownloadImage"
    }
}
