/*
 * Opens the writable database once, at construction, and hands it to a single ConfigDAO whose
 * methods it forwards, dropping their Boolean results. If opening throws SQLiteException, db stays
 * null. The DAO is then built with null, so its methods return early with false or null and
 * nothing is stored.
 */
package com.tallevel.grdroid.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.tallevel.grdroid.log.Log

class GRDatabaseManager(context : Context?) {

    private var db: SQLiteDatabase? = null
    private val confsDAO : ConfigDAO

    init {
        val helper = GRDroidSQLiteHelper(context, null)
        try {
            db = helper.writableDatabase
        } catch (e: SQLiteException) {
            Log.e(TAG, "Error de concurrencia... Se tratara de reusar una BD la ya instanciada... ${e.message}")
            try {
                db?.close()
            } catch (e2: SQLiteException) {
                Log.e(TAG, "Error al utilizar la instancia de BD actual... ${e2.message}")
                db?.close()
            } catch (e3: StackOverflowError) {
                Log.e(TAG, "StackOverflowError Error al utilizar la instancia de BD actual... ${e3.message}")
                db?.close()
            }
        }
        confsDAO = ConfigDAO(db)
    }

    fun saveConfigs(configsContainer: MutableList<ContentValues>?) {
        confsDAO.saveConfigs(configsContainer)
    }

    /**
     * Returns null when the database could not be opened or the name is empty; otherwise this is a
     * prefix match, as ConfigDAO.getConfig does it.
     */
    fun getConfig(configName: String?): Array<String?>? {
        return confsDAO.getConfig(configName)
    }

    fun saveConfig(configName: String?, value: String?, shouldPersist: Boolean) {
        confsDAO.saveConfig(configName, value, shouldPersist)
    }

    companion object {
        private const val TAG = "GRDatabaseManager"
    }

}
