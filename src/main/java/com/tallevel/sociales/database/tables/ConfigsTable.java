package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stored configuration entries, each a name/value pair with a group and a persist flag.
 */
public final class ConfigsTable {
	public final static String TABLE_NAME = "Configs";
	public final static String COL_CONFIGNAME = "name";
	public final static String COL_VALUE = "value";
	public final static String COL_GROUP = "nodegroup";
	public final static String COL_PERSIST = "persist";
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private ConfigsTable() {
	}
	
	/**
	 * Set up table
	 * 
	 * @param db a SQLiteDatabase object, ready to enter commands
	 */
	public static void create(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder("CREATE TABLE ");
		query.append(TABLE_NAME);
		query.append(" (");

		// Every column is NOT NULL, so an insert that leaves any of them out fails.
		query.append(COL_CONFIGNAME);
		query.append(" TEXT NOT NULL, ");
		
		query.append(COL_VALUE);
		query.append(" TEXT NOT NULL, ");
		
		query.append(COL_GROUP);
		query.append(" INTEGER NOT NULL, ");
		
		query.append(COL_PERSIST);
		query.append(" INTEGER NOT NULL ");
		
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
		// Drops and recreates the table, so all stored settings, including those marked persist,
		// are erased here.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		create(db);
	}
    
}
