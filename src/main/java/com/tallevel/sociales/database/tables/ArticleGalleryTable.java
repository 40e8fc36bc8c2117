/*
 * Creates, and on upgrade drops and recreates, the gallery article table, which has only the
 * twelve shared columns from BaseArticleTable.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ArticleGalleryTable extends BaseArticleTable{
	 
	public final static String T_NAME = "ArticleGalleryTable";
	public final static String C_ID_FN = T_NAME + "." + BaseArticleTable.C_ID;
		
	public static void create(SQLiteDatabase db) {
		StringBuilder query = getCreateQuery(T_NAME);
		// remove last comma
		query.delete(query.length()-2, query.length()-1).append(");");
        db.execSQL(query.toString());
	}
	
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);     
        create(db);
    }	
	
		
	
	
}
