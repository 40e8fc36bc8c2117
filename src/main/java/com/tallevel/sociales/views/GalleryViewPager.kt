/*
 * A ViewPager that logs and absorbs IllegalArgumentException from its own touch handling. It also
 * lets ZoomImageView pages take horizontal drags while they can still scroll.
 */
package com.tallevel.sociales.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.tallevel.grdroid.log.Log

class GalleryViewPager : ViewPager {
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            // An IllegalArgumentException from ViewPager's handling is logged as a warning, and
            // the event is reported as not consumed.
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            Log.w("GalleryPager", "IAE on touch event " + e.message)
            false
        }
    }

    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        // ViewPager calls canScroll with the drag delta. For a ZoomImageView the answer comes from
        // canScrollHorizontally(-dx), so while the image can still move that way the pager leaves
        // the drag to it.
        return if (v is ZoomImageView) v.canScrollHorizontally(-dx) else super.canScroll(v, checkV, dx, x, y)
    }
}
