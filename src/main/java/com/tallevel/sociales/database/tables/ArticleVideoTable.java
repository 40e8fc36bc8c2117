/*
 * Defines the video article table: the twelve shared columns plus four video columns. Although it
 * extends ArticleTable, create starts from getCreateQuery, so none of ArticleTable's own columns
 * are included. Its T_NAME, C_ID_FN, create and onUpgrade hide the ArticleTable members of the
 * same names.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ArticleVideoTable extends ArticleTable {
	 
	public final static String T_NAME = "ArticleVideoTable";
	public final static String C_ID_FN = T_NAME + "." + BaseArticleTable.C_ID;
	public final static String C_VIDEO_URL = "videoUrl";
	public final static String C_VIDEO_URL_PREV = "videoUrlPrev";
	public final static String C_DISCOVER_URL = "discoverUrl";
	public final static String C_TIPO_VIDEO = "tipoVideo";
		
	public static void create(SQLiteDatabase db) {
        StringBuilder query = getCreateQuery(T_NAME);        
        query.append(C_VIDEO_URL)
        .append(" TEXT, ")
        .append(C_VIDEO_URL_PREV)
        .append(" TEXT, ")
        .append(C_DISCOVER_URL)
        .append(" TEXT, ")
        .append(C_TIPO_VIDEO)
        .append(" INTEGER);");
        db.execSQL(query.toString());
	}
	
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);     
        create(db);
    }	
	
		
	
	
}
