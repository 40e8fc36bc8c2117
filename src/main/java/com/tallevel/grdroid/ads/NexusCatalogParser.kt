/*
 * Fills caller-owned lists from one catalog reply. parse resets and sets the checksum, appends the
 * default keywords, then appends one Placement per entry built by getPlacement, which uses
 * getKeywords for each placement's keywords. It returns false for a null reply or a malformed
 * array element.
 */
package com.tallevel.grdroid.ads

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lee el catálogo Nexus y agrega a las listas recibidas las keywords por default y los placements
 * (lo que guarda [AdConfigDAO.saveNexusCatalog]); en `newChecksum` deja el checksum del catálogo,
 * que se envía como `[checksum]` en la siguiente descarga. Formato:
 * ```
 * {"checksum":"c1",
 *  "defaultKeywords":[{"key":"k","value":"v"}],
 *  "placements":[{"idx":"1","id":"123","width":300,"height":250,"inventoryCode":"inv",
 *                 "keywords":[{"key":"k","value":"v"}]}]}
 * ```
 * Un catálogo sin cambios puede llegar sin placements; entonces no se agrega nada.
 */
class NexusCatalogParser(
    lstDefaultKeywords: MutableList<Keyword>?,
    lstPlacements: MutableList<Placement>?,
    private val newChecksum: StringBuilder?
) : JSONParser() {
    /**
     * A null list is replaced by a private one, so for that part the caller gets nothing back.
     */
    private val lstDefaultKeywords = lstDefaultKeywords ?: arrayListOf()
    private val lstPlacements = lstPlacements ?: arrayListOf()

    override fun parse(json: JSONObject?): Boolean {
        if (json == null) return false
        try {
            // The builder is cleared first so a reused one does not accumulate old text. A reply
            // without a checksum leaves it empty, because optString gives "".
            newChecksum?.setLength(0)
            newChecksum?.append(json.optString(TAG_CHECKSUM))
            // Lists are appended to, not cleared, so parsing twice into the same lists duplicates
            // entries. A missing array adds nothing.
            getKeywords(json.optJSONArray(TAG_DEFAULT_KEYWORDS))?.let { lstDefaultKeywords.addAll(it) }
            json.optJSONArray(TAG_PLACEMENTS)?.let { array ->
                for (i in 0 until array.length()) {
                    // An element that is not an object throws JSONException and parse returns
                    // false. Items added before it stay in the lists.
                    lstPlacements.add(getPlacement(array.getJSONObject(i)))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Ex parsing nexus catalog json ${e.message}")
            return false
        }
        return true
    }

    private fun getPlacement(json: JSONObject): Placement {
        val placement = Placement()
        // optInt accepts the quoted "1" of the sample format as 1. A missing number gives 0 and a
        // missing string gives "".
        placement.index = json.optInt(TAG_INDEX)
        placement.id = json.optString(TAG_ID)
        placement.width = json.optInt(TAG_WIDTH)
        placement.height = json.optInt(TAG_HEIGHT)
        placement.inventoryCode = json.optString(TAG_INVENTORY_CODE)
        // The list stays null when the placement has no keywords array.
        placement.lstCustomKeywords = getKeywords(json.optJSONArray(TAG_KEYWORDS))
        return placement
    }

    private fun getKeywords(array: JSONArray?): MutableList<Keyword>? {
        if (array == null) return null
        val keywords = ArrayList<Keyword>()
        for (i in 0 until array.length()) {
            val jKeyword = array.getJSONObject(i)
            keywords.add(Keyword(jKeyword.optString(TAG_KEY), jKeyword.optString(TAG_VALUE)))
        }
        return keywords
    }

    companion object {
        private const val TAG = "NexusCatalogParser"
        private const val TAG_CHECKSUM = "checksum"
        private const val TAG_DEFAULT_KEYWORDS = "defaultKeywords"
        private const val TAG_PLACEMENTS = "placements"
        private const val TAG_INDEX = "idx"
        private const val TAG_ID = "id"
        private const val TAG_WIDTH = "width"
        private const val TAG_HEIGHT = "height"
        private const val TAG_INVENTORY_CODE = "inventoryCode"
        private const val TAG_KEYWORDS = "keywords"
        private const val TAG_KEY = "key"
        private const val TAG_VALUE = "value"
    }
}
