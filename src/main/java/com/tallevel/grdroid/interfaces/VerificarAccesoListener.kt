package com.tallevel.grdroid.interfaces

import android.app.Dialog

/**
 * Lets an asynchronous access check pass back the closing dialog to its caller.
 */
interface VerificarAccesoListener {
    /**
     * Envía [Dialog] de cierre asincrono.
     */
    fun setDialogoCierre(dialogo: Dialog?)
}
