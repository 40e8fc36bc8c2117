/*
 * Turns the "adconfig" array of a JSON response into AdConfig objects and appends them to a list
 * the caller supplies. parse walks the array and hands each element to getConfig. getConfig copies
 * fields using the key constants in the companion object and fills in defaults for missing keys.
 * The list is only ever appended to, so parsing twice into the same list duplicates entries.
 */
package com.tallevel.grdroid.ads

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import org.json.JSONException
import org.json.JSONObject

class AdConfigParser(lstAdConfig: MutableList<AdConfig>?) : JSONParser() {
    /**
     * A null argument is replaced by a fresh list, so parsed configs then land in that list
     * instead of one the caller holds.
     */
    private val lstAdConfig = lstAdConfig ?: arrayListOf()

    /**
     * Returns true in every case, including a null json, a missing array and a JSONException.
     * Elements parsed before an exception stay in the list; for example, an array whose third
     * element is not an object yields two configs.
     */
    override fun parse(json: JSONObject?): Boolean {
        try {
            val jsonArray = json?.optJSONArray(TAG_ADCONFIG)
            jsonArray?.let { array ->
                for (i in 0 until array.length()) {
                    lstAdConfig.add(getConfig(array.getJSONObject(i)))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Ex parsing adconfig json ${e.message}")
        }
        return true
    }

    private fun getConfig(json: JSONObject): AdConfig {
        val conf = AdConfig().apply {
            posicion = json.optString(TAG_NOMBRE)
            url = json.optString(TAG_URL)
            // A missing "tiempo" gives 3, while the other optInt fields without a default come out
            // as 0.
            tiempo = json.optInt(TAG_TIEMPO_MOSTRAR, 3)
            caducidad = json.optInt(TAG_CADUCIDAD)
            setCerrable(json.optInt(TAG_CERRABLE))
            // True only when "expandible" is present and not "1": "0" gives true, and a missing
            // key or "1" gives false.
            isSiempreVisible = "1" != json.optString(TAG_EXPANDIBLE, "1")
            animacion = json.optInt(TAG_ANIMACION)
            position = json.optInt(TAG_INDICE)
            arrContainerHeight = IntArray(3).apply {
                this[0] = json.optInt(TAG_ALTO_COMPACT)
                this[1] = json.optInt(TAG_ALTO_REGULAR)
                this[2] = json.optInt(TAG_ALTO_BIG)
            }
            // Defaults to "-1" for every index when there is no appnexus object
            val nexusIndex = arrayOf<String?>("-1", "-1", "-1")
            // The array is assigned before it is filled, and the later writes change that same
            // array, so the config sees the appnexus values.
            arrNexusIndex = nexusIndex
            json.optJSONObject(TAG_APP_NEXUS)?.let { appNexus ->
                nexusIndex[0] = appNexus.optString(TAG_C, "-1")
                nexusIndex[1] = appNexus.optString(TAG_R, "-1")
                nexusIndex[2] = appNexus.optString(TAG_B, "-1")
            }
            adType = json.optInt(TAG_AD_TYPE, 0)
            adBrowseOut = json.optInt(TAG_AD_BROWSEOUT, 0)
            pSegmentation = json.optInt(TAG_AD_PSEGMENTATION, 1)
            Log.d(TAG, "Guarda PSEGMENTATION : ${json.optInt(TAG_AD_PSEGMENTATION)} url: ${
                json.optString(
                    TAG_URL
                )
            }")
        }
        return conf
    }

    companion object {
        private const val TAG = "AdConfigParser"
        private const val TAG_ADCONFIG = "adconfig"
        private const val TAG_NOMBRE = "nombre"
        private const val TAG_URL = "url"
        private const val TAG_TIEMPO_MOSTRAR = "tiempo"
        private const val TAG_CADUCIDAD = "tiempocerrado"
        private const val TAG_CERRABLE = "cerrable"
        private const val TAG_EXPANDIBLE = "expandible"
        private const val TAG_ANIMACION = "animacion"
        private const val TAG_INDICE = "indice"
        private const val TAG_ALTO_COMPACT = "altoc"
        private const val TAG_ALTO_REGULAR = "altor"
        private const val TAG_ALTO_BIG = "altob"
        private const val TAG_APP_NEXUS = "appnexus"
        private const val TAG_C = "c"
        private const val TAG_R = "r"
        private const val TAG_B = "b"
        private const val TAG_INDEX_NEXUS = "indexNexus"
        private const val TAG_AD_TYPE = "adType"
        private const val TAG_AD_BROWSEOUT = "adBrowseOut"
        private const val TAG_AD_PSEGMENTATION = "ps"
    }
}
