package com.tallevel.grdroid.parsers

import org.json.JSONObject

abstract class JSONParser {
    @Deprecated("")
    protected fun findTag(tagGroup: Array<String?>, tag: String?): Int {
        var i = 0
        while (i < tagGroup.size) {
            // A null entry in tagGroup never matches.
            if (tag?.equals(tagGroup[i], true) == true) {
                break
            }
            ++i
        }
        return i
    }

    /**
     * Método que parse los datos principales del json.
     * Se considera nodos y tags.
     *
     * @param json El JSONObject principal del servicio web.
     * @return `true` si el método termino corectamente
     */
    abstract fun parse(json: JSONObject?): Boolean
}
