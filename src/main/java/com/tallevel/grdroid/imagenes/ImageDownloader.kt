/*
 * Fills thumbnail byte arrays in the background, taking each image from a file cache named by the
 * MD5 of its URL or else downloading it over HTTP. It then refreshes a list adapter, a
 * RecyclerView adapter or a listener on the main thread. start launches one IO coroutine that
 * walks the thumbnails in order, marks failures with isDim, queues newly downloaded images and
 * writes them to disk after the loop. Progress notifications fire every interval items, and a
 * final one follows once done is set. stopExecution only raises a flag that the loop and the
 * posted callbacks check.
 */
package com.tallevel.grdroid.imagenes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.BaseAdapter
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Stopable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request

class ImageDownloader : Stopable {

    /**
     * buffer and baos are reused across getImgBytes calls; start reads images one at a time in one
     * coroutine, so these calls never overlap.
     */
    private val buffer = ByteArray(1024)
    private var stop = false
    private val baos = ByteArrayOutputStream()
    /**
     * Holds the images downloaded in this run, which are written to disk after the loop; the list
     * is cleared at the start of each run.
     */
    internal var toSave: MutableList<Thumbnail> = ArrayList()
    internal var rootPath: String = ""

    private var ctx: Context? = null
    private var thumbnails: Array<out Thumbnail?>? = null
    private var adapter: BaseAdapter? = null
    private var recyclerAdapter: RecyclerView.Adapter<*>? = null
    private var listener: DownloadListener? = null

    private var done = false
    private var last = 0L
    /**
     * Number of items between progress notifications. A value of 0 disables them until the final
     * one, and the RecyclerView constructor sets it to 4.
     */
    private var interval = 0
    private var useRecycler = false

    constructor(context: Context?, thumb: Thumbnail?, adapter: BaseAdapter?) {
        this.ctx = context
        this.thumbnails = if(thumb != null) arrayOf(thumb) else null
        this.adapter = adapter
    }

    constructor(context: Context?, thumb: Thumbnail?, listener: DownloadListener?) {
        this.ctx = context
        this.thumbnails = if(thumb != null) arrayOf(thumb) else null
        this.listener = listener
    }

    constructor(context: Context?, thumbs: Array<out Thumbnail?>?, adapter: BaseAdapter?) {
        this.ctx = context
        this.thumbnails = thumbs
        this.adapter = adapter
    }

    constructor(context: Context?, thumbs: Array<out Thumbnail?>?, recyclerAdapter: RecyclerView.Adapter<*>?) {
        this.ctx = context
        this.thumbnails = thumbs
        this.recyclerAdapter = recyclerAdapter
        this.interval = 4
        this.useRecycler = true
    }

    constructor(context: Context?, thumbs: Array<out Thumbnail?>?, listener: DownloadListener?) {
        this.ctx = context
        this.thumbnails = thumbs
        this.listener = listener
    }

    fun setNotifyInterval(interval: Int) {
        this.interval = interval
    }

