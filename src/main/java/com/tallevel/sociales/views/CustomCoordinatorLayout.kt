/*
 * A CoordinatorLayout that can leave a horizontal band of touches to its children. After setup(x1,
 * x2) with both bounds positive, it never intercepts an event whose x lies strictly between them.
 */
package com.tallevel.sociales.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.coordinatorlayout.widget.CoordinatorLayout

class CustomCoordinatorLayout @JvmOverloads constructor(ctx: Context?, attrs: AttributeSet?) :
    CoordinatorLayout(ctx!!, attrs) {
    private var blockInterceptArea = false
    private var x1 = 0
    private var x2 = 0

    fun setup(x1: Int, x2: Int) {
        this.x1 = x1
        this.x2 = x2
        // A bound of zero or less turns the band off. For example, setup(100, 400) lets a touch at
        // x=250 reach the children, while x=100 or x=400 falls through to the default
        // interception.
        blockInterceptArea = x1 > 0 && x2 > 0
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (blockInterceptArea && ev.x > x1 && ev.x < x2) {
            false
        } else super.onInterceptTouchEvent(ev)
    }

    companion object {
        const val TAG = "CustomCoordinatorLayout"
    }
}
