/*
 * Flattens the "config" object of a JSON document into rows of name, value and nodegroup, appended
 * to the caller's list. Objects and arrays are walked recursively through parseChild, and only
 * scalar leaves become rows. A shared counter hands out group numbers, and array elements carry an
 * '@' suffix so that their members get numbered names and share one group. Object keys naming
 * suburbs other than the selected one are skipped, with the suburb list chosen by idPlaza.
 */
package com.tallevel.sociales.parser

import android.content.ContentValues
import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.sociales.utils.Utils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creado para obtener la configuración de la aplicación
 * en un formato JSON.
 */
class ConfigParser(
    container: MutableList<ContentValues>?,
    selectedSuburbana: String?, idPlaza: String) : JSONParser() {
    private val container: MutableList<ContentValues> = container ?: ArrayList()

    //Índice para secuenciar grupos
    private var index = 0

    private val ignoreTags: Array<String>

    private fun parseJObject(parentKey: String, jObject: JSONObject?, group: Int) {
        // This local counter numbers members within one array element and shadows the field, which
        // is why the group counter below is written as this.index.
        var index = 0
        val hasMultiple = !Utils.isNullorEmpty(parentKey) && parentKey.endsWith("@")

        if (jObject != null) {
            val keys = jObject.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                if (shouldIgnore(key)) continue

                // Example: array "b" holding {x:1,y:2} yields rows "b@0x" and "b@1y" in that
                // element's group, while each member of a plain object keeps its bare key and
                // takes a new group.
                val pKey = if (hasMultiple) parentKey + index++ + key else key

                val child = jObject.opt(key)
                parseChild(pKey, child, if (hasMultiple) group else this.index++)
            }
        }
    }

    private fun parseJArray(key: String, jArray: JSONArray?) {
        if (jArray != null) {
            val len = jArray.length()
            for (i in 0 until len) {
                val pKey = key + "@"
                val child = jArray.opt(i)
                // A scalar element becomes a row whose name ends in the '@', for example "b@".
                parseChild(pKey, child, index++)
            }
        }
    }

    private fun parseChild(key: String, child: Any, group: Int) {
        if (child is JSONObject) parseJObject(key, child, group)
        else if (child is JSONArray) parseJArray(key, child)
        else container.add(wrapValues(key, child.toString(), group))
    }

    private fun wrapValues(paramName: String, value: String, group: Int): ContentValues {
        val cv = ContentValues(CONTENT_SIZE)
        cv.put("name", paramName)
        cv.put("value", value)
        cv.put("nodegroup", group)
        // Rows are stored with persist 0, and CONTENT_SIZE matches these four entries.
        cv.put("persist", 0)
        return cv
    }

    private fun shouldIgnore(tag: String): Boolean {
        for (ignore in ignoreTags) {
            if (ignore.equals(tag, ignoreCase = true)) return true
        }
        return false
    }

    override fun parse(obj: JSONObject?): Boolean {
        // Top-level keys of "config" go through here without shouldIgnore, so suburb filtering
        // applies only to keys inside nested objects; the method returns false whatever was read.
        val config = obj!!.optJSONObject("config")
        val keys: Iterator<String> = config.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val child = config.opt(key)
            parseChild(key.toString(), child, index++)
        }
        return false
    }

    init {
        var idSuburbana: String? = selectedSuburbana
        if (Utils.isNullorEmpty(idSuburbana)) idSuburbana = "SierraMadre"
        val tmp: MutableList<String> = ArrayList()

        //Obtenemos las suburbanas por plaza
        val SUB_TAGS = if(idPlaza == "1") { SUB_TAGS_N } else { if (idPlaza == "2") SUB_TAGS_R else SUB_TAGS_M }

        for (tag in SUB_TAGS) {
            if (!tag.equals(idSuburbana, ignoreCase = true)) tmp.add(tag)
        }
        ignoreTags = tmp.toTypedArray()
    }

    companion object {
        private const val TAG = "ConfigParser"
        private val SUB_TAGS_N = arrayOf("SierraMadre", "GP", "RedCarpet", "Anahuac", "LindaVista", "Cumbres", "LaSilla")
        private val SUB_TAGS_M = arrayOf("ClubMural", "RedCarpetMural")
        private val SUB_TAGS_R = arrayOf("ClubReforma", "RedCarpetReforma")
        private const val CONTENT_SIZE = 4
    }
}
