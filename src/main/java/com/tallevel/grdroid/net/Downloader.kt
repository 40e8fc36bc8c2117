/*
 * Runs one HTTP download per call and hands the response stream to a subclass parser. Setters such
 * as addHeader and readTimeout store settings and return the object cast to T, so calls can be
 * chained. sync builds an OkHttp GET or POST request. It runs the request on a copy of the shared
 * client that uses the per-object timeouts, and unwraps gzip or zip bodies based on the url. It
 * then passes the stream, or null on failure, to handleResult. Finally notifyResult posts the
 * result map to the listener on the main thread. async runs sync on the IO dispatcher. Settings,
 * tag, success flag and listener stay on the object between calls.
 */
package com.tallevel.grdroid.net

import androidx.core.util.Pair
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * The fluent setters return `this as T`, which only holds when T is the subclass itself.
 */
@Suppress("UNCHECKED_CAST")
abstract class Downloader<T> {

    /**
     * Called when the download is done
     */
    fun interface DownloadListener {
        /**
         * @param success True when the download and task was successful,
         * @param downloadData Data downloaded
         */
        fun onDownloadReady(success: Boolean, downloadData: Map<String, Any?>?)
    }

    companion object {
        const val KEY_TAG = "tag"
        const val KEY_ERROR = "error"
        const val CONTENT_TYPE_APP_JSON = "application/json"

        //Request headers
        const val H_CONTENT_TYPE = "Content-Type"
        const val H_USER_AGENT = "User-Agent"
        const val H_ACCEPT_ENCODING = "Accept-Encoding"
        const val H_CONTENT_LENGTH = "Content-Length"

        //Custom
        private const val EMPTY = ""

        private const val REQUEST_METHOD_GET = "GET"
        private const val REQUEST_METHOD_POST = "POST"

        /**
         * Used for both the connect timeout and the read timeout, in milliseconds, so each
         * defaults to 10 seconds.
         */
        private const val DEFAULT_TIMEOUT_MS = 10000

        private const val ZIP_EXTENSION = ".zip"
        private const val GZIP_EXTENSION = ".gz"

        private const val ENCODING_GZIP = "gzip"

        private const val TAG = "Downloader"
    }

    /**
     * Set only when sync gets a response. It is read later by notifyResult, so it can still hold
     * the value from an earlier call.
     */
    @JvmField
    var success: Boolean = false
    @JvmField
    var mDownloadListener: DownloadListener? = null
    private var mConnectTimeoutMs: Int = DEFAULT_TIMEOUT_MS
    private var mReadTimeoutMs: Int = DEFAULT_TIMEOUT_MS
    /**
     * Headers are only appended, never cleared. Adding the same key twice sends it twice.
     */
    private val mLstHeaders: MutableList<Pair<String, String>> = ArrayList()
    private var mStrBody: String? = null //Request body
    /**
     * Only used when a body is set and the request becomes a POST.
     */
    private var contentType = "application/x-www-form-urlencoded"
    private var mTag: Any? = null //optional


    /**
     * Request header Content-Type.
     * The default value is "application/x-www-form-urlencoded"
     * @param contentTypeString The MIME type of the resource or the data
     */
    fun contentType(contentTypeString: String) {
        this.contentType = contentTypeString
    }

    /**
     * Used by userAgent and available to callers for any other header.
     */
    fun addHeader(key: String, value: String): T {
        mLstHeaders.add(Pair(key, value))
        return this as T
    }

    fun userAgent(userAgent: String): T {
        return addHeader(H_USER_AGENT, userAgent)
    }

    fun connectTimeout(connectTimeoutMs: Int): T {
        mConnectTimeoutMs = connectTimeoutMs
        return this as T
    }

    fun readTimeout(readTimeoutMs: Int): T {
        mReadTimeoutMs = readTimeoutMs
        return this as T
    }

    /**
     * A null or empty body makes sync send a GET.
     */
    fun body(strBody: String?): T {
        mStrBody = strBody
        return this as T
    }

