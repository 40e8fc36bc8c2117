package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Categories keyed by idCompound, which also serves as SQLite's rowid because it is an INTEGER
 * PRIMARY KEY.
 */
public class CategoriaSeccionTable {

	public final static String T_NAME = "CategoriaSeccion";
	public final static String C_ID_COMPOUND = "idCompound";
	public final static String C_NAME = "name";
	public final static String C_FEED_URL = "feedUrl"; 
	public final static String C_ORDEN = "Orden";
	
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private CategoriaSeccionTable() {
	}
	
	/**
	 * Set up table
	 * 
	 * @param db a SQLiteDatabase object, ready to enter commands
	 */
	public static void onCreate(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder("CREATE TABLE ");
		query.append(T_NAME);
		query.append(" (");

		query.append(C_ID_COMPOUND);
		// Inserting a row with an idCompound that already exists fails with a constraint error
		// rather than adding a duplicate.
		query.append(" INTEGER PRIMARY KEY NOT NULL, ");
		
		query.append(C_NAME);
		query.append(" TEXT, ");
		
		query.append(C_FEED_URL);
		query.append(" TEXT, ");
		
		query.append(C_ORDEN);
		query.append(" INTEGER");
		
		query.append(");");

		db.execSQL(query.toString());

	}
	
	/**
	 * Upgrade this database table to a new version. It drops existing table and recreates it.
	 * 
	 * @param db A SQLiteDatabase object, ready to start executing commands
	 * @param oldVersion The old "Version" number
	 * @param newVersion The new, current version number for this table
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
		onCreate(db);
	}

	
}
