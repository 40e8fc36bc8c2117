/*
 * Holds the column names shared by all four article tables and builds the start of their CREATE
 * TABLE statements. Subclasses pass their own table name to getCreateQuery. They then either
 * append further columns and a closing ");", or strip the trailing comma as ArticleGalleryTable
 * does.
 */
package com.tallevel.sociales.database.tables;

public abstract class BaseArticleTable {

	public final static String C_ID ="id";
	public final static String C_IMAGEN_URL = "imagenUrl";  
	public final static String C_TITULO = "titulo";  
	public final static String C_CATEGORIA = "categoria";  
	public final static String C_RESUMEN = "resumen";  
	public final static String C_FECHA_PUBLICACION = "fechaPublicacion";  
	public final static String C_TIPO_FORMATO = "tipoFormato";  
	public final static String C_URL_CANONICA = "urlc";
	public final static String C_LIBRE = "libre";
	public final static String C_IS3IDFP = "is3idfp";
	public final static String C_IS3FECHAPUB = "is3fechapub";	
	public final static String C_TIPOWSS = "tipowss";

	
	/**
	 * The returned text is not yet valid SQL: it lists twelve columns and ends with ", ". Being
	 * package-private, it can only be called from classes in this package.
	 */
	static StringBuilder getCreateQuery(final String tableName) {
        return new StringBuilder("CREATE TABLE ")
        .append(tableName)
        .append(" (").append(C_ID).append(" INTEGER NOT NULL, ")
        .append(C_IMAGEN_URL).append(" TEXT, ")
        .append(C_TITULO).append(" TEXT, ")
        .append(C_CATEGORIA).append(" TEXT, ")
        .append(C_RESUMEN).append(" TEXT, ")
        .append(C_FECHA_PUBLICACION).append(" TEXT, ")
        .append(C_TIPO_FORMATO).append(" TEXT, ")
        .append(C_URL_CANONICA).append(" TEXT, ")
        .append(C_LIBRE).append(" INTEGER, ")
        .append(C_IS3IDFP).append(" TEXT, ")
        .append(C_IS3FECHAPUB).append(" TEXT, ")
        .append(C_TIPOWSS).append(" TEXT, ");

	}
	
}