    @Throws(IOException::class, JSONException::class, SAXException::class)
    protected abstract fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any?>?): Boolean

    /**
     * @param url Where to download from
     * @return Map with the downloaded data
     *
     * Synchronous download
     */
    fun sync(url: String?): HashMap<String, Any?> {

        val downloadData: HashMap<String, Any?> = HashMap()

        if (!Utilities.isNullorEmpty(url)) {

            // mTag is set only by async and is never reset, so later downloads also report it.
            if (mTag != null) {
                downloadData[KEY_TAG] = mTag
            }

            try {

                var urlBuilder: Request.Builder? = null

                if (url != null) {
                    // A url that OkHttp cannot parse still calls handleResult with null. The
                    // finally block still notifies the listener, and success is not reassigned.
                    val okUrl = url.toHttpUrlOrNull()

                    if (okUrl != null) {
                        urlBuilder = Request.Builder().url(url)
                    } else {
                        Log.e(TAG, "$url is a malformed url, returning null as response input stream.")
                        handleResult(null, downloadData)
                        return downloadData
                    }
                }

                if (mLstHeaders.isNotEmpty()) {
                    for (pair in mLstHeaders) {
                        urlBuilder!!.addHeader(pair.first as String, pair.second as String)
                    }
                }

                if (!Utilities.isNullorEmpty(mStrBody)) {
                    // toMediaTypeOrNull gives null for an unparseable contentType, and the body is
                    // then sent without a type.
                    urlBuilder?.post(mStrBody!!.toRequestBody(contentType.toMediaTypeOrNull()))    //request by POST
                } else {
                    urlBuilder?.get()     //request by GET
                }

                val request: Request? = urlBuilder?.build()
                val response: Response? = request?.let {
                    // newBuilder keeps the shared interceptor and cache but applies this object's
                    // timeouts. execute blocks, so sync must run off the main thread.
                    HttpClient().client.newBuilder()
                        .connectTimeout(mConnectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                        .readTimeout(mReadTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(it).execute()
                }

                val inputStream: InputStream?

                inputStream = when {
                    // Example: ".../file.tar.gz" is gunzipped. GZIPInputStream reads the header at
                    // construction, so a non-gzip body throws an IOException here.
                    url!!.endsWith(GZIP_EXTENSION) -> GZIPInputStream(response?.body?.byteStream())
                    // Matches ".zip" anywhere in the url, including query strings. nextEntry
                    // positions the stream on the first entry only.
                    url.contains(ZIP_EXTENSION) -> ZipInputStream(response?.body?.byteStream()).apply { nextEntry }
                    else -> response?.body?.byteStream()
                }

                // Checks the response code
                if (response != null) {
                    // Codes below 400 get the stream. For example, 404, or a 504 from HttpClient's
                    // interceptor, gives handleResult null.
                    success = if (response.code < 400) {
                        handleResult(inputStream, downloadData)
                    } else {
                        handleResult(null, downloadData)
                    }
                } else {
                    handleResult(null, downloadData)
                }

                // Closing the wrapper also closes the underlying body stream.
                inputStream?.close()

            } catch (e: IOException) {
                // Exceptions are logged only. success keeps its prior value, and downloadData
                // keeps whatever handleResult already stored.
                Log.e(TAG, "IOException download(): ${e.message}")

            } catch (e: JSONException) {
                Log.e(TAG, "JSONException download(): ${e.message}")

            } catch (e: SAXException) {
                Log.e(TAG, "SAXException download(): ${e.message}")

            } finally {
                // Runs on every path past the url check, including the early return for a
                // malformed url.
                notifyResult(downloadData)
            }

        } else {
            Log.e(TAG, "Url null or empty, cannot perform download")
            // An empty url drops the listener without calling it.
            mDownloadListener = null
        }

        return downloadData
    }

    /**
     * Asynchronous download
     * calls notifyResult after result ends
     * @param url
     */
    fun async(url: String?, downloadListener: DownloadListener?) = async(url, downloadListener, null)

    /**
     * A null tag leaves any previous tag in place.
     */
    fun async(url: String?, downloadListener: DownloadListener?, tag: Any? = null) {

        if (tag != null) {
            mTag = tag
        }

        mDownloadListener = downloadListener

        // A new scope is made on each call and is not tied to any lifecycle. The map that sync
        // returns is discarded, and results arrive only through the listener.
        CoroutineScope(Dispatchers.IO).launch {
            sync(url)
        }
    }

    /**
     * Reads the whole stream into memory as UTF-8. A null stream gives an empty string.
     */
    protected fun inputStreamToString(inputStream: InputStream?): String {
        return inputStream?.readBytes()?.toString(Charsets.UTF_8) ?: ""
    }

    /**
     * Fire listener callback.
     * The default implementation calls listener's onDownloadReady and then removes
     * reference to it
     * @param downloadData
     */
    open fun notifyResult(downloadData: MutableMap<String, Any?>) {
        // success is read when this coroutine runs, not when notifyResult is called.
        CoroutineScope(Dispatchers.Main).launch {
            Log.i(TAG, "Notify: $mDownloadListener")
            mDownloadListener?.let {
                it.onDownloadReady(success, downloadData)
                mDownloadListener = null
                // The map is cleared right after the callback returns, so a listener must copy any
                // data it keeps.
                downloadData.clear()
            }
        }
    }
}
