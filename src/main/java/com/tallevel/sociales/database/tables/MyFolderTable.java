/*
 * Holds the MyFolder table schema, which has three columns with no constraints, along with copies
 * of those names qualified by the table name. It also has the statements that create the table on
 * a fresh database or add it during an upgrade.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class MyFolderTable {

    public static final String T_NAME = "MyFolder";
    public static final String C_ID_NEWS = "idNews";
    public static final String C_ID_NEWS_FN = T_NAME + "." + C_ID_NEWS;
    public static final String C_CONTENT_TYPE = "contentType";
    public static final String C_CONTENT_TYPE_FN = T_NAME + "." + C_CONTENT_TYPE;
    public static final String C_TIPOWSS = "tipowss";
    public static final String C_TIPOWSS_FN = T_NAME + "." + C_TIPOWSS;

    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_NAME + "("
                + C_ID_NEWS + " INTEGER, "
                + C_CONTENT_TYPE + " INTEGER, "
                + C_TIPOWSS + " TEXT);");
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        // IF NOT EXISTS means an upgrade leaves an existing MyFolder table and its rows untouched.
        // Neither version argument is read.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_NAME + "("
                + C_ID_NEWS + " INTEGER, "
                + C_CONTENT_TYPE + " INTEGER, "
                + C_TIPOWSS + " TEXT);");
    }

}
