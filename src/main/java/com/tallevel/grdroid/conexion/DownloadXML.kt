/*
 * Fetches XML from a URL, optionally feeds it to a SAX ContentHandler, and reports success to the
 * listener on the main dispatcher. The user agent, Content-Type header, body built from
 * ContentValues and encoding are each applied only when given. Once the listener has been called,
 * the handler, listener and encoding references are dropped.
 */
package com.tallevel.grdroid.conexion

import android.content.ContentValues
import android.util.Xml
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.net.XmlDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.xml.sax.ContentHandler

@Deprecated(message = "Use net package classes")
class DownloadXML(
    private val urlXml: String?,
    internal var encoding: Xml.Encoding?,
    internal var handler: ContentHandler?,
    private val nameValues: ContentValues?,
    private val customUserAgent: String?,
    private val contentType: String?,
    internal var listener: DownloadListener?
) {
    /**
     * Starts false and only holds the final outcome once the IO work has finished.
     */
    internal var success = false

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {

            val downloader = XmlDownloader().also { req ->
                customUserAgent?.also{ req.userAgent(it) }
                contentType?.also{ req.addHeader("Content-Type", it) }
                nameValues?.also{ req.body(Net.buildParams(it)) }
                encoding?.also{ req.encoding(it) }
            }

            // Set after the request, so success is true only when XML comes back and, if a handler
            // is given, parsing completes.
            val xml = downloader.sync(urlXml)["xmlResponse"] as String?
            success = !xml.isNullOrEmpty()

            // With no handler, success only reflects whether a non-empty response arrived.
            handler?.also {
                xml?.also {
                    // Parse exceptions are caught here so the listener is still notified.
                    try {
                        Xml.parse(it, handler)
                    } catch (e: Exception) {
                        success = false
                    }
                }
            }

            // After this runs the listener is null, so calling start again reports to nobody.
            CoroutineScope(Dispatchers.Main).launch {
                listener?.onXMLReady(success)
                handler = null
                listener = null
                encoding = null
            }
        }
    }

    companion object {
        private const val TAG = "DownloadXML"
    }
}
