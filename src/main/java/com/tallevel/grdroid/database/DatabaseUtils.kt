/*
 * Lazily creates one GRDatabaseManager and returns it on every later call; the context passed to
 * later calls is ignored.
 */
package com.tallevel.grdroid.database

import android.content.Context
import kotlin.jvm.JvmStatic

object DatabaseUtils {
	private var dbManager: GRDatabaseManager? = null

	@JvmStatic
	fun getDataManager(ctx: Context?): GRDatabaseManager  {
		return (dbManager?: GRDatabaseManager(ctx)).also { dbManager = it }
	}
}
