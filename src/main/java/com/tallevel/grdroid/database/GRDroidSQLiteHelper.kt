/*
 * Opens GRDroid.db with InfoGR.getVersionCode as the schema version, so each higher value triggers
 * onUpgrade, which recreates Configs and clears its rows. Both database getters are synchronized
 * on the helper. A null context throws at construction.
 */
package com.tallevel.grdroid.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tallevel.grdroid.utilerias.InfoGR

class GRDroidSQLiteHelper @JvmOverloads constructor(context: Context?, factory: SQLiteDatabase.CursorFactory? = null) : SQLiteOpenHelper(context!!, DATABASE_NAME, factory, InfoGR.getVersionCode(context)) {

    override fun onCreate(db: SQLiteDatabase) {
        ConfigTable.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ConfigTable.onUpgrade(db, oldVersion, newVersion)
    }

    @Synchronized
    override fun getReadableDatabase(): SQLiteDatabase {
        return super.getReadableDatabase()
    }

    @Synchronized
    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }

    companion object {
        private const val DATABASE_NAME = "GRDroid.db"
    }
}
