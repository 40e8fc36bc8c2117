package com.tallevel.sociales.parser

import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.sociales.objects.OpcionMenuTools
import org.json.JSONObject

/**
 * Reads the "array" entries into OpcionMenuTools items and adds them to the given list, or to a
 * new list when none is given.
 */
class ToolsParser(container: MutableList<OpcionMenuTools>?) : JsonDownloader.JsonParser() {

    private val container: MutableList<OpcionMenuTools>
    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        json!!.optJSONArray("array")?.let {
            for (i in 0 until it.length()) {
                val obj = it.optJSONObject(i)
                // Entries that are not JSON objects are skipped.
                if (obj != null) {
                    val tool = OpcionMenuTools().apply {
                        title = obj.optString(KEY_TITLE)
                        this.imageURL = obj.optString(KEY_IMAGE_URL)
                        // The "ma" value is added to the URL as a query parameter, with "&" when
                        // the URL already has a "?" and with "?" otherwise. "a.com?x=1" with ma
                        // "7" becomes "a.com?x=1&ma=7".
                        this.url = obj.optString(KEY_URL)
                            .let { url ->
                                if (url.contains("?")) "${obj.optString(KEY_URL)}&$KEY_MA=${obj.optString(
                                    KEY_MA)}" else "${obj.optString(KEY_URL)}?$KEY_MA=${obj.optString(KEY_MA)}"
                            }
                        ma = obj.optString(KEY_MA)
                    }
                    container.add(tool)
                }
            }

        }
        // Returns false every time, even after tools were added.
        return false
    }

    companion object {
        private const val KEY_LIBRE = "ma"
        private const val KEY_TITLE = "title"
        private const val KEY_IMAGE_URL = "imageUrl"
        private const val KEY_URL = "url"
        private const val KEY_MA = "ma"
        private const val KEY_NUMERO = "numero"
        private const val KEY_COLOR_TEST = "color"
        private const val KEY_URL_TEST = "url"

        /**
         * KEY FOR ANDROID RESPONSE
         */
        private const val KEY_ANDROID = "android"
    }

    init {
        this.container = container?: mutableListOf()
    }
}
