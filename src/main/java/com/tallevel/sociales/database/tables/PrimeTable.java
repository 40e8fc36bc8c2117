/*
 * Defines the PrimeTable schema, whose rows hold news, product and video fields for a media entry,
 * and rebuilds it on upgrade. The CREATE statement is built from two private fragments that each
 * end in a comma and a space, so every column except the last takes one of them. upgrade drops and
 * recreates the table whatever the version numbers, so all stored rows are lost.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class PrimeTable {
    public static final String T_NAME = "PrimeTable";
    public static final String C_ID = "Id";
    public static final String C_ID_FN = T_NAME + "." + C_ID;
    public static final String C_NEWS_ID = "NewsId";
    public static final String C_NEWS_ID_FN = T_NAME + "." + C_NEWS_ID;
    public static final String C_PRODUCT_ID = "ProductId";
    public static final String C_MEDIA_TYPE = "MediaType";
    public static final String C_TIPO_VIDEO = "TipoVideo";
    public static final String C_IS3IDFP = "Is3idfp";
    public static final String C_IS3FECHAPUB = "Is3fechapub";
    public static final String C_VIDEO_URL = "VideoUrl";
    public static final String C_PROVIDER_ID_VIDEO = "ProviderIdVideo";

    public static final String C_FEED_URL = "feedUrl";

    public static final String C_CATEGORIA = "Categoria";
    public static final String C_IMAGEN_URL = "ImagenUrl";
    public static final String C_TITULO = "Titulo";
    public static final String C_RESUMEN = "Resumen";
    public static final String C_DISCOVER_URL = "DiscoverUrl";
    public static final String C_SHARE_PATH = "SharePath";
    public static final String C_PIE = "Pie";

    public static final String C_ID_CAT_PROGRAMA  = "idCatPrograma";
    public static final String C_ID_PROGRAMA  = "idPrograma";

    /**
     * Appended after a column name: C_ID + INTEGER gives "Id INTEGER, ", ready for the next column
     * to follow.
     */
    private static String INTEGER = " INTEGER, ";

    private static String TEXT = " TEXT, ";

    private PrimeTable() {
	}

    public static void create(SQLiteDatabase db) {
        // The final column uses the literal " TEXT);" instead of the TEXT fragment. The fragment
        // would leave a trailing comma and no closing parenthesis, which is invalid SQL.
        db.execSQL("CREATE TABLE " + T_NAME + " ("
                + C_ID + INTEGER
                + C_NEWS_ID + INTEGER
                + C_PRODUCT_ID + INTEGER
                + C_MEDIA_TYPE + INTEGER
                + C_TIPO_VIDEO + INTEGER
                + C_IS3IDFP + TEXT
                + C_IS3FECHAPUB + TEXT
                + C_VIDEO_URL + TEXT
                + C_PROVIDER_ID_VIDEO + TEXT
                + C_CATEGORIA + TEXT
                + C_IMAGEN_URL + TEXT
                + C_TITULO + TEXT
                + C_RESUMEN + TEXT
                + C_DISCOVER_URL + TEXT
                + C_SHARE_PATH + TEXT
                + C_PIE + TEXT
                + C_ID_CAT_PROGRAMA + INTEGER
                + C_ID_PROGRAMA + INTEGER
                + C_FEED_URL + " TEXT);");
    }

    @SuppressWarnings("unused")
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
        create(db);
    }
}
