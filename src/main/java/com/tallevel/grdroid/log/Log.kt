package com.tallevel.grdroid.log

import android.content.Context

/**
 * Clase encargada de escribir Logs.
 */
object Log {
    private const val NO_MSG = "GRDroid: exception message not defined."
    private const val LOG = "GRLog"
    /**
     * Compile-time switch: when false every logging method below becomes a no-op.
     */
    private const val showLOG = true
    /**
     * Saving to a file is off; saveLog and GRLog write nothing.
     */
    private const val saveLOG = false

    /**
     * Mostrar un mensaje cuando se le pase un mensaje de parametro de error importante
     *
     * @param tag es el nombre de la clase que esta llamando al Logs
     * @param string es el mensaje que se le pase en la clase que lo este llamando
     */
    @JvmStatic
    fun i(tag: String, string: String?) {
        if (showLOG) {
            // A null message is replaced by NO_MSG so android.util.Log never receives null.
            if (string == null) {
                android.util.Log.i(tag, NO_MSG)
            } else {
                android.util.Log.i(tag, string)
            }
        }
    }

    /**
     * Mostrar un mensaje cuando se encuentre un error
     *
     * @param tag es el nombre de la clase que esta llamando al Logs
     * @param string es el mensaje que se le pase en la clase que lo este llamando
     */
    @JvmStatic
    fun e(tag: String, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.e(tag, NO_MSG)
            } else {
                android.util.Log.e(tag, string)
            }
        }
    }

    /**
     * Mostrar un mensaje
     *
     * @param tag es el nombre de la clase que esta llamando al Logs
     * @param string es el mensaje que se le pase en la clase que lo este llamando
     */
    @JvmStatic
    fun d(tag: String, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.d(tag, NO_MSG)
            } else {
                android.util.Log.d(tag, string)
            }
        }
    }

    /**
     * Mostrar un mensaje cuando el mensaje es menos importante
     *
     * @param tag es el nombre de la clase que esta llamando al Logs
     * @param string es el mensaje que se le pase en la clase que lo este llamando
     */
    @JvmStatic
    fun v(tag: String, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.v(tag, NO_MSG)
            } else {
                android.util.Log.v(tag, string)
            }
        }
    }

    /**
     * Mostrar un mensaje de peligro
     *
     * @param tag es el nombre de la clase que esta llamando al Logs
     * @param string es el mensaje que se le pase en la clase que lo este llamando
     */
    @JvmStatic
    fun w(tag: String, string: String?) {
        if (showLOG) {
            if (string == null) {
                android.util.Log.w(tag, NO_MSG)
            } else {
                android.util.Log.w(tag, string)
            }
        }
    }

    /**
     * Mostrar un mensaje cuando se encuentre un error
     *
     * @param tag es el nombre de la clase que esta llamando al Logs
     * @param string es el mensaje que se le pase en la clase que lo este llamando
     */
    @JvmStatic
    fun joc(tag: String, string: String?) {
        // Logs at error level exactly like e; the same null handling applies.
        if (showLOG) {
            if (string == null) {
                android.util.Log.e(tag, NO_MSG)
            } else {
                android.util.Log.e(tag, string)
            }
        }
    }

    /**
     * El guardado del Log está deshabilitado; solo avisa que saveLOG está apagado.
     */
    private fun saveLog(mContext: Context, content: String) {
        // Only reports that saving is disabled; content is ignored.
        i(LOG, "saveLOG is false")
    }

    /**
     * Kept callable so callers compile, but it has no effect.
     */
    @JvmStatic
    fun GRLog(mContext: Context, message: String) {
        // Sin efecto: el registro en archivo está deshabilitado.
    }
}
