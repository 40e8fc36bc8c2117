/*
 * Defines the MCFotos table of photos, each with an id, a position, a preview URL, a full URL and
 * an optional caption. create is the only method here that touches the database.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public final class MCFotosTable {
	 
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private MCFotosTable() {
	}

	public final static String TABLE_NAME = "MCFotos";
	public final static String COL_ID = "id";
	public final static String COL_POSICION = "posicion";
	public final static String COL_PREVURL = "prevurl";
	public final static String COL_URL =  "url";
	public final static String COL_PIE =  "pie";
			
	/**
	 * Every column except pie is NOT NULL, so an insert that lacks an id, a position, a preview
	 * URL or a full URL is rejected.
	 */
	public static void create(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder("CREATE TABLE ");
		query.append(TABLE_NAME);
		query.append(" (");

		query.append(COL_ID);
		query.append(" INTEGER NOT NULL, ");
		
		query.append(COL_POSICION);
		query.append(" INTEGER NOT NULL, ");

		query.append(COL_PREVURL);
		query.append(" TEXT NOT NULL, ");
		
		query.append(COL_URL);
		query.append(" TEXT NOT NULL, ");
		
		query.append(COL_PIE);
		query.append(" TEXT ");
		
		query.append(");");
		
		db.execSQL(query.toString());
		
	}
				
}
