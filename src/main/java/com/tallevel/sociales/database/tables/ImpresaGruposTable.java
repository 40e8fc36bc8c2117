/*
 * Defines the ImpresaGrupos table, with one row per group holding descriptive, publication and
 * display fields. create builds it, and onUpgrade drops and rebuilds it, discarding every stored
 * row. The private constructor limits the class to its column names and these two methods.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ImpresaGruposTable {
	
	public final static String TABLE_NAME = "ImpresaGrupos";
	
	public final static String COL_ID_GRUPO = "idGrupo";
	
	public final static String COL_DESCRIPCION = "Descripcion";
	
	public final static String COL_NOMBRE = "Nombre";
	
	public final static String COL_NOMBRE_OAS = "NombreOAS";
	
	public final static String COL_DISPLAY = "Display";
	
	public final static String COL_CHECKSUM = "Checksum";
	
	/**
	 * idEI is TEXT here, while ImpresaPaginaTable declares its idEI as INTEGER NOT NULL.
	 */
	public final static String COL_ID_EI = "idEI";
	
	public final static String COL_FECHA_PUB = "FechaPub";
	
	public final static String COL_PAGINAS_UNIDAS = "PaginasUnidas";
	
	public final static String COL_ASPECTO = "Aspecto";
	
	public final static String COL_PERIODICIDAD = "Periodicidad";
	
	public final static String COL_DIRECTORIO = "Directorio";
	
	public final static String COL_PREVISTA = "Prevista";
	
	public final static String COL_URL_CANONICA = "urlc";

	public final static String COL_LIBRE = "Libre";
	
	public final static String COL_ORDEN = "Orden";
	
	/*
	 * Private constructor to prevent instantiation of this class
	 */
	private ImpresaGruposTable() {
	}
	
	public static void create(SQLiteDatabase db) {
        // Only idGrupo and Orden are NOT NULL. Every other column is TEXT, including Checksum,
        // FechaPub and Libre, so values stored there sort as text, for example '10' before '9'. No
        // primary key is declared, so two rows may share an idGrupo.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COL_ID_GRUPO + " INTEGER NOT NULL, "
        + COL_DESCRIPCION + " TEXT, "
        + COL_NOMBRE + " TEXT, "
        + COL_NOMBRE_OAS + " TEXT, "
        + COL_DISPLAY + " TEXT, "
        + COL_CHECKSUM + " TEXT, "
        + COL_ID_EI + " TEXT, "
        + COL_FECHA_PUB + " TEXT, "
        + COL_PAGINAS_UNIDAS + " TEXT, "
        + COL_ASPECTO + " TEXT, "
        + COL_PERIODICIDAD + " TEXT, "
        + COL_DIRECTORIO + " TEXT, "
        + COL_PREVISTA + " TEXT, "
        + COL_URL_CANONICA + " TEXT, "
        + COL_LIBRE + " TEXT, "
        + COL_ORDEN + " INTEGER NOT NULL );");			
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);     
        create(db);
    }
    
}
