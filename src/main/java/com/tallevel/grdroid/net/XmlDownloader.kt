/*
 * Downloads XML as text and feeds it through a SAX ContentHandler set with parser(). handleResult
 * stores the raw string in downloadData under KEY_XML_RESPONSE and hands downloadData to the
 * handler through attachDownloadData. It then parses with android.util.Xml, and only a
 * SAXException yields false; with no handler set the call returns true. XmlContentHandler leaves
 * most callbacks empty and collects text in sb, so subclasses supply the element callbacks and
 * attachDownloadData.
 */
package com.tallevel.grdroid.net

import android.util.Xml
import android.util.Xml.Encoding

import java.io.IOException
import java.io.InputStream

import org.xml.sax.ContentHandler
import org.xml.sax.Locator
import org.xml.sax.SAXException

class XmlDownloader : Downloader<XmlDownloader>() {

    private var mEncoding = Encoding.UTF_8
    private var mContentHandler: XmlContentHandler? = null


    fun encoding(encoding: Encoding): XmlDownloader {
        this.mEncoding = encoding
        return this
    }

    fun parser(contentHandler: XmlContentHandler?): XmlDownloader {
        this.mContentHandler = contentHandler
        return this
    }

    @Throws(IOException::class, SAXException::class)
    override fun handleResult(inputStream: InputStream?, downloadData: HashMap<String, Any?>?) : Boolean {
        val strXml = inputStreamToString(inputStream)

        // The raw text is stored before parsing, so it stays in downloadData even when parsing
        // fails.
        downloadData?.put(KEY_XML_RESPONSE, strXml)

        try {
            mContentHandler?.run {
                // attachDownloadData runs before Xml.parse, so the handler can write its results
                // into the map during the callbacks.
                attachDownloadData(downloadData)
                Xml.parse(strXml, this)
            }
            return true
        } catch (e: SAXException) {
            return false
        }
    }

    abstract class XmlContentHandler : ContentHandler {
        @JvmField
        protected var sb = StringBuilder()

        override fun setDocumentLocator(locator: Locator) {

        }

        @Throws(SAXException::class)
        override fun startDocument() {

        }

        @Throws(SAXException::class)
        override fun endDocument() {

        }

        @Throws(SAXException::class)
        override fun startPrefixMapping(prefix: String, uri: String) {

        }

        @Throws(SAXException::class)
        override fun endPrefixMapping(prefix: String) {

        }

        @Throws(SAXException::class)
        override fun characters(ch: CharArray, start: Int, length: Int) {
            // One text node can arrive in several chunks, so each chunk is appended. sb is never
            // cleared here, so text from successive elements accumulates unless a subclass resets
            // it.
            sb.append(ch, start, length)
        }

        @Throws(SAXException::class)
        override fun ignorableWhitespace(ch: CharArray, start: Int, length: Int) {

        }

        @Throws(SAXException::class)
        override fun processingInstruction(target: String, data: String) {

        }

        @Throws(SAXException::class)
        override fun skippedEntity(name: String) {

        }

        abstract fun attachDownloadData(downloadData: MutableMap<String, Any?>?)

    }

    companion object {
        const val KEY_XML_RESPONSE = "xmlResponse"
    }
}
