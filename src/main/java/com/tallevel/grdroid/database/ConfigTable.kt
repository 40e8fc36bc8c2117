/*
 * Builds the Configs schema of four NOT NULL columns from DAO type fragments, and recreates it on
 * upgrade, which drops every stored row, including those marked persist.
 */
package com.tallevel.grdroid.database

import android.database.sqlite.SQLiteDatabase
import com.tallevel.grdroid.database.DAO.PRM_INTEGERNN
import com.tallevel.grdroid.database.DAO.PRM_TXTNN
import kotlin.jvm.JvmStatic

object ConfigTable {
    const val TABLE_NAME = "Configs"
    const val COL_CONFIGNAME = "name"
    const val COL_VALUE = "value"
    const val COL_GROUP = "nodegroup"
    const val COL_PERSIST = "persist"

    @JvmStatic
    fun onCreate(db : SQLiteDatabase) {
        // Each type fragment ends with ", " so the columns join directly, giving CREATE TABLE IF
        // NOT EXISTS Configs (name TEXT NOT NULL, value TEXT NOT NULL, nodegroup INTEGER NOT NULL,
        // persist INTEGER NOT NULL );
        val builder = StringBuilder()
        builder.append("CREATE TABLE IF NOT EXISTS ")
        builder.append(TABLE_NAME)
        builder.append(" (")
        builder.append(COL_CONFIGNAME)
        builder.append(PRM_TXTNN)
        builder.append(COL_VALUE)
        builder.append(PRM_TXTNN)
        builder.append(COL_GROUP)
        builder.append(PRM_INTEGERNN)
        builder.append(COL_PERSIST)
        builder.append(PRM_INTEGERNN)
        // drop the trailing ", " left by the last column
        builder.delete(builder.length -2, builder.length)
        builder.append(" );")
        db.execSQL(builder.toString())
    }

    @JvmStatic
    fun onUpgrade(db : SQLiteDatabase, oldVersion : Int, newVersion : Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
