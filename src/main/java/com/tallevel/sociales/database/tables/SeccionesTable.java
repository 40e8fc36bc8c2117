/*
 * Defines the Seccion table, which stores section metadata such as name, feed URL, visibility,
 * position, checksum, text colour and image URLs. onUpgrade recreates it. No column is
 * constrained, so nulls can appear in any column and duplicate Id values are accepted. Timestamp,
 * Visible, Buscador, Libre and Posicion have INTEGER affinity, and every other column is TEXT.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class SeccionesTable {
    /**
     * The table is named Seccion, not after the class, so queries should take the name from
     * TABLE_NAME.
     */
    public static final String TABLE_NAME = "Seccion";
    public static final String ID = "Id";
    public static final String C_TIPO_PORTADA = "TipoPortada";
    public static final String ID_CATEG = "IdCateg";
    public static final String IS3IDMOD = "is3idmod";
    public static final String IS3IDFP = "Is3idfp";
    public static final String IS3FECHAPUB = "Is3FechaPub";
	public static final String NOMBRE = "Nombre";
    public static final String C_URL_TR = "UrlFeedTR";
	public static final String C_TIMESTAMP = "Timestamp";
	public static final String VISIBLE = "Visible";
	public static final String BUSCADOR = "Buscador";
	public static final String LIBRE = "Libre";
	public static final String POSICION = "Posicion";
	public static final String CHECKSUM = "Checksum";
    public static final String TXT_COLOR = "TxtColor";
    public static final String C_BKG_URL = "BkgUrl";
    public static final String C_HEADER_URL = "HeaderUrl";
    public static final String C_LOGO_URL = "LogoUrl";
    public static final String C_DESCRIPCION = "Descripcion";
    public static final String C_URL_TOOLS = "UrlTools";
    public static final String C_URL_PLAY = "UrlPlay";
    public static final String C_URL_FOTOTIENDA = "UrlFototienda";

    private SeccionesTable() {}

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + ID + " TEXT, "
                + C_TIPO_PORTADA + " TEXT, "
                + ID_CATEG + " TEXT, "
                + IS3IDMOD + " TEXT, "
                + IS3IDFP + " TEXT, "
                + IS3FECHAPUB + " TEXT, "
                + NOMBRE + " TEXT, "
                + C_URL_TR + " TEXT, "
                + C_TIMESTAMP + " INTEGER, "
                + VISIBLE + " INTEGER, "
                + BUSCADOR + " INTEGER, "
                + LIBRE + " INTEGER, "
                + POSICION + " INTEGER, "
                + CHECKSUM + " TEXT, "
                + TXT_COLOR + " TEXT, "
                + C_BKG_URL + " TEXT, "
                + C_HEADER_URL + " TEXT, "
                + C_LOGO_URL + " TEXT, "
                + C_DESCRIPCION + " TEXT, "
                + C_URL_TOOLS + " TEXT, "
                + C_URL_PLAY + " TEXT, "
                + C_URL_FOTOTIENDA + " TEXT);");
    }

    /**
     * Both version numbers are ignored, and the table is dropped before it is recreated, so every
     * upgrade discards all sections. Calling onCreate alone would throw because the table still
     * exists.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
