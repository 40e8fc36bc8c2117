/*
 * Creates and rebuilds the table that holds one row per Nexus placement, with its keywords kept in
 * the two text columns kw_keys and kw_values.
 */
package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase

/**
 * Tabla del catálogo de placements Nexus que guarda y lee [AdConfigDAO].
 */
object NexusCatalogTable {
    const val TABLE_NAME = "catalogo_nexus"

    @JvmField
    val INDEX = "idx"
    @JvmField
    val PLACEMENT_ID = "placement_id"
    @JvmField
    val WIDTH = "width"
    @JvmField
    val HEIGHT = "height"
    @JvmField
    val INVENTORY_CODE = "inventory_code"
    @JvmField
    val KW_KEYS = "kw_keys"
    @JvmField
    val KW_VALUES = "kw_values"
    @JvmField
    val ID_PLAZA = "id_plaza"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase, multiplaza: Boolean) {
        // The plaza column exists only in multiplaza mode, the only mode in which the DAO writes it.
        val query = ("CREATE TABLE $TABLE_NAME (" +
                "$INDEX INTEGER, " +
                "$PLACEMENT_ID TEXT, " +
                "$WIDTH INTEGER, " +
                "$HEIGHT INTEGER, " +
                "$INVENTORY_CODE TEXT, " +
                "$KW_KEYS TEXT, " +
                "$KW_VALUES TEXT" +
                (if (multiplaza) ", $ID_PLAZA TEXT" else "") +
                ");")
        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int, multiplaza: Boolean) {
        // Any upgrade drops the table with its rows and recreates it empty, whatever the versions.
        // multiplaza must match the mode in which the DAO writes.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db, multiplaza)
    }
}
