package com.tallevel.grdroid.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageDownloader: Downloader<ImageDownloader>() {
    companion object {
        const val KEY_BITMAP = "bitmap"
        const val KEY_ARR_POSITION = "arrPosition"

        private const val NONE = -1
    }

    private var mArrUrls: Array<String?>? = null
    private var mArrPosition = NONE
    private var mNotificationCount = 0

    /**
     * Synchronous download
     * @param arrUrls url address of image to download
     */
    fun sync(arrUrls: Array<String?>) {
        mArrUrls  = arrUrls

        //Syncs each url separately
        mArrPosition = 0
        // URLs are fetched one after another on the same thread; mArrPosition marks which URL the
        // current result belongs to.
        while (mArrPosition < arrUrls.size) {
            super.sync(arrUrls[mArrPosition])
            mArrPosition++
        }
    }

    /**
     * Asynchronous syncs
     * This method performs for-loop for each of the url
     * differing from asynchronous notification scheme compared to Downloader's
     * @param arrUrls
     */
    fun async(arrUrls: Array<String?>, downloadListener: DownloadListener) {
        mDownloadListener = downloadListener

        CoroutineScope(Dispatchers.IO).launch {
            sync(arrUrls)
        }
    }

    /**
     * @param inputStream InputStream from download's connection
     * @return The image as a Bitmap
     */
    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any?>?): Boolean {
        // A null stream or undecodable data gives a null bitmap, which reports failure and puts
        // nothing in the map.
        val bitmap: Bitmap? = BitmapFactory.decodeStream(BufferedInputStream(inputStream))

        if (bitmap != null) {
            downloadData?.set(KEY_BITMAP, bitmap)

            // Position is only added during array downloads; a single-url download leaves it at
            // NONE.
            if (mArrPosition >= 0) {
                downloadData?.set(KEY_ARR_POSITION, mArrPosition)
            }
        }

        return bitmap != null
    }

    override fun notifyResult(downloadData: MutableMap<String, Any?>) {
        if (mArrUrls != null) {
            CoroutineScope(Dispatchers.Main).launch {
                if (mDownloadListener != null) {
                    // The listener is called once per URL, unlike the base class, which drops it
                    // after the first call.
                    mDownloadListener!!.onDownloadReady(success, downloadData)
                    downloadData.clear()

                    //cleans listener reference after all has been called
                    mNotificationCount++
                    if (mNotificationCount >= mArrUrls!!.size) {
                        mDownloadListener = null
                    }
                }
            }
        } else {
            // Without an URL array, the single-call behaviour of Downloader applies.
            super.notifyResult(downloadData)
        }
    }
}
