/*
 * Creates and rebuilds the table of catalog default keywords, one key/value row each, with a plaza
 * column only in multiplaza mode.
 */
package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase

/**
 * Tabla de las keywords por default del catálogo Nexus que guarda y lee [AdConfigDAO].
 */
object DefaultKeywordsTable {
    const val TABLE_NAME = "default_keywords"

    @JvmField
    val KEY = "key"
    @JvmField
    val VALUE = "value"
    @JvmField
    val ID_PLAZA = "id_plaza"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase, multiplaza: Boolean) {
        // The table has no key or unique constraint, so repeated keys are stored as separate rows.
        val query = ("CREATE TABLE $TABLE_NAME (" +
                "$KEY TEXT, " +
                "$VALUE TEXT" +
                (if (multiplaza) ", $ID_PLAZA TEXT" else "") +
                ");")
        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int, multiplaza: Boolean) {
        // Any upgrade discards every stored keyword, whatever the versions, and multiplaza decides
        // whether the new table has id_plaza.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db, multiplaza)
    }
}
