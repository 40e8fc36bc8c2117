/*
 * Defines the web article table: the twelve shared columns from getCreateQuery plus sourceUrl and
 * addData, with the statement closed after addData. onUpgrade drops the table and calls create, so
 * its rows are lost.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ArticleWebTable extends BaseArticleTable{
	 
	public final static String T_NAME = "ArticleWebTable";
	/**
	 * Qualified id column, ArticleWebTable.id, for SQL over several article tables.
	 */
	public final static String C_ID_FN = T_NAME + "." + BaseArticleTable.C_ID;
	public final static String C_SOURCE_URL = "sourceUrl";
	public final static String C_ADD_DATA = "addData";
		
	public static void create(SQLiteDatabase db) {
        StringBuilder query = getCreateQuery(T_NAME);        
        query.append(C_SOURCE_URL)
        .append(" TEXT, ")
        .append(C_ADD_DATA)
        .append(" INTEGER);");
        db.execSQL(query.toString());
	}
	
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);     
        create(db);
    }	
	
		
	
	
}
