/*
 * Turns experience XML into a single AppExp through SAX callbacks. startElement empties the shared
 * text buffer sb and, on a container tag, creates a fresh map or list and attaches it to appExp at
 * once, so every later entry lands inside that object. On an item tag it starts a new ExpItem.
 * endElement copies the buffered text into the current item or into appExp, and when an item tag
 * closes it files the item in the current map under its id. Correct results depend on each
 * container tag opening before its items.
 */
package com.tallevel.grdroid.cierre.paywall

import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.utilerias.Utilities
import org.xml.sax.Attributes
import org.xml.sax.SAXException

class AppExpContentHandler : XmlDownloader.XmlContentHandler() {
    companion object {
        // XML mapping tags
        private const val TAG_CMODULE = "Cmodule"
        private const val TAG_CSECTION = "Csection"
        private const val TAG_CCONTEXT_SECCION = "CcontextSeccion"
        private const val TAG_CCONTENT = "Ccontent"
        private const val TAG_ELEMENTO = "elemento"
        private const val TAG_MODULO = "modulo"
        private const val TAG_ID_MODULO = "idModulo"
        private const val TAG_ID_ELEMENTO = "idElemento"
        private const val TAG_ID_SECCION = "idSeccion"
        private const val TAG_PERIODO = "periodo"
        private const val TAG_CANTIDAD = "cantidad"
        private const val TAG_CONTEXT_SECCION = "contextSeccion"
        private const val TAG_CONTEXT = "context"
        private const val TAG_SECCION = "seccion"
        private const val TAG_CIERRE = "cierre"
        private const val TAG_SECTION = "section"
        private const val TAG_CONTENT = "content"
        private const val TAG_MODULE = "module"

        private const val TAG_STRING = "string"
        private const val TAG_AD_CONTEXT = "adContext"
        private const val TAG_CIERRE_CXENSE = "cierreCxense"
        private const val TAG_VAL_DEFAULT_CXENSE = "valDefaultCxense"
        private const val TAG_VALDEFAULT = "valDefault"

        /******************************************************
         * Key under which the parsed app experience is stored in the download data
         ******************************************************/
        const val KEY_APP_EXPERIENCE = "appExp"
    }

    /**
     * One instance per handler, so each handler serves one parse and its result.
     */
    private val appExp = AppExp()
    /**
     * Target map for items that close from here on; it is replaced whenever a content, section,
     * module or contextSeccion tag opens.
     */
    private var mapElementExperience: MutableMap<String, ExpItem>? = null
    /**
     * Item under construction; its child tags fill name, id, period and quantity.
     */
    private var expItem: ExpItem? = null
    /**
     * Receives the text of every string element until another list tag opens.
     */
    private var lstDetailExp: MutableList<String>? = null

    override fun attachDownloadData(downloadData: MutableMap<String, Any?>?) {
        if (downloadData != null) {
            // Only a reference is stored before parsing, so the caller reads the filled object
            // from its map once parsing ends.
            downloadData[KEY_APP_EXPERIENCE] = appExp
        }
    }

    @Throws(SAXException::class)
    override fun startElement(uri: String, localName: String, qName: String, atts: Attributes) {
        // Clearing on each start tag means that at an end tag sb holds only the text after the
        // most recently opened element.
        sb.delete(0, sb.length)
        when (localName) {
            TAG_CMODULE, TAG_CSECTION, TAG_CCONTEXT_SECCION, TAG_CCONTENT -> {
                // A new object for each entry keeps the items already stored in the map from being
                // overwritten.
                expItem = ExpItem()

            }
            TAG_CONTENT -> {
                mapElementExperience = mutableMapOf()
                appExp.contentExp = mapElementExperience
            }
            TAG_SECTION -> {
                mapElementExperience = mutableMapOf()
                appExp.sectionExp = mapElementExperience
            }
            TAG_MODULE -> {
                mapElementExperience = mutableMapOf()
                appExp.moduleExp = mapElementExperience
            }
            TAG_CONTEXT_SECCION -> {
                mapElementExperience = mutableMapOf()
                appExp.contextSectionExp = mapElementExperience
                // A contextSeccion tag both opens a new map and starts an item.
                expItem = ExpItem()
            }
            TAG_AD_CONTEXT -> {
                lstDetailExp = mutableListOf()
                appExp.adContext = lstDetailExp
            }
            TAG_VALDEFAULT -> {
                lstDetailExp = mutableListOf()
                appExp.grDetailExpDefault = lstDetailExp
            }
            TAG_CIERRE -> {
                lstDetailExp = mutableListOf()
                appExp.grDetailExpClosed = lstDetailExp
            }
        }
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String, localName: String, qName: String) {
        when (localName) {
            TAG_CMODULE, TAG_CSECTION, TAG_CCONTEXT_SECCION, TAG_CCONTENT -> {
                // Items are keyed by the string form of their id, so a later item with the same id
                // replaces the earlier one.
                expItem?.let { expItem ->
                    mapElementExperience?.set("${expItem.id}", expItem)
                }
            }
            TAG_MODULO, TAG_ELEMENTO, TAG_CONTEXT, TAG_SECCION -> expItem?.name = sb.toString()
            TAG_ID_MODULO, TAG_ID_ELEMENTO, TAG_ID_SECCION -> expItem?.id = sb.toString()
            // 0 is passed as the fallback value for period and quantity.
            TAG_PERIODO -> expItem?.period = Utilities.coarseInt(sb.toString(), 0)
            TAG_CANTIDAD -> expItem?.quantity = Utilities.coarseInt(sb.toString(), 0)
            TAG_CIERRE_CXENSE -> appExp.detailCxClosedExp = sb.toString()
            TAG_VAL_DEFAULT_CXENSE -> appExp.detailCxDefExp = sb.toString()
            // A string element that appears before any list tag is dropped, because lstDetailExp
            // is still null.
            TAG_STRING -> lstDetailExp?.add(sb.toString())
        }
    }
}
