/*
 * Defines IncludeRsTable, which stores HTML fragments with a domain, each tied to a news id, a
 * product id and an item index. onUpgrade drops the table and rebuilds it empty.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class IncludeRsTable {
	
	public final static String T_NAME = "IncludeRsTable";
	
	public static final String C_NEWS_ID = "NewsId";
	public static final String C_PRODUCT_ID = "ProductId"; 
	public static final String C_INDEX = "ItemIndex";
	public static final String C_HTML = "Html";
	public static final String C_DOMINIO = "Dominio";
	
	/**
	 * Ends with a comma and a space, so it only fits a column that has another column after it;
	 * the last column, Dominio, carries the closing ");" itself.
	 */
	private static final String INTEGER = " INTEGER, ";
	
	public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_NAME + " (" + C_NEWS_ID + INTEGER
        + C_PRODUCT_ID + INTEGER
        + C_INDEX + INTEGER
        + C_HTML + " TEXT, "
        + C_DOMINIO + " TEXT);"); 			
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);     
        create(db);
    }
    
    
}
