/*
 * Defines the Videos table, which caches video entries: provider id, video, image and discover
 * URLs, and channel and program references. It offers create and drop. idVideo has no key
 * constraint, so the same video can be inserted twice, and keeping rows unique is left to the
 * caller.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class VideoTable {

    public static final String TABLE_NAME = "Videos";

    public static final String COL_ID = "idVideo";
    public static final String COL_ID_PRODUCTO = "idProducto";
    public static final String COL_TITULO = "titulo";
    public static final String COL_TIPO = "tipoVideo";
    public static final String COL_RESUMEN = "resumen";
    public static final String COL_LIBRE = "libre";
    public static final String COL_TIPOWSS = "tipowss";
    public static final String COL_PROVIDER_VIDEO_ID = "ProvideridVideo";
    public static final String COL_VIDEO_URL = "videoUrl";
    public static final String COL_IMG_URL = "imgUrl";
    public static final String COL_DISCOVER_URL = "discoverUrl";

    public static final String COL_IT = "it";

    public static final String COL_ID_CANAL = "idCanal";
    public static final String COL_ID_PROGRAMA = "idPrograma";
    public static final String COL_ID_CAT_PROGRAMA = "idCatPrograma";
    public static final String COL_FEED_URL = "feedUrl";
    public static final String COL_NOMBRE = "nombre";

    private VideoTable() {}

    public static void create(SQLiteDatabase db) {
        // idVideo, idProducto, titulo, tipoVideo and libre are NOT NULL. idCanal, idPrograma and
        // idCatPrograma are TEXT here, while NoticiasTable and PrimeTable declare the program ids
        // INTEGER. Numeric ids written to this table are stored as text.
        String query = "CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INTEGER NOT NULL, "
                + COL_ID_PRODUCTO + " INTEGER NOT NULL, "
                + COL_TITULO + " TEXT NOT NULL, "
                + COL_TIPO + " INTEGER NOT NULL, "
                + COL_RESUMEN + " TEXT, "
                + COL_LIBRE + " INTEGER NOT NULL, "
                + COL_TIPOWSS + " TEXT, "
                + COL_PROVIDER_VIDEO_ID + " TEXT, "
                + COL_VIDEO_URL + " TEXT, "
                + COL_IMG_URL + " TEXT, "
                + COL_DISCOVER_URL + " TEXT, "
                + COL_IT + " TEXT, "
                + COL_ID_CANAL + " TEXT, "
                + COL_ID_PROGRAMA + " TEXT, "
                + COL_ID_CAT_PROGRAMA + " TEXT, "
                + COL_FEED_URL + " TEXT, "
                + COL_NOMBRE + " TEXT);";
        db.execSQL(query);
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
