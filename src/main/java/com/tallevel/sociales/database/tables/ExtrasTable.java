/*
 * Defines the Extras table, which links an article and a product to an extra, with a position and
 * a content type. create builds it, and onUpgrade drops it and rebuilds it empty.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ExtrasTable {
	
	public final static String T_NAME = "Extras";
	
	public final static String ID_ARTICULO = "IdArticulo";
	
	/**
	 * Qualified names such as Extras.IdArticulo tell the columns apart in SQL over both tables,
	 * because ExtraItemTable uses the same IdArticulo and IdExtra names.
	 */
	public final static String ID_ARTICULO_FN = T_NAME + "." + ID_ARTICULO;
	
	public final static String ID_PRODUCTO = "IdProducto";
	
	public final static String ID_EXTRA = "IdExtra";
	
	public final static String ID_EXTRA_FN = T_NAME + "." + ID_EXTRA;
	
	public final static String ORDER = "Position";
	
	public final static String CONTENT_TYPE = "ContentType";
	
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private ExtrasTable() {
	}
	
	public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_NAME + " (" + ID_ARTICULO + " INTEGER NOT NULL, "
        + ID_PRODUCTO + " INTEGER NOT NULL, "
        + ID_EXTRA + " INTEGER NOT NULL, "
        + ORDER + " INTEGER NOT NULL, "
        + CONTENT_TYPE + " INTEGER );");			
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);     
        create(db);
    }
    
}
