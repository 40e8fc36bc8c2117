/*
 * Reads a JSON response whose "array" holds categories, each with a title, an idCategoria and an
 * "items" array of sections. For each one it appends a Categoria, with its Seccion list, to a list
 * that the caller passes in, or to a new one. Category ids go through Utils.coarseInt with a
 * fallback of 0, while each section keeps the id string as read in idCateg. Section fields come
 * from optString and optInt, so missing keys give empty strings or 0 instead of errors. parse
 * returns true once at least one category is added, and it never reads downloadData.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.sociales.objects.Categoria
import com.tallevel.sociales.objects.Seccion
import com.tallevel.sociales.utils.Utils
import org.json.JSONArray
import org.json.JSONObject

/**
* Parser para leer secciones.
*/
class SeccionesParser(container: MutableList<Categoria?>?) : JsonDownloader.JsonParser() {
    /**
     * This list is reassigned for each category that has sections, and it then becomes that
     * category's secciones.
     */
    private var secciones: MutableList<Seccion?> = ArrayList<Seccion?>()
    private val categorias: MutableList<Categoria?>

    init {
        this.categorias = container ?: ArrayList<Categoria?>()
    }

    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any?>?): Boolean {
        var bool = false
        // A null response throws at the !!. A missing or empty "array" simply makes parse return
        // false.
        val jCategorias: JSONArray? = jResponse!!.optJSONArray(KEY_MA)
        if (jCategorias != null && jCategorias.length() > 0) {
            val lengthCategorias: Int = jCategorias.length()
            for (i in 0..<lengthCategorias) {
                val jCategoria = jCategorias.optJSONObject(i)
                val categoria: Categoria = Categoria()
                categoria.nombre = jCategoria.optString(KEY_TITLE)
                val idStr = jCategoria.optString(KEY_ID_CATEGORIA)
                categoria.id = Utils.coarseInt(idStr, 0)
                val jSecciones: JSONArray? = jCategoria.optJSONArray(KEY_ITEMS)
                // A category with no items, or with an empty items array, is still added, but this
                // parser never assigns its secciones.
                if (jSecciones != null && jSecciones.length() > 0) {
                    val lengthSecciones: Int = jSecciones.length()
                    // A fresh list is made for each category, so sections from different
                    // categories never end up in one shared list.
                    secciones = ArrayList<Seccion?>()
                    for (pos in 0..<lengthSecciones) {
                        val jSeccion: JSONObject? = jSecciones.optJSONObject(pos)
                        // Non-object entries are skipped, so a category can have fewer sections
                        // than items: 4 items with one plain string among them give 3 sections.
                        if (jSeccion != null) {
                            val seccion: Seccion = Seccion()
                            seccion.nombre = jSeccion.optString(KEY_TITLE)
                            seccion.id = jSeccion.optString(KEY_ID)
                            seccion.urlTR = jSeccion.optString(KEY_URL_FEED)
                            seccion.setBuscador(jSeccion.optInt(KEY_BUSCADOR))
                            seccion.tipoPortada = jSeccion.optInt(KEY_TIPO_PORTADA)
                            seccion.checksum = jSeccion.optString(KEY_CHECKSUM)
                            seccion.urlTools = jSeccion.optString(KEY_URL_TOOLS)
                            seccion.urlVideos = jSeccion.optString(KEY_URL_PLAY)
                            seccion.urlFototienda = jSeccion.optString(KEY_URL_FOTOTIENDA)
                            seccion.setVisible(jSeccion.optInt(KEY_VISIBLE))
                            seccion.setLibre(jSeccion.optInt(KEY_LIBRE))
                            seccion.descripcion = jSeccion.optString(KEY_DESCRIPCION)
                            // This stores the raw idCategoria string, not the Int that coarseInt
                            // produced for categoria.id.
                            seccion.idCateg = idStr
                            secciones.add(seccion)
                        }
                    }
                    categoria.secciones = secciones
                }
                categorias.add(categoria)
                // The flag is set for each category added, so a non-empty array always leads to
                // true.
                bool = true
            }
        }
        return bool
    }

    companion object {
        /**
         * The top-level key of the categories array, the same "array" key that LoMasRecienteParser
         * reads.
         */
        private const val KEY_MA: String = "array"
        private const val KEY_ID_CATEGORIA: String = "idCategoria"
        private const val KEY_TITLE: String = "title"
        private const val KEY_ITEMS: String = "items"
        private const val KEY_ID: String = "id"
        private const val KEY_URL_FEED: String = "feedurl"
        private const val KEY_URL_TOOLS: String = "menuHerramientasURL"
        private const val KEY_URL_FOTOTIENDA: String = "fototiendaURL"
        private const val KEY_URL_PLAY: String = "urlPlay"
        private const val KEY_CHECKSUM: String = "checksum"
        private const val KEY_TIPO_PORTADA: String = "tipoPortada"
        private const val KEY_BUSCADOR: String = "buscador"
        private const val KEY_TIPO_P: String = "tipop"
        private const val KEY_TIPO: String = "tipo"
        private const val KEY_VISIBLE: String = "visible"
        private const val KEY_LIBRE: String = "libre"
        private const val KEY_DESCRIPCION: String = "descripcion"
    }
}
