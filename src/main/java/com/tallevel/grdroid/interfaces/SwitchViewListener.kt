/*
 * Single callback that tells the implementer to show or hide a view.
 */
package com.tallevel.grdroid.interfaces

interface SwitchViewListener {
    fun switchView(show: Boolean)
}
