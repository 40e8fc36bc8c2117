/*
 * Turns a JSON response made of a nested array of arrays into LoMasReciente objects and adds them
 * to a list that the caller passes in, or to a new one. Each object may carry its own list of
 * FotoLMR photos. The parse method walks the outer array, then each inner array, then each item's
 * photo array. It reads every field with getString, so a missing key or a wrong type throws
 * JSONException. That exception is logged and parse returns false, but items added before the
 * failure stay in the list.
 */
package com.tallevel.sociales.parser

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.sociales.objects.FotoLMR
import com.tallevel.sociales.objects.LoMasReciente
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser para leer Lo mas reciente
 */
class LoMasRecienteParser(listLmr: MutableList<LoMasReciente>?) : JSONParser() {
    /**
     * When the caller passes a list, results land in that same list, and each call to parse
     * appends to it rather than replacing it.
     */
    private val listLmr: MutableList<LoMasReciente>

    init {
        this.listLmr = listLmr ?: ArrayList<LoMasReciente>()
    }

    public override fun parse(json: JSONObject?): Boolean {
        try {
            // The expected shape is {"array": [[item, ...], ...]}, and the inner arrays are
            // flattened in order: inner arrays of 3 and 2 items yield 5 entries. A null json fails
            // at the !! with a NullPointerException, which the JSONException catch does not
            // handle.
            val array: JSONArray = json!!.getJSONArray("array")
            for (i in 0..<array.length()) {
                val infoArray: JSONArray = array.getJSONArray(i)
                for (j in 0..<infoArray.length()) {
                    val reciente: LoMasReciente = LoMasReciente()
                    val item: JSONObject = infoArray.getJSONObject(j)
                    reciente.id = item.getString(ID)
                    reciente.tituloEvento = item.getString(TITULO_EVENTO)
                    reciente.fecha = item.getString(FECHA)
                    reciente.imagenPreview = item.getString(IMG_PREVIEW)
                    reciente.tipoEvento = item.getString(TIPO_EVENTO)
                    // The fotos key is optional, and when it is absent this parser never assigns
                    // reciente.fotos.
                    if (item.has(FOTOS)) {
                        val fotos: MutableList<FotoLMR> = ArrayList<FotoLMR>()
                        val fotosArray: JSONArray = item.getJSONArray(FOTOS)
                        for (k in 0..<fotosArray.length()) {
                            val foto: FotoLMR = FotoLMR()
                            val fotoObj: JSONObject = fotosArray.getJSONObject(k)
                            // Each photo needs all five keys, so one incomplete photo aborts the
                            // whole parse through JSONException.
                            foto.personajes = fotoObj.getString(PERSONAJES)
                            foto.pieDeFoto = fotoObj.getString(PIE_FOTO)
                            foto.fotoGrande = fotoObj.getString(FOTO_GRANDE)
                            foto.fotoPreview = fotoObj.getString(FOTO_PREVIEW)
                            foto.rotar = fotoObj.getString(ROTAR)
                            fotos.add(foto)
                        }
                        reciente.fotos = fotos
                    }
                    // An item is added only after all its fields and photos have been read, so a
                    // failing item is never added half-built.
                    this.listLmr.add(reciente)
                }
            }
            return true
        } catch (e: JSONException) {
            Log.e(TAG, e.message)
            return false
        }
    }

    companion object {
        private const val TAG: String = "LoMasRecienteParser"

        //Keys de response
        private const val ID = "id"
        private const val TITULO_EVENTO = "titulodeevento"
        private const val FECHA = "fecha"
        private const val IMG_PREVIEW = "imagenpreview"
        private const val TIPO_EVENTO = "tipodeevento"
        private const val FOTOS = "fotos"

        //Keys de fotos
        private const val PERSONAJES = "personajes"
        private const val PIE_FOTO = "piedefoto"
        private const val FOTO_GRANDE = "fotogrande"
        private const val FOTO_PREVIEW = "fotopreview"
        private const val ROTAR = "rotar"
    }
}
