package com.tallevel.grshare

import android.util.Log
import android.util.Xml

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.xml.sax.ContentHandler

/**
 * Class to download some XML and parse it.
 *
 * @urlXml URL of the XML to download
 * @encoding Enconding of the XML
 * @handler Parser of the XML
 * @tempPath Path where the xml is going to be saved
 */
class DownloadXML(
        val urlXml : String?,
        val encoding : Xml.Encoding?,
        val handler: ContentHandler?,
        val tempPath : String?,
        val listener : DownloadListener?) {

    private val TAG = "DownloadXML"
    private var retry = false
    var success = false

    /**
     * Verify if the file exist in the temp folder, if not the file is downloaded.
     * The xml is always for the current version of the library, if the lib is updated the xml is replaced
     * automatically.
     */
    private fun getInputStream(url : String): InputStream? {
        // The cache name carries the library version, so a new version downloads again rather than
        // reading an old file.
        val file = File(tempPath, "share${Share.getVersion()}")
        var stmOut : InputStream? = null
        var inputStream : InputStream? = null
        var outputStream : FileOutputStream? = null
        var connection : HttpURLConnection? = null

        if (!file.exists()) {
            try {
                connection = Util.getConnection(url, null, null, null)
                connection.connect()
                val buffer = ByteArray(1024)
                var bufferLength = 0

                // The stream is unzipped only when the URL contains ".gz".
                stmOut = if(url.contains(".gz")) GZIPInputStream(connection.inputStream) else connection.inputStream
                outputStream = FileOutputStream(file)
                // The first pass writes zero bytes. The loop ends when read returns -1.
                while (bufferLength >= 0) {
                    outputStream.write(buffer, 0, bufferLength)
                    bufferLength = stmOut.read(buffer)
                }
                outputStream.flush()
                outputStream.close()
                stmOut.close()
            } catch (ex : Exception) {
                Log.e(TAG, "getInputStream ${ex.message}")
            }
            finally {
                Util.disconnect(connection)
            }
        }
        if(file.exists())
            inputStream = FileInputStream(file)
        return inputStream
    }

    /**
     * Start to download the xml
     */
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            var retrying = false
            try {
                // Parsing runs on the IO dispatcher. A null stream or parse failure falls into the
                // catch.
                Xml.parse(getInputStream(urlXml!!), encoding, handler)
                success = true
            } catch (e : Exception) {
                Log.e(TAG,"Ex downloading XML ${e.message}")
                // The retry happens only once per instance, so a second failure reports false to
                // the listener.
                if (!retry) {
                    //If the first attempt fails, delete the cached file and try once more
                    File(tempPath, "share${Share.getVersion()}").delete()
                    retry = true
                    retrying = true
                    start()
                }
            }
            finally {
                // A retrying attempt skips the callback, so the listener is called exactly once,
                // from the final attempt, on the main thread.
                if(!retrying)
                    withContext(Dispatchers.Main) {
                        listener?.onXMLReady(success)
                    }
            }
        }
    }

    interface DownloadListener {
        fun onXMLReady(success: Boolean)
    }
}
