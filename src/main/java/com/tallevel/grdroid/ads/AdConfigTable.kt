/*
 * Defines the SQLite schema for stored ad configurations: the column names, which code that reads
 * and writes rows shares, and the create and upgrade hooks. onUpgrade drops the table and
 * recreates it, so every stored row is lost on any version change.
 */
package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase

object AdConfigTable {
    const val TABLE_NAME = "adConfig"

    @JvmField
    val ID = "IdConfig"
    @JvmField
    val CIERRE_TST = "CierreTimestamp"
    @JvmField
    val URL = "URL"
    @JvmField
    val CADUCIDAD = "Caducidad"
    @JvmField
    val TIEMPO = "Tiempo"
    @JvmField
    val CERRABLE = "Cerrable"
    @JvmField
    val VISIBLE = "Visible"
    @JvmField
    val ANIMACION = "Animacion"
    @JvmField
    val INDICE = "Indice"
    @JvmField
    val ARR_CONTAINER_HEIGHT = "ArrContainerHeight"
    @JvmField
    val POSICION = "Posicion"
    @JvmField
    val ARR_NEXUS_INDEX = "ArrNexusIndex"
    @JvmField
    val ADTYPE = "adType"
    @JvmField
    val AD_BROWSE_OUT = "adBrowseOut"
    @JvmField
    val AD_SHOW_ALWAYS = "adShowAlways"
    @JvmField
    val P_SEGMENTATION = "ps"

    @JvmStatic
    fun onCreate(db: SQLiteDatabase) {
        // Only IdConfig, Posicion and URL are NOT NULL, so an insert lacking one of them fails.
        // ArrContainerHeight and ArrNexusIndex are TEXT columns, so their arrays must be turned
        // into a string before storing.
        val query = ("CREATE TABLE $TABLE_NAME (" +
                "$ID INTEGER NOT NULL, " +
                "$POSICION TEXT NOT NULL, " +
                "$URL TEXT NOT NULL, " +
                "$INDICE INTEGER, " +
                "$TIEMPO INTEGER, " +
                "$CADUCIDAD INTEGER, " +
                "$CERRABLE INTEGER, " +
                "$VISIBLE INTEGER, " +
                "$ANIMACION INTEGER, " +
                "$ARR_CONTAINER_HEIGHT TEXT, " +
                "$CIERRE_TST INTEGER, " +
                "$P_SEGMENTATION INTEGER, " +
                "$ARR_NEXUS_INDEX TEXT, " +
                "$ADTYPE INTEGER," +
                " $AD_BROWSE_OUT INTEGER, " +
                "$AD_SHOW_ALWAYS INTEGER" +
                ");")
        db.execSQL(query)
    }

    @JvmStatic
    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF EXISTS lets this run even when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
