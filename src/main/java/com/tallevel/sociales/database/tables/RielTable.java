/*
 * Defines the Rieles table, whose rows place a news item at a position within a riel, with a style
 * id and two colour strings. It offers three operations: create builds the table, delete drops it
 * and clean empties it.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class RielTable {

    public static final String TABLE_NAME = "Rieles";
    public static final String COL_ID_RIEL = "rielId";
    public static final String COL_ID_RIEL_FN = TABLE_NAME + "." + COL_ID_RIEL;
    public static final String COL_ORDER = "position";
    public static final String COL_ID_NEWS = "newsId";
    public static final String COL_ID_NEWS_FN = TABLE_NAME + "." + COL_ID_NEWS;
    public static final String COL_ID_PRODUCT = "productId";
    public static final String COL_CONTENT_TYPE = "contentType";
    public static final String COL_STYLE_ID = "styleId";
    public static final String COL_STYLE_BKG_COLOR = "styleBkgColor";
    public static final String COL_STYLE_TXT_COLOR = "styleTxtColor";

    public static void create(SQLiteDatabase db) {

        // Every column except the two colour strings is NOT NULL. Each insert must supply riel,
        // news, product, content type, position and style id. The constant COL_ORDER maps to the
        // column named position.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID_RIEL + " INTEGER NOT NULL, "
                + COL_ID_NEWS + " INTEGER NOT NULL, "
                + COL_ID_PRODUCT + " INTEGER NOT NULL, "
                + COL_CONTENT_TYPE + " INTEGER NOT NULL, "
                + COL_ORDER + " INTEGER NOT NULL, "
                + COL_STYLE_ID + " INTEGER NOT NULL, "
                + COL_STYLE_BKG_COLOR + " TEXT, "
                + COL_STYLE_TXT_COLOR + " TEXT);");
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void clean(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }
}
