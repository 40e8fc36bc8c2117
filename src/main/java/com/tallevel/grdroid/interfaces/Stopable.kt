/*
 * Single-method fun interface, so a lambda can supply the stop action.
 */
package com.tallevel.grdroid.interfaces

fun interface Stopable {
    fun stopExecution()
}
