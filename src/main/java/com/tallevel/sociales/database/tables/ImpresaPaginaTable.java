/*
 * Defines the ImpresaPagina table, with one row per page holding thumbnail, PDF and interactive
 * URLs, tied to idEI and placed by Orden. create builds it, and onUpgrade drops and rebuilds it
 * empty.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ImpresaPaginaTable {
	
	public final static String TABLE_NAME = "ImpresaPagina";
	
	public final static String NUM_PAG = "NumPag";
	
	public final static String THUMB_URL = "ThumbUrl";
	
	public final static String PDF_URL = "PdfUrl";
	
	public final static String IS3_FECHA = "Is3FechaPub";
	
	public final static String IS3IDFP = "Is3IdFp";
	
	public final static String INTERACTIVA_URL = "interactivaUrl";
	
	public final static String ORDEN = "Orden";
	
	public final static String ID_EI = "idEI";
	
	public final static String TABLOIDE = "tabloide";
	
	public final static String TIPOWSS = "tipowss";
	
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private ImpresaPaginaTable() {
	}
	
	public static void create(SQLiteDatabase db) {
        // idEI and Orden are the only required columns. NumPag is TEXT, so it sorts as text, for
        // example '10' before '2', while Orden, an INTEGER, sorts numerically.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_EI + " INTEGER NOT NULL, "
        + NUM_PAG + " TEXT, "
        + THUMB_URL + " TEXT, "
        + PDF_URL + " TEXT, "
        + IS3_FECHA + " TEXT, "
        + IS3IDFP + " TEXT, "
        + INTERACTIVA_URL + " TEXT, "
        + TABLOIDE + " TEXT, "
        + TIPOWSS + " TEXT, "
        + ORDEN + " INTEGER NOT NULL );");			
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);     
        create(db);
    }
    
}