    /**
     * Drains the stream into baos; the first pass writes zero bytes before the first read. It
     * returns null for a null stream, an empty stream or a read error, and in every case resets
     * baos and closes the stream so the next image starts empty.
     */
    private fun getImgBytes(`is`: InputStream?): ByteArray? {
        var bytes: ByteArray? = null
        if (`is` != null) {
            try {
                var size = 0
                do {
                    baos.write(buffer, 0, size)
                    size = `is`.read(buffer)
                } while (size > 0)
                if (baos.size() > 0) {
                    bytes = baos.toByteArray()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Ex getting bytes  | " + e.message)
            } finally {
                try {
                    baos.reset()
                    baos.close()
                    `is`.close()
                } catch (e: IOException) {
                    Log.w(TAG, "getImgBytes:: Ex closing buffer " + e.message)
                }
            }
        }
        return bytes
    }

    /**
     * Posts to the main looper because adapters are updated on the UI thread. With interval 4 and
     * position 8 it refreshes items 4 to 7; below the interval, for example at position 0, it
     * refreshes only that item.
     */
    private fun notifyRecycler(position: Int) {
        val h = Handler(Looper.getMainLooper())
        h.post {
            if (!stop) {
                recyclerAdapter?.also {
                    if( position >= interval)
                        it.notifyItemRangeChanged( position - interval, interval )
                    else it.notifyItemChanged( position )
                }
            }
        }
    }

    /**
     * Allows at most one post per 3000 ms, except for the final call after done is set, which
     * posts unless stopped. The adapter is tried first; if it is null, the RecyclerView adapter is
     * used when useRecycler is set, and otherwise the listener.
     */
    private fun notifyDownload() {
        if (!stop && ((System.currentTimeMillis() - last) > 3000 || done)) {
            last = System.currentTimeMillis()
            val h = Handler(Looper.getMainLooper())
            h.post {
                adapter?.notifyDataSetChanged() ?:
                        if( useRecycler ){
                            recyclerAdapter?.notifyDataSetChanged()
                        }
                        else listener?.onImagesReady()

                // After the final notification, drops the adapter and listener references so they
                // are not held past completion.
                if (done) {
                    adapter = null
                    listener = null
                    recyclerAdapter = null
                }
            }
        }
    }

    /**
     * Names each file with the MD5 of its URL, the same name start looks up on a later run.
     */
    internal fun saveToDisk(thumbs: List<Thumbnail>, path: String) {
        for (t in thumbs) {
            AppStorage.writeFileToDisk(t.thumbnailBytes, path,
                Utilities.md5(t.thumbnailUrl!!))
        }
    }

    fun start() {
        Log.d(TAG, "Se usa ImageDownloader bien...")
        thumbnails?.let { images ->
            CoroutineScope(Dispatchers.IO).launch {
                toSave.clear()
                rootPath = AppStorage.getExternalStoragePath(ctx)
                for (i in images.indices) {
                    // stop is checked once per item, so a download already in progress finishes
                    // first.
                    if( stop ) break


                    // Null entries in the array are skipped.
                    val thumb = images[i] ?: continue
                    if(!Utilities.isNullorEmpty(thumb.thumbnailUrl)) {
                        thumb.thumbnailBytes = getImgBytes(
                            AppStorage.getFile(rootPath + Utilities.md5(thumb.thumbnailUrl!!)))
                        // A null result means there is no cached file, or it was empty or
                        // unreadable, so the image is fetched.
                        if (thumb.thumbnailBytes == null) {
                            val url = thumb.thumbnailUrl!!
                            // A network failure becomes a null response and marks the thumbnail
                            // dimmed instead of ending the loop.
                            val response = try {
                                val request = Request.Builder()
                                    .url(url)
                                    .build()
                                HttpClient().client.newCall(request).execute()
                            } catch (e: Exception) {
                                Log.w(TAG, "Ex downloading image | " + e.message)
                                null
                            }

                            if (response != null && response.body != null) {
                                try {
                                    thumb.thumbnailBytes = getImgBytes(
                                        (response.body?.byteStream()))
                                } catch (e: IOException) {
                                    Log.w(TAG, "IOE getting inputstream " + e.message)
                                } finally {
                                    // Closing in finally releases the response even when reading
                                    // the body fails.
                                    response.close()
                                }

                                if (thumb.thumbnailBytes != null) {
                                    thumb.isDim = false
                                    toSave.add(thumb)
                                } else {
                                    thumb.isDim = true
                                }
                            } else {
                                thumb.isDim = true
                            }
                        }

                        //Evaluar si se puede actualizar la lista o no
                        if (interval > 0 && (i % interval == 0)) {
                            // Reached at i equal to 0, interval, 2*interval and so on; with
                            // interval 4 that is items 0, 4 and 8.
                            if (useRecycler) {
                                notifyRecycler(i)
                            }
                            else {
                                notifyDownload()
                            }
                        }
                    }
                    else thumb.isDim = true
                }

                // Saving runs in a second coroutine so the final notification is not delayed by
                // disk writes.
                if (toSave.isNotEmpty()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        saveToDisk(toSave, rootPath)
                    }
                }

                done = true
                notifyDownload()

                //liberar recursos
                thumbnails = null
                // Clearing thumbnails and ctx once finished makes a repeat start call do nothing.
                ctx = null
            }
        }
    }

    override fun stopExecution() {
        stop = true
    }

    companion object {
        private const val TAG = "ImageDownloader"
        private const val WILDCARD_IMAGE = "image"
        private const val CON_TIMEOUT = 5000
        private const val READ_TIMEOUT = 5000
        private const val ONE_SECOND = 1000
    }
}
