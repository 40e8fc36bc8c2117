/*
 * Defines the main article table: the twelve shared columns from getCreateQuery, followed by
 * sixteen article columns, the last of which closes the statement. onUpgrade drops the table,
 * which loses its rows, and then calls create.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class ArticleTable extends BaseArticleTable{
	 
	public final static String T_NAME = "ArticleTable";
	/**
	 * The table-qualified id column, ArticleTable.id, tells this table's id apart in SQL over
	 * several article tables, since each of them has an id column.
	 */
	public final static String C_ID_FN = T_NAME + "." + BaseArticleTable.C_ID;
	public final static String C_MODO_FG = "modoFg";
	public final static String C_TOTAL_FG = "totalFg";
	public final static String C_TITULO_DETALLE = "tituloDetalle"; 
    public final static String C_AUTOR = "autor";  
    public final static String C_CIUDAD = "ciudad";  
    public final static String C_FECHA_HORA = "fechaHora";  
    public final static String C_IMAGEN_URL_DETALLE = "imagenUrlDetalle";
    public final static String C_ID_PRODUCTO = "idProducto";
    public final static String C_ID_PLAZA = "idPlaza";
    public final static String C_TEXTO = "texto";
    public final static String C_AUDIO_SHARE_PATH = "audioSherePath";
    public final static String C_AUDIO_URL = "audioUrl";
    public final static String C_ES_OPINION = "esOpinion";
    public final static String C_PORTADA_OPINION = "portadaOpinion";
    public final static String C_EXTRAS_TITULO = "extrasTitulo";
    public final static String C_EXTRAS_INDEX = "extrasIndex";
		
	/**
	 * The appended text must start right after the ", " that getCreateQuery leaves and must end
	 * with ");". A new column therefore goes before extrasIndex or takes over the closing text. No
	 * primary key is declared and id is only NOT NULL, so repeated ids are accepted.
	 */
	public static void create(SQLiteDatabase db) {
		StringBuilder query = getCreateQuery(T_NAME);
        query.append(C_MODO_FG)
        .append(" INTEGER, ")
        .append(C_TOTAL_FG)
        .append(" INTEGER, ")
        .append(C_TITULO_DETALLE)
        .append(" TEXT, ")
        .append(C_AUTOR)
        .append(" TEXT, ")
        .append(C_CIUDAD)
        .append(" TEXT, ")
        .append(C_FECHA_HORA)
        .append(" TEXT, ")
        .append(C_IMAGEN_URL_DETALLE)
        .append(" TEXT, ")
        .append(C_ID_PRODUCTO)
        .append(" INTEGER, ")
        .append(C_ID_PLAZA)
        .append(" INTEGER, ")
        .append(C_TEXTO)
        .append(" TEXT, ")
        .append(C_AUDIO_SHARE_PATH)
        .append(" TEXT, ")
        .append(C_AUDIO_URL)
        .append(" TEXT, ")
		.append(C_ES_OPINION)
		.append(" INTEGER, ")
		.append(C_PORTADA_OPINION)
		.append(" TEXT, ")
		.append(C_EXTRAS_TITULO)
		.append(" TEXT, ")
		.append(C_EXTRAS_INDEX)
		.append(" INTEGER );");
        db.execSQL(query.toString());
	}
	
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);     
        // This static call always binds to ArticleTable.create, even when reached through
        // ArticleVideoTable, which declares its own create and onUpgrade.
        create(db);
    }	
	
    
	
}
