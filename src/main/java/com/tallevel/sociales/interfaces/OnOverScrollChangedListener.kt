/*
 * Callback contract that receives an over-scroll amount as one integer.
 */
package com.tallevel.sociales.interfaces

interface OnOverScrollChangedListener {
    fun onOverScrollChanged(overScrollAmount: Int)
}
