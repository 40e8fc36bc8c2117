/*
 * Lets a caller page LEFT or RIGHT and read the current and highest positions.
 */
package com.tallevel.grdroid.interfaces

interface Navigable {
    fun executeNavigation(type: Int)
    val actualPosition: Int
    val maxPosition: Int

    companion object {
        const val LEFT = 0
        const val RIGHT = 1
    }
}
