/*
 * Maps one Cxense WidgetItem into the CxWidget fields, all at construction time. For each article
 * property, the key comes from CXWidgetProperties when that override is set, and otherwise from a
 * key stored in GRPreferences under a *_CX name. The value is then read from the item's properties
 * map. Any exception is logged rather than thrown, so a failed item still yields an object with
 * some fields null.
 */
package com.tallevel.grdroid.cxense

import android.content.Context
import com.cxense.cxensesdk.model.WidgetItem
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

class CxWidgetItem(context: Context?, widgetItem: WidgetItem) : CxWidget {

    override var titulo: String? = null
    override var resumen: String? = null
    override var is3idfp: String? = null
    override var clickUrl: String? = null
    override var imagenUrl: String? = null
    override var categoria: String? = null
    override var fechaPub: String? = null
    override var url: String? = null
    override var autor: String? = null

    /**
     * Fields are assigned in order, and an exception stops the remaining assignments: fields after
     * the failing one, url and clickUrl included, stay null while earlier ones keep their values.
     */
    init {
        try {
            titulo = widgetItem.title

            resumen = if (Utilities.isNullorEmpty(CXWidgetProperties.descriptionCx)) {
                // context is dereferenced only when the override is missing, so a null context
                // works if every override is set; otherwise the NullPointerException lands in the
                // outer catch.
                widgetItem.properties[GRPreferences.getPropertiesCx(context!!, DESCRIPTION_CX)] as String?
            } else {
                widgetItem.properties[CXWidgetProperties.descriptionCx] as String?
            }

            imagenUrl = if (Utilities.isNullorEmpty(CXWidgetProperties.imageCx)) {
                widgetItem.properties[GRPreferences.getPropertiesCx(context!!, IMAGE_CX)] as String?
            } else {
                widgetItem.properties[CXWidgetProperties.imageCx] as String?
            }

            is3idfp = if (Utilities.isNullorEmpty(CXWidgetProperties.idfpCx)) {
                widgetItem.properties[GRPreferences.getPropertiesCx(context!!, IDFP_CX)] as String?
            } else {
                widgetItem.properties[CXWidgetProperties.idfpCx] as String?
            }

            categoria = if (Utilities.isNullorEmpty(CXWidgetProperties.categoryCx)) {
                widgetItem.properties[GRPreferences.getPropertiesCx(context!!, CATEGORY_CX)] as String?
            } else {
                widgetItem.properties[CXWidgetProperties.categoryCx] as String?
            }

            fechaPub = if (Utilities.isNullorEmpty(CXWidgetProperties.fechaPubCx)) {
                widgetItem.properties[GRPreferences.getPropertiesCx(context!!, DATEPUB_CX)] as String?
            } else {
                widgetItem.properties[CXWidgetProperties.fechaPubCx] as String?
            }

            // Author has its own try, so a failure here is logged without losing url and clickUrl.
            // It is read only when the item has the literal key "author", even if the configured
            // key differs.
            try {
                if(widgetItem.properties.containsKey(AUTOR))
                    autor = if (Utilities.isNullorEmpty(CXWidgetProperties.autorCx)) {
                        widgetItem.properties[GRPreferences.getPropertiesCx(context!!, AUTOR_CX)] as String?
                    } else {
                        widgetItem.properties[CXWidgetProperties.autorCx] as String?
                    }
            } catch (e: Exception){
                Log.e(TAG, "Error getting AUTOR, widgetItem.title: $titulo :: ${e.message}")
            }

            url = widgetItem.url
            clickUrl = widgetItem.clickUrl

            Log.d(TAG, "CxWidgetItem title: $titulo")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting properties, widgetItem.title: $titulo :: ${e.message}")
        }
    }

    /**
     * The *_CX constants are the preference names passed to GRPreferences.getPropertiesCx to look
     * up the real property keys.
     */
    companion object {
        const val TAG = "CxWidgetItem"
        const val TITLE = "title"
        const val AUTOR = "author"
        const val AUTOR_CX = "autorCx"
        const val DESCRIPTION = "description"
        const val DESCRIPTION_CX = "descriptionCx"
        const val IMAGE = "dominantimage"
        const val IMAGE_CX = "imageCx"
        const val DATEPUB = "publishtime"
        const val DATEPUB_CX = "datePubCx"
        const val REF_AUTOR = "ref-author"
        const val IDFP = "articleid"
        const val IDFP_CX = "idFpCx"
        const val CATEGORY = "category0"
        const val CATEGORY_CX = "categoryCx"
    }
}
