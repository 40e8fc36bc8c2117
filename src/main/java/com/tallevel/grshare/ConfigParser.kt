/*
 * A SAX handler that fills a map from content type names to lists of share entries. A content tag
 * starts a new list under its name. A share tag creates a ContentValues holding socialName and
 * appends it to the current list. Character data is collected between a start tag and its end tag,
 * then stored under that element's local name in the latest share entry.
 */
package com.tallevel.grshare

import android.content.ContentValues

import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.Locator

open class ConfigParser (
    container : MutableMap<String,MutableList<ContentValues>>?
) : ContentHandler {

    private var types : MutableMap<String,MutableList<ContentValues>> = container ?: HashMap()
    /**
     * Null until the first content tag, so share tags before it create entries that are not
     * stored.
     */
    private var typeContainer : MutableList<ContentValues>? = null
    private var container : ContentValues? = null
    private val sb = StringBuilder()

    companion object {
        val TAGS_SHARE = arrayOf("facebook", "twitter", "email", "whatsapp", "hangouts", "generic")
        val TAGS_CONTENT = arrayOf("articulo", "opinion", "foto", "video", "tv", "audio", "impresa", "busqueda", "web", "app", "denunciacom")
        const val KEY_NAME = "socialName"
    }

    override fun endDocument() {

    }

    override fun ignorableWhitespace(ch: CharArray?, start: Int, length: Int) {

    }

    override fun endPrefixMapping(prefix: String?) {

    }

    override fun startDocument() {

    }

    /**
     * Case-insensitive match; a null tag matches nothing and gives -1.
     */
    protected fun findTag(tagGroup: Array<String>, tag: String?) : Int {
        for(i in tagGroup.indices) {
            if(tag.equals(tagGroup[i], true))
                return i
        }
        return -1
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
        val index : Int
        sb.clear()
        findTag(TAGS_CONTENT, localName).let{ index = it }
        when {
            // Content tags are checked first; a repeated content tag replaces its earlier list in
            // the map.
            index >= 0 -> {
                typeContainer = mutableListOf()
                types[TAGS_CONTENT[index]] = typeContainer!!
            }
            findTag(TAGS_SHARE, localName) >= 0 -> {
                container = ContentValues().apply {
                    // The name is stored as written in the XML, not lowercased.
                    put(KEY_NAME, localName)
                    typeContainer?.add(this)
                }
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // Elements without text add nothing.
        if(sb.isNotEmpty()) {
            container?.put(localName, sb.toString())
        }
    }

    override fun skippedEntity(name: String?) {

    }

    override fun setDocumentLocator(locator: Locator?) {

    }

    override fun characters(ch: CharArray?, start: Int, length: Int) {
        // Text can come in several chunks, so it is appended.
        sb.append(ch, start, length)
    }

    override fun processingInstruction(target: String?, data: String?) {

    }

    override fun startPrefixMapping(prefix: String?, uri: String?) {

    }

}
