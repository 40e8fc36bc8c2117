/*
 * Converts the "iglesias" array of a JSON document into Iglesia objects appended to a list
 * supplied by the caller, one per array element, with every field copied as a string.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.sociales.objects.Iglesia
import org.json.JSONObject

class IglesiasParser(iglesias: MutableList<Iglesia>?) : JSONParser() {
    private val iglesias: MutableList<Iglesia>

    /**
     * optString returns an empty string for absent keys, and the coordinates stay in string form
     * rather than being parsed as numbers.
     */
    private fun buildIglesia(obj: JSONObject): Iglesia {
        return Iglesia().apply {
            id = obj.optString(KEY_ID)
            nombre = obj.optString(KEY_NOMBRE)
            denominacion = obj.optString(KEY_DENOMINACION)
            direccion = obj.optString(KEY_DIRECCION)
            telefono = obj.optString(KEY_TELEFONO)
            zona = obj.optString(KEY_ZONA)
            fiestaPatronal = obj.optString(KEY_FIESTA)
            sacerdote = obj.optString(KEY_SACERDOTE)
            misas = obj.optString(KEY_MISAS)
            imgUrl = obj.optString(KEY_URL_FOTO)
            longitud = obj.optString(KEY_LONGITUD)
            latitud = obj.optString(KEY_LATITUD)
        }
    }

    /**
     * The object must be non-null; true means the "iglesias" array was present, even if empty,
     * while a missing or non-array value returns false and adds nothing.
     */
    override fun parse(obj: JSONObject?): Boolean {
        var hasData = false
        val array = obj!!.optJSONArray(KEY_IGLESIAS)
        if (array != null) {
            val len = array.length()
            for (i in 0 until len) {
                val o = array.optJSONObject(i)
                iglesias.add(buildIglesia(o))
            }
            hasData = true
        }
        return hasData
    }

    init {
        // A null list is replaced by a private one, so the results can only be read when the
        // caller passes its own list.
        this.iglesias = iglesias ?: ArrayList()
    }

    companion object {
        private const val KEY_IGLESIAS = "iglesias"
        private const val KEY_ID = "id"
        private const val KEY_NOMBRE = "nombre"
        private const val KEY_DENOMINACION = "denominacion"
        private const val KEY_DIRECCION = "direccion"
        private const val KEY_TELEFONO = "telefono"
        private const val KEY_ZONA = "zona"
        private const val KEY_FIESTA = "fiestapatronal"
        private const val KEY_SACERDOTE = "sacerdote"
        private const val KEY_MISAS = "misas"
        private const val KEY_URL_FOTO = "urlfoto"
        private const val KEY_LONGITUD = "longitud"
        private const val KEY_LATITUD = "latitud"
    }
}
