/*
 * Defines the MiCarpeta table schema: its column names as shared constants and one static method
 * that runs the CREATE TABLE statement on a given database. Each constant's value is the stored
 * column name. Changing a value therefore changes the schema, and databases already on the device
 * keep the old name until the table is rebuilt.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public final class MiCarpetaTable {

    public static final String TABLE_NAME = "MiCarpeta";

    public static final String COL_ID         = "id";
    public static final String COL_TITULO     = "titulo";
    public static final String COL_SECCION    = "seccion";
    public static final String COL_RESUMEN    = "resumen";
    public static final String COL_PREVURL    = "prevurl";
    public static final String COL_PREVURLGDE = "prevurlgde";
    public static final String COL_SUBURBANA  = "suburbana";
    public static final String COL_UL         = "ul";
    public static final String COL_CONTENIDO  = "contenido";
    public static final String COL_IS3IDFP    = "is3idfp";
    public static final String COL_IS3FECHA   = "is3fechapub";
    public static final String COL_POSITION   = "position";
    public static final String COL_MCTYPE     = "tipocontenido";
    public static final String COL_ORDER      = "orden";

    private MiCarpetaTable() {
    }

    /**
     * This CREATE TABLE has no IF NOT EXISTS, so execSQL throws an SQLException when MiCarpeta
     * already exists. The table has no key, so it accepts duplicate id rows. Every insert must
     * supply each NOT NULL column, for example titulo, prevurl, tipocontenido and orden. Position
     * may stay null.
     */
    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INTEGER NOT NULL, "
                + COL_TITULO + " TEXT NOT NULL, "
                + COL_SECCION + " TEXT, "
                + COL_RESUMEN + " TEXT, "
                + COL_PREVURL + " TEXT NOT NULL, "
                + COL_PREVURLGDE + " TEXT NOT NULL, "
                + COL_SUBURBANA + " TEXT NOT NULL, "
                + COL_UL + " TEXT, "
                + COL_CONTENIDO + " TEXT, "
                + COL_IS3IDFP + " TEXT NOT NULL, "
                + COL_IS3FECHA + " TEXT NOT NULL, "
                + COL_POSITION + " INTEGER, "
                + COL_MCTYPE + " INTEGER NOT NULL, "
                + COL_ORDER + " INTEGER NOT NULL );");
    }
}
