/*
 * Single callback that asks the implementer to load its content again.
 */
package com.tallevel.grdroid.interfaces

interface Reloadable {
    fun reload()
}
