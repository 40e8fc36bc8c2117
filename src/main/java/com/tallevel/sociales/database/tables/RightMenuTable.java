/*
 * Defines the RightMenu table, six TEXT columns with no constraints, and rebuilds it on upgrade.
 */
package com.tallevel.sociales.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class RightMenuTable {
	
	public static final String T_NAME = "RightMenu";
	
	public static final String ID = "Id";
	public static final String COL_TITLE = "Title";
	public static final String COL_IMAGE_URL = "ImageUrl";
	public static final String COL_URL = "Url";
	public static final String COL_MA = "Ma";

	public static final String COL_ANDROID_EXTRAS = "android";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + T_NAME + "(" 
				+ ID + " TEXT, " 
				+ COL_TITLE + " TEXT, "
				+ COL_IMAGE_URL + " TEXT, "
				+ COL_URL + " TEXT, "
				+ COL_MA + " TEXT, "
                + COL_ANDROID_EXTRAS + " TEXT);");
    }

    /**
     * The table is dropped before onCreate runs because onCreate has no IF NOT EXISTS guard and
     * would otherwise throw. Every stored row is lost.
     */
    public static void onUpgrade(SQLiteDatabase db) {	    		
    	db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
	    onCreate(db);
    }
}
