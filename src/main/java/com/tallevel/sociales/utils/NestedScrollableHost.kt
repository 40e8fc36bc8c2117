/*
 * Hosts a single scrollable child inside a ViewPager2 and decides which of the two gets each touch
 * gesture. On every intercepted event it finds the nearest ViewPager2 ancestor and checks whether
 * the child can scroll along the pager's axis. It then toggles the pager's input and tells its
 * parents whether they may intercept. Move events measure from the point stored at touch-down, so
 * they rely on ACTION_DOWN arriving first.
 */
package com.tallevel.sociales.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.absoluteValue
import kotlin.math.sign

class NestedScrollableHost : FrameLayout {
    /**
     * This is the distance a finger must travel before a move counts as a scroll. It is compared
     * against the scaled deltas below.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Walks up the tree from the direct parent. It returns null as soon as an ancestor is not a
     * View, such as the root of the hierarchy, before any ViewPager2 is found.
     */
    private val parentViewPager: ViewPager2?
        get() {
            var v: Any? = parent
            if(v is View)
            {
                v = v as View
            }
            else
            {
                return null
            }
            while (v != null && v !is ViewPager2) {
                v = (v as View).parent
                if(v is View)
                {
                    v = v as View
                }
                else
                {
                    return null
                }
            }
            return v as? ViewPager2
        }

    /**
     * Lets outside code switch the pager's swiping on or off. It does nothing when there is no
     * ViewPager2 ancestor.
     */
    fun enableParent(enabled: Boolean){
        parentViewPager?.isUserInputEnabled = enabled
    }

    private val child: View? get() = if (childCount > 0) getChildAt(0) else null

    private fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // A positive finger delta means content would scroll toward the negative direction, so the
        // sign is flipped. For example, a delta of 1f checks direction -1, and a delta of 0 checks
        // direction 0. Orientation 0 is horizontal and 1 is vertical.
        val direction = -sign(delta).toInt()
        return when (orientation) {
            0 -> child?.canScrollHorizontally(direction) ?: false
            1 -> child?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleInterceptTouchEvent(e)
        // Interception itself is left to FrameLayout. This view only adjusts the pager and the
        // parents' disallow flag as a side effect.
        return super.onInterceptTouchEvent(e)
    }

    /**
     * When true, the pager's input is switched off while the child can scroll either way along the
     * pager's axis, and switched back on otherwise.
     */
    var lockParentIfHaveZoom = true

    private fun handleInterceptTouchEvent(e: MotionEvent) {
        // Nothing happens when there is no ViewPager2 ancestor.
        val orientation = parentViewPager?.orientation ?: return

        // Early return if child can't scroll in same direction as parent
        if (canChildScroll(orientation, -1f) || canChildScroll(orientation, 1f)) {
            // Probing both -1f and 1f locks the pager if the child can scroll in either direction.
            if (lockParentIfHaveZoom) {
                parentViewPager?.isUserInputEnabled = false
            }
        } else {
            if (lockParentIfHaveZoom) {
                parentViewPager?.isUserInputEnabled = true
            }

            // Child can't scroll, so don't disallow parent interception
            return
        }
        // On touch-down the start point is stored, and parents are blocked from intercepting until
        // a move decides otherwise.
        if (e.action == MotionEvent.ACTION_DOWN) {
            initialX = e.x
            initialY = e.y
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (e.action == MotionEvent.ACTION_MOVE) {
            val dx = e.x - initialX
            val dy = e.y - initialY
            val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

            // Movement along the pager's axis counts half
            val scaledDx = dx.absoluteValue * if (isVpHorizontal) .5f else 1f
            val scaledDy = dy.absoluteValue * if (isVpHorizontal) 1f else .5f
            // For a horizontal pager, dx 40 and dy 10 give scaledDx 20 and scaledDy 10. With a
            // slop of 16 this passes, and the gesture counts as parallel because 10 is less than
            // 20.
            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                // This is true when the larger scaled axis is perpendicular to the pager:
                // vertical-dominant on a horizontal pager, or horizontal-dominant on a vertical
                // one.
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    // Gesture is perpendicular, allow all parents to intercept
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // Gesture is parallel, query child if movement in that direction is possible
                    if (canChildScroll(orientation, if (isVpHorizontal) dx else dy)) {
                        // Child can scroll, disallow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // Child cannot scroll, allow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }
}
