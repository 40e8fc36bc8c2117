/*
 * Defines the ExtraItems table, where each row describes one media item tied to an article, an
 * extra and a product, with its position and its video or image fields. Only create and onUpgrade
 * touch the database, and onUpgrade recreates the table empty. The private constructor leaves the
 * class as a holder of column names.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ExtraItemTable {
	
	public final static String TABLE_NAME = "ExtraItems";
	
	public final static String ID_EXTRA = "IdExtra";
	
	public final static String ID_ARTICULO = "IdArticulo";
	
	public final static String ID_PRODUCTO = "IdProducto";

	public final static String ORDER = "Position";
	
	public final static String MEDIA_TYPE = "MediaType";
	
	public final static String VIDEO_TYPE = "VideoType";
	
	public final static String VIDEO_URL = "VideoUrl";
	
	public final static String VIDEO_PROVIDER_ID = "ProviderIdVideo";
	
	public final static String DISCOVER_URL = "DiscoverUrl";
	
	public final static String TIPOWSS = "tipoWss";
	
	public final static String IMAGE_PIE = "imagenPie";
	
	public final static String IMAGE_URL = "imagenUrl";
	
	public final static String IMAGE_MODE = "imagenModo";
	
	public final static String IMAGE_IT = "imagenIt";
	
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private ExtraItemTable() {
	}
	
	public static void create(SQLiteDatabase db) {
        // IdArticulo, IdExtra, IdProducto and Position are required, and every other column may be
        // null. No primary key is declared, so duplicate rows are accepted. The column order in
        // the table differs from the order in which the constants are declared.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_ARTICULO + " INTEGER NOT NULL, "
        + ID_EXTRA + " INTEGER NOT NULL, "
        + ID_PRODUCTO + " INTEGER NOT NULL, "
        + ORDER + " INTEGER NOT NULL, "
        + MEDIA_TYPE + " INTEGER, "
        + VIDEO_TYPE + " INTEGER, "
        + VIDEO_URL + " TEXT, "
        + VIDEO_PROVIDER_ID + " TEXT, "
        + DISCOVER_URL + " TEXT, "
        + TIPOWSS + " TEXT, "
        + IMAGE_PIE + " TEXT, "
        + IMAGE_URL + " TEXT, "
        + IMAGE_MODE + " TEXT, "
        + IMAGE_IT + " TEXT );");
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);     
        create(db);
    }
    
    
}
