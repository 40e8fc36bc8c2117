/*
 * Describes the NoticiasSeccion table, which links a section id to news items. Each row has a
 * default position, four alternate position and size slots, and style and colour text. The class
 * also offers two ways to reset. delete drops the table, so create must run again before any
 * insert. clean removes every row but keeps the schema.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class NoticiasSeccionTable {


    public static final String TABLE_NAME = "NoticiasSeccion";
    public static final String COL_SECTIONID = "sectionId";
    /**
     * Each _FN constant puts the table name in front of the column, for example
     * NoticiasSeccion.newsId. A query that joins tables sharing a column name such as contentType
     * still resolves to this table.
     */
    public static final String COL_SECTIONID_FN = TABLE_NAME + "." + COL_SECTIONID;

    public static final String COL_SECTION_UID = "sectionUid";
    public static final String COL_NEWSID = "newsId";
    public static final String COL_NEWSID_FN = TABLE_NAME + "." + COL_NEWSID;

    public static final String COL_IDPRODUCTO = "productId";
    public static final String COL_CONTENT_TYPE = "contentType";
    public static final String COL_POS = "posDefault";
    public static final String COL_POS_FN = TABLE_NAME + "." + COL_POS;

    public static final String COL_POS_A = "posA";
    public static final String COL_POS_B = "posB";
    public static final String COL_POS_C = "posC";
    public static final String COL_POS_D = "posD";
    public static final String COL_SIZE_A = "sizeA";
    public static final String COL_SIZE_B = "sizeB";
    public static final String COL_SIZE_C = "sizeC";
    public static final String COL_SIZE_D = "sizeD";
    public static final String COL_STYLE_ID = "styleId";
    public static final String COL_STYLE_NAME = "styleName";
    public static final String COL_RIELCOLOR = "rielColor";
    public static final String COL_SCOLOR = "color";
    public static final String COL_SBORDERCOLOR = "borderColor";
    public static final String COL_TEXTCOLOR = "textColor";

    private NoticiasSeccionTable() {}

    public static void create(SQLiteDatabase db) {

        // sectionId is stored as TEXT while sectionUid is INTEGER. sectionId, newsId, productId
        // and posDefault are NOT NULL, so an insert missing any of them fails. With no key, the
        // table accepts duplicate rows for the same section and news pair.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_SECTIONID + " TEXT NOT NULL, "
                + COL_SECTION_UID + " INTEGER, "
                + COL_NEWSID + " INTEGER NOT NULL, "
                + COL_IDPRODUCTO + " INTEGER NOT NULL, "
                + COL_CONTENT_TYPE + " INTEGER, "
                + COL_POS + " INTEGER NOT NULL, "
                + COL_POS_A + " INTEGER, "
                + COL_POS_B + " INTEGER, "
                + COL_POS_C + " INTEGER, "
                + COL_POS_D + " INTEGER, "
                + COL_SIZE_A + " INTEGER, "
                + COL_SIZE_B + " INTEGER, "
                + COL_SIZE_C + " INTEGER, "
                + COL_SIZE_D + " INTEGER, "
                + COL_STYLE_ID + " INTEGER, "
                + COL_STYLE_NAME + " TEXT, "
                + COL_RIELCOLOR + " TEXT, "
                + COL_SCOLOR + " TEXT, "
                + COL_SBORDERCOLOR + " TEXT, "
                + COL_TEXTCOLOR + " TEXT);");
    }

    public static void delete(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void clean(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }
}
