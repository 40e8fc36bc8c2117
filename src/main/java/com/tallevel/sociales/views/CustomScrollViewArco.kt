/*
 * A NestedScrollView whose height is read and written through its layout params and whose
 * onTouchEvent always returns false.
 */
package com.tallevel.sociales.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class CustomScrollViewArco : NestedScrollView {
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    fun getSVHeight(): Int {
        val params = layoutParams
        // Returns 0 while no layout params are attached. Otherwise it returns the raw height,
        // which may be the MATCH_PARENT or WRAP_CONTENT constant.
        return params?.height ?: 0
    }

    fun setSVHeight(height: Int) {
        val params = layoutParams
        // With no layout params the call is ignored; requestLayout is what makes the new height
        // get measured.
        if (params != null) {
            params.height = height
            requestLayout()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false means this view never consumes touch events in its own onTouchEvent.
        return false
    }
}
