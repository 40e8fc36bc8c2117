/*
 * Process-wide property-key overrides; when isNullorEmpty holds for one, CxWidgetItem reads that
 * key from GRPreferences instead.
 */
package com.tallevel.grdroid.cxense

object CXWidgetProperties {
    @JvmStatic
	var descriptionCx: String? = null
    @JvmStatic
	var imageCx: String? = null
    @JvmStatic
	var idfpCx: String? = null
    @JvmStatic
	var categoryCx: String? = null
    @JvmStatic
	var fechaPubCx: String? = null
    @JvmStatic
	var autorCx: String? = null
}
