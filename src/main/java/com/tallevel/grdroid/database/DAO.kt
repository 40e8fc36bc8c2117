/*
 * Shared SQL fragments: column type suffixes ending in ", " for CREATE statements, and placeholder
 * clauses appended to column names in selections.
 */
package com.tallevel.grdroid.database

object DAO {
	const val PRM_TXT = " TEXT, "
	const val PRM_TXTNN = " TEXT NOT NULL, "
	const val PRM_INTEGER = " INTEGER, "
	const val PRM_INTEGERNN = " INTEGER NOT NULL, "

	const val PRM_EQL = " = ?"
	const val PRM_DIFF = " != ?"
	const val PRM_LIKE = " Like ?"
	const val PRM_LIKEOR = " Like ? OR "
	const val PRM_EQLAND = " = ? AND "
}
