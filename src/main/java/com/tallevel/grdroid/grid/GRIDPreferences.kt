/*
 * Stores a fixed set of string values in one private SharedPreferences file, addressed by the
 * integer constants below rather than by key strings. Each call maps the constant to its key
 * through getKey. An unmapped number makes the setter and deleteGRID return false and makes
 * getGRID return an empty string.
 */
package com.tallevel.grdroid.grid

import android.content.Context
import com.tallevel.grdroid.log.Log

object GRIDPreferences {

    private const val TAG = "GRIDPreferences"

    const val GRID = 0
    const val ERROR = 1
    const val FECHA = 2
    const val REINTENTOS = 3
    const val MAXREINTENTOS = 4
    const val URL = 5

    private const val SPREF = "GR_GRID_test"

    private const val KEY_GRID = "GRID"
    private const val KEY_ERROR = "Error"
    private const val KEY_FECHA = "Fecha"
    private const val KEY_REINTENTOS = "Reintentos"
    private const val KEY_MAXRETRY = "MaxReintentos"
    private const val KEY_URL = "GridURL"

    private const val EMPTY = ""

    /**
     * Returns true only when the id is known, the context is non-null and commit reports that the
     * synchronous write succeeded.
     */
    @JvmStatic
    fun setGRID(context: Context?, idPref: Int, value: String?): Boolean {
        val key = getKey(idPref)
        return key != null && context != null
                && context.getSharedPreferences(SPREF, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit()
    }

    /**
     * Never returns null: a missing key, a null context or any exception all give the empty
     * string.
     */
    @JvmStatic
    fun getGRID(context: Context?, idPref: Int): String {
        var grid: String = EMPTY
        try {
            val key = getKey(idPref)
            if (key != null && context != null) {
                grid = context.getSharedPreferences(SPREF, Context.MODE_PRIVATE)
                    .getString(key, EMPTY)!!
            }
        } catch (e: Exception) {
            Log.e(TAG, "getGRid() :: " + e.message)
        }

        return grid
    }

    /**
     * Stores an empty string instead of removing the key, so getGRID afterwards returns the same
     * empty value as for a key never set.
     */
    fun deleteGRID(context: Context, idPref: Int): Boolean {
        val key = getKey(idPref)
        return if (key != null) {
            context.getSharedPreferences(SPREF, Context.MODE_PRIVATE)
                .edit()
                .putString(key, EMPTY)
                .commit()
        } else false
    }

    private fun getKey(idPref: Int): String? {
        return when (idPref) {
            GRID -> KEY_GRID
            ERROR -> KEY_ERROR
            FECHA -> KEY_FECHA
            REINTENTOS -> KEY_REINTENTOS
            MAXREINTENTOS -> KEY_MAXRETRY
            URL -> KEY_URL
            else -> null
        }
    }
}
