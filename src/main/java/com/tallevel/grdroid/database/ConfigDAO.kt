/*
 * Reads and writes name/value rows of the Configs table through the given SQLiteDatabase; when
 * that is null, every method returns early. saveConfigs replaces all non-persistent rows in one
 * transaction. saveConfig updates a row by exact name or inserts it with a new group number.
 * getConfig returns the values whose names start with a prefix.
 */
package com.tallevel.grdroid.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.tallevel.grdroid.database.ConfigTable.COL_CONFIGNAME
import com.tallevel.grdroid.database.ConfigTable.COL_GROUP
import com.tallevel.grdroid.database.ConfigTable.COL_PERSIST
import com.tallevel.grdroid.database.ConfigTable.COL_VALUE
import com.tallevel.grdroid.database.ConfigTable.TABLE_NAME
import com.tallevel.grdroid.database.DAO.PRM_EQL
import com.tallevel.grdroid.database.DAO.PRM_LIKE
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

class ConfigDAO(private val db: SQLiteDatabase?) {

    fun saveConfigs(container : MutableList<ContentValues>?) : Boolean {
        if (db == null || container == null) {
            return false
        }
        try {
            db.beginTransaction()
            // The delete and all inserts share one transaction, so an exception rolls back the
            // delete too and false is returned; db.insert signals a bad row by returning -1, which
            // does not abort the batch.
            db.delete(TABLE_NAME, PRM_PERSIST, arrayOf("0"))
            var i=0
            val lenght = container.size
            while (i < lenght) {
                db.insert(TABLE_NAME, null, container[i])
                ++i
            }
            db.setTransactionSuccessful()
            return true
        } catch (e : Exception) {
            Log.e(TAG, "Exception saving startup configs ${e.message}")
        } finally {
            db.endTransaction()
        }
        return false
    }

    fun getConfig(parameter: String?): Array<String?>? {
        if (db == null || Utilities.isNullorEmpty(parameter)) {
            return null
        }
        val value: Array<String?>
        try {
            // The argument is a prefix: LIKE "name%" matches every name starting with it, ordered
            // by name then group, so "ads" also returns "adsKey", and % or _ inside the argument
            // act as wildcards.
            val cursor =
                db.query(TABLE_NAME, arrayOf(COL_VALUE), PRM_NAME, arrayOf("$parameter%"), null, null, "$COL_CONFIGNAME, $COL_GROUP")
            // No match yields a one-element array holding an empty string, never an empty array; a
            // query exception also returns that array.
            value = if (cursor.count > 0) arrayOfNulls(cursor.count) else arrayOf("")
            var i=0
            while (cursor.moveToNext()) {
                value[i++] = cursor.getString(0)
            }
            cursor.close()
        } catch (e : Exception) {
            Log.e(TAG, "Exception retrieving config ${e.message}")
            return arrayOf("")
        }
        return value
    }

    fun saveConfig(name : String?, value : String?, shouldPersist: Boolean) : Boolean {
        if (db == null || Utilities.isNullorEmpty(name)) {
            return false
        }
        try {
            // The existence check runs before the transaction. An exact match updates value and
            // persist but keeps the row's group, because getConfigCV omits a negative group.
            var cursor = db.query(TABLE_NAME, arrayOf(COL_GROUP), PRM_NAME_EQL, arrayOf(name), null, null, null)
            db.beginTransaction()
            if (cursor.count > 0) {
                db.update(TABLE_NAME, getConfigCV(name, value, -1, shouldPersist), PRM_NAME_EQL, arrayOf(name))
            } else {
                cursor.close()
                cursor = db.rawQuery("SELECT MAX($COL_GROUP) as total FROM $TABLE_NAME", null)
                cursor.moveToNext()
                // A new row gets one past the largest group, lifted into the 1000+ range: with MAX
                // 5 the group is 6 + 1000 = 1006, while with MAX 1200 it stays 1201.
                var group = cursor.getInt(0) + 1
                if (group < 1000) {
                    group += 1000
                }
                db.insert(TABLE_NAME, null, getConfigCV(name, value, group, shouldPersist))
            }
            db.setTransactionSuccessful()
            cursor.close()
        } catch (e : Exception) {
            Log.e(TAG, "Exception saving config ${e.message}")
        } finally {
            db.endTransaction()
        }
        return false
    }

    private fun getConfigCV(name : String?, value : String?, group : Int, persist: Boolean) : ContentValues  {
        val temp = ContentValues()
        temp.put(COL_CONFIGNAME, name)
        temp.put(COL_VALUE, value)
        if (group >= 0) {
            temp.put(COL_GROUP, group)
        }
        temp.put(COL_PERSIST, if (persist) 1 else 0)
        return temp
    }

    companion object {
        private const val TAG = "ConfigDAO"
        private const val PRM_NAME = "$COL_CONFIGNAME$PRM_LIKE"
        private const val PRM_NAME_EQL = "$COL_CONFIGNAME$PRM_EQL"
        private const val PRM_PERSIST = "$COL_PERSIST$PRM_EQL"
    }
}
