/*
 * Defines the Styles table, in which each row holds one property of a named style. The optional
 * integer values cover colour, background colour, size, margin, radius, layout, bold, scale and
 * always. The class can create or drop the table.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class StylesTable {

    public static final String TABLE_NAME = "Styles";
    public static final String COL_STYLE_ID = "styleId";
    public static final String COL_STYLE = "style";
    public static final String COL_PROPERTY = "property";
    public static final String COL_GROUP = "grupo";
    public static final String COL_COLOR = "color";
    public static final String COL_BGCOLOR = "bgcolor";
    public static final String COL_SIZE = "size";
    public static final String COL_MARGIN = "margin";
    public static final String COL_RADIUS = "radius";
    public static final String COL_LAYOUT = "layout";
    public static final String COL_BOLD = "bold";
    public static final String COL_SCALE = "scale";
    public static final String COL_ALWAYS = "always";

    private StylesTable()  {}

    public static void create (SQLiteDatabase db) {
        // style, styleId, property and grupo are NOT NULL. color and bgcolor are INTEGER columns,
        // so colours are stored as numbers here, unlike the TEXT colour columns in the section and
        // riel tables. With no key, several rows can share the same styleId and property.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_STYLE + " TEXT NOT NULL, "
                + COL_STYLE_ID + " INTEGER NOT NULL, "
                + COL_PROPERTY + " TEXT NOT NULL, "
                + COL_GROUP + " INTEGER NOT NULL, "
                + COL_COLOR + " INTEGER, "
                + COL_BGCOLOR + " INTEGER, "
                + COL_SIZE + " INTEGER, "
                + COL_MARGIN + " INTEGER, "
                + COL_RADIUS + " INTEGER, "
                + COL_LAYOUT + " INTEGER, "
                + COL_BOLD + " INTEGER, "
                + COL_SCALE + " INTEGER, "
                + COL_ALWAYS + " INTEGER);");
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
