/*
 * Reads the "grupos" array of a JSON document into GrupoImpresa objects appended to the caller's
 * list. Each group carries the SeccionImpresa entries that getSecciones builds from its
 * "secciones" array. Every field is copied as a string with optString, which gives an empty string
 * for missing keys, and setLibre receives the raw string as well.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.sociales.objects.GrupoImpresa
import com.tallevel.sociales.objects.SeccionImpresa
import org.json.JSONArray
import org.json.JSONObject

class CtrlImpresaParser(grupos: MutableList<GrupoImpresa>?) : JSONParser() {
    /**
     * Groups are appended and never cleared, so parsing twice into the same list accumulates both
     * results.
     */
    private val grupos = grupos ?: ArrayList()

    /**
     * Returns an empty list when the group has no "secciones" array, so every group gets a
     * non-null list.
     */
    private fun getSecciones(jSecs: JSONArray?): MutableList<SeccionImpresa> {
        val secs: MutableList<SeccionImpresa> = ArrayList()
        jSecs?.let {
            val len = it.length()
            for (i in 0 until len) {
                val obj = it.optJSONObject(i)
                val seccion = SeccionImpresa().apply {
                    nombre = obj.optString(TAG_NOMBRE)
                    nombreOas = obj.optString(TAG_NOMBREOAS)
                    display = obj.optString(TAG_DISPLAY)
                    checksum = obj.optString(TAG_CHECKSUM)
                    id = obj.optString(TAG_ID)
                    fechaPub = obj.optString(TAG_FECHAPUB)
                    paginasunidas = obj.optString(TAG_PAGINAS_UNIDAS)
                    aspecto = obj.optString(TAG_ASPECTO)
                    periodicidad = obj.optString(TAG_PERIODICIDAD)
                    directorio = obj.optString(TAG_DIRECTORIO)
                    thumbnailUrl = obj.optString(TAG_PREVISTA)
                    urlCanonica = obj.optString(TAG_URL_CANONICA)
                    setLibre(obj.optString(TAG_LIBRE))
                }
                secs.add(seccion)
            }
        }
        return secs
    }

    /**
     * Returns true once a "grupos" array is found, even an empty one; a null object, a missing key
     * or a non-array value leaves the list untouched and returns false.
     */
    override fun parse(obj: JSONObject?): Boolean {
        var hasData = false
        obj?.takeIf { it.has(TAG_GRUPOS) }?.let {
            val jGrupos = it.optJSONArray(TAG_GRUPOS)
            jGrupos?.let {
                val len = jGrupos.length()
                for (i in 0 until len) {
                    val grupo = GrupoImpresa().apply {
                        val item = jGrupos.optJSONObject(i)
                        idGrupo = item.optString(TAG_ID_GRUPO)
                        descripcion = item.optString(TAG_DESCRIPCION)
                        urlCover= item.optString(TAG_COVER)
                        secciones = getSecciones(item.optJSONArray(TAG_SECCIONES))
                    }
                    grupos.add(grupo)
                }
                hasData = true
            }
        }
        return hasData
    }

    /**
     * org.json matches keys case-sensitively, so the exact casing of these names, such as
     * "fechaPubl", must match the feed.
     */
    companion object {
        private const val TAG_GRUPOS = "grupos"
        private const val TAG_ID_GRUPO = "idgrupo"
        private const val TAG_DESCRIPCION = "descripcion"
        private const val TAG_COVER = "cover"
        private const val TAG_SECCIONES = "secciones"
        private const val TAG_NOMBRE = "nombre"
        private const val TAG_NOMBREOAS = "nombreoas"
        private const val TAG_DISPLAY = "display"
        private const val TAG_CHECKSUM = "checksum"
        private const val TAG_ID = "id"
        private const val TAG_FECHAPUB = "fechaPubl"
        private const val TAG_PAGINAS_UNIDAS = "paginasunidas"
        private const val TAG_ASPECTO = "aspecto"
        private const val TAG_PERIODICIDAD = "periodicidad"
        private const val TAG_DIRECTORIO = "directorio"
        private const val TAG_PREVISTA = "prevista"
        private const val TAG_URL_CANONICA = "urlc"
        private const val TAG_LIBRE = "libre"
    }
}
