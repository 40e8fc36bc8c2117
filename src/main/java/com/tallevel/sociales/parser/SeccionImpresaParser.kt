/*
 * Fills a SeccionImpresa, either the one passed in or a new one, with PaginaImpresa pages read
 * from the "paginas" array of a JSON object. getPagina maps each page object field by field with
 * optString, so absent keys become empty strings rather than errors. parse returns true whenever
 * the paginas array exists, even if it is empty, and then replaces the section's page list. It
 * returns false, leaving the section untouched, when the array is absent.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.sociales.objects.PaginaImpresa
import com.tallevel.sociales.objects.SeccionImpresa
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser para leer secciones impresas.
 */
class SeccionImpresaParser(seccion: SeccionImpresa?) : JSONParser() {
    /**
     * When the caller supplies a section, it is filled in place.
     */
    private val seccion: SeccionImpresa

    init {
        if(seccion != null){
            this.seccion = seccion
        }
        else {
            this.seccion = SeccionImpresa()
        }
    }

    public override fun parse(json: JSONObject?): Boolean {
        var boolPaginas: Boolean = false
        val paginas: JSONArray? = json!!.optJSONArray(TAG_PAGINAS)
        if (paginas != null) {
            val count: Int = paginas.length()
            val listPaginas: MutableList<PaginaImpresa> = ArrayList<PaginaImpresa>()
            for (i in 0..<count) {
                // A non-object element makes getPagina return null, and the !! then throws
                // NullPointerException before seccion.paginas is assigned.
                listPaginas.add(getPagina(paginas.optJSONObject(i))!!)
            }
            seccion.paginas = listPaginas
            boolPaginas = true
        }
        return boolPaginas
    }

    private fun getPagina(jPagina: JSONObject?): PaginaImpresa? {
        var pagina: PaginaImpresa? = null
        if (jPagina != null) {
            pagina = PaginaImpresa()
            pagina.pie = jPagina.optString(TAG_NUMPAG)
            pagina.thumbnailUrl = jPagina.optString(TAG_THUMBURL)
            pagina.imageUrl = pagina.thumbnailUrl
            pagina.pdfUrl = jPagina.optString(TAG_PDFURL)
            pagina.is3fechapub = jPagina.optString(TAG_IS3FECHA)
            pagina.is3idfp = jPagina.optString(TAG_IS3IDFP)
            pagina.interactivaUrl = jPagina.optString(TAG_INTERACTIVA)
            pagina.imageUrl = pagina.interactivaUrl
            pagina.setTabloide(jPagina.optString(TAG_TABLOIDE))
            pagina.tipowss = jPagina.optString(TAG_TIPOWSS)
            // The numPag value is used twice, for pie above and for setNumPag here.
            pagina.setNumPag(jPagina.optString(TAG_NUMPAG))
        }
        return pagina
    }

    companion object {
        private const val TAG_PAGINAS = "paginas"
        private const val TAG_NUMPAG = "numPag"
        private const val TAG_THUMBURL = "thumbUrl"
        private const val TAG_PDFURL = "pdfUrl"
        private const val TAG_IS3FECHA = "is3fechapub"
        private const val TAG_IS3IDFP = "is3idfp"
        private const val TAG_INTERACTIVA = "interactivaUrl"
        private const val TAG_TABLOIDE = "tabloide"
        private const val TAG_TIPOWSS = "tipowss"
    }
}
