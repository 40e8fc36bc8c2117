/*
 * Downloads a remote file to a local path on a background IO coroutine and reports the outcome
 * once, on the main thread, to the listener. start asks for gzip encoding, unwraps the body when
 * the server answers with gzip, reads the whole response into memory and writes it to filePath.
 * The listener receives true only when the URL is a network URL and every step succeeds;
 * afterwards it is cleared.
 */
package com.tallevel.sociales.utils

import android.webkit.URLUtil
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadAudio(
    private val audioUrl: String,
    private val filePath: String,
    private var dListener: DownloadListener?
) {


    fun start(){
        CoroutineScope(Dispatchers.IO).launch {
            var connection: URLConnection? = null
            val success   = try{
                // A URL that is not a network URL reports false without touching the disk.
                if (URLUtil.isNetworkUrl(audioUrl)){
                    val xmlFile = File(filePath)
                    xmlFile.parentFile.mkdirs()
                    xmlFile.createNewFile()
                    xmlFile.deleteOnExit()

                    val out = FileOutputStream(xmlFile)
                    connection = Net.getConnection(audioUrl,null,Net.buildContentValues("Accept-Encoding","gzip"))
                    val httpConnection = connection!! as HttpURLConnection
                    // Decompression follows the response header, since the server may ignore the
                    // Accept-Encoding request.
                    val stream = if ("gzip".equals(httpConnection.getContentEncoding(), ignoreCase = true)) {
                        GZIPInputStream(httpConnection.getInputStream())
                    } else {
                        httpConnection.inputStream
                    }
                    // The whole body is buffered in memory before writing, so memory use grows
                    // with the file size.
                    val buffer = Net.getStreamAsBytes(stream)
                    out.write(buffer, 0, buffer.size)
                    out.flush()
                    out.close()
                    true
                }
                else{
                    false
                }
            } catch (e:Exception){
                // Any exception, including a failed cast or null at the line declaring
                // httpConnection, is logged and turns into false.
                Log.e("DownloadAudio","Error downloading audio " + e.javaClass + " | " + e.message)
                false
            } finally {
                // Runs on success and failure; connection is still null here if the failure came
                // before it was assigned.
                Net.disconnect(connection)
            }
            withContext(Dispatchers.Main){
                dListener?.onXMLReady(success)
                // Clearing the listener means a second call to start reports to no one.
                dListener = null
            }
        }
    }

}
