/*
 * Defines the table ImpresaFoto, with one row per photo of a gallery in a product, holding its
 * position, URL, caption and two text fields. create builds it, and onUpgrade drops and rebuilds
 * it, discarding its rows.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class FotosTable {
	
	public final static String TABLE_NAME = "ImpresaFoto";
	
	public final static String PIE = "Pie";
	
	public final static String URL = "UrlImgGdePrev";
	
	public final static String ID_GALERIA = "IdGaleria";
	
	/**
	 * The qualified form ImpresaFoto.IdGaleria is for SQL in which another table in the same query
	 * also has an IdGaleria column.
	 */
	public final static String ID_GALERIA_FN = TABLE_NAME + "." + ID_GALERIA;
	
	public final static String ID_PRODUCTO = "IdProducto";
	
	public final static String ORDER = "Position";
	
	public final static String IT = "it";
	
	public final static String TIPOWSS = "tipowss";
	
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private FotosTable() {
	}
	
	public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_GALERIA + " INTEGER NOT NULL, "
        + ID_PRODUCTO + " INTEGER NOT NULL, "
        + ORDER + " INTEGER NOT NULL, "
        + URL + " TEXT, "
        + PIE + " TEXT, "
        + IT + " TEXT, "
        + TIPOWSS + " TEXT );");			
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);     
        create(db);
    }
    
}
