/*
 * Declares the nullable article fields that one recommendation entry exposes, plus default
 * property key names; CxWidgetItem fills these fields from a Cxense WidgetItem.
 */
package com.tallevel.grdroid.cxense

interface CxWidget {
    var titulo: String?
    var resumen: String?
    var is3idfp: String?
    var categoria: String?
    var fechaPub: String?
    var clickUrl: String?
    var imagenUrl: String?
    var autor:String?
    var url: String?

    companion object {
        const val AUTOR = "author"
        const val DESCRIPTION = "description"
        const val IMAGE = "dominantimage"
        const val IDFP = "articleid"
        const val CATEGORY = "category0"
        const val DATEPUB = "publishtime"
    }
}
