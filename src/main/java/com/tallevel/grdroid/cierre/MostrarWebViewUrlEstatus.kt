package com.tallevel.grdroid.cierre

import android.app.Activity

/**
 * Replaces any dialog already held in CierreApp.dialogCierre before showing, so only the newest
 * one stays referenced.
 */
suspend fun mostrarWebViewUrlEstatus(activity: Activity, url: String) {
    // Definir dialogCierre
    CierreApp.dialogCierre = CierreDialog(activity, url, false)

    // Obtener los atributos de la ventana del diálogo
    val l = CierreApp.dialogCierre!!.window!!.attributes
    // Dims whatever sits behind the dialog to half strength; 0 would leave it undimmed, 1 fully
    // dark.
    l.dimAmount = 0.5f // Configurar el oscurecimiento del fondo del diálogo
    // The attributes object is reassigned so the window applies the changed dim value.
    CierreApp.dialogCierre!!.window!!.attributes = l // Configurar los atributos del diálogo

    // Mostrar el diálogo
    CierreApp.dialogCierre!!.show()
}
