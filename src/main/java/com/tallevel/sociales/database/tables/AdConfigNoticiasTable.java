package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the adConfigNoticias table; the ID constant is not one of the columns created here.
 */
public class AdConfigNoticiasTable {

	public static final String TABLE_NAME = "adConfigNoticias";
	public static final String ID = "IdConfig";
	public static final String ID_SECCION = "IdSeccion";
	public static final String POSICION = "Posicion";
	public static final String ARR_TOP = "ArrTopPadding";
	public static final String ARR_NEXUS_INDEX = "ArrNexusIndex";
	
	private AdConfigNoticiasTable() {
	}
	
	/**
	 * Set up table
	 * 
	 * @param db a SQLiteDatabase object, ready to enter commands
	 */
	public static void onCreate(SQLiteDatabase db) {
		StringBuilder query = new StringBuilder("CREATE TABLE ");
		query.append(TABLE_NAME);
		query.append(" (");

		query.append(ID_SECCION);
		query.append(" INTEGER, ");
		
		query.append(POSICION);
		// Posicion is the only required column; the other columns accept nulls.
		query.append(" TEXT NOT NULL, ");
		
		query.append(ARR_TOP);
		query.append(" INTEGER, ");
		
		query.append(ARR_NEXUS_INDEX);
		query.append(" TEXT");
		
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
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}


}
