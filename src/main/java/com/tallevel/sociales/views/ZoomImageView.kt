/*
 * Shows an image through a matrix so it can be pinched, double-tapped, dragged and flung. The
 * drawn transform is baseMatrix, which reproduces the scale type callers asked for, followed by
 * zoomMatrix, which holds the user's zoom and pan; applyMatrix and displayRect both combine them
 * into drawMatrix. Any new image, size or scale type resets zoomMatrix to identity. Every touch
 * feeds both gesture detectors. panBy and keepInBounds keep the image inside the view, while
 * requestDisallowInterceptTouchEvent decides whether the parent may take a drag.
 */
package com.tallevel.sociales.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.OverScroller

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Image view with pinch-to-zoom, double-tap zoom, panning within the image bounds and fling.
 * Zoom 1 is the image laid out by the requested scale type; while it is at zoom 1 (or the image
 * cannot pan further) horizontal drags are left to the parent pager.
 */
class ZoomImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(ctx, attrs, defStyle) {

    /**
     * Notified after each zoom, and after each pan that actually moved the image.
     */
    interface OnTouchImageViewListener { fun onMove() }

    private var touchListener: OnTouchImageViewListener? = null

    /**
     * Limits for zoom relative to the laid-out image; zoomBy clamps every change to them.
     */
    var maxZoom: Float = 3f
    var minZoom: Float = 1f

    /** Zoom relative to the image as laid out by its scale type. */
    val currentZoom: Float
        get() = zoom

    val isZoomed: Boolean
        get() = zoom != 1f

    /**
     * Product of the factors applied so far. It snaps back to exactly 1 near identity, so isZoomed
     * becomes false.
     */
    private var zoom = 1f
    /**
     * The scale type callers asked for; the view itself always draws in MATRIX mode.
     */
    private var userScaleType: ScaleType = ScaleType.FIT_CENTER
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    /**
     * Scratch matrix and rect reused by displayRect and applyMatrix, so no objects are allocated
     * per frame.
     */
    private val drawMatrix = Matrix()
    private val rect = RectF()
    private val scroller = OverScroller(ctx)
    /**
     * Scroller position already applied, so computeScroll pans only by the step since the previous
     * frame.
     */
    private var lastFlingX = 0
    private var lastFlingY = 0

    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // A new touch stops any running fling.
            scroller.forceFinished(true)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double tap toggles the zoom. A zoomed image goes back to 1; otherwise it zooms to
            // the midpoint of 1 and maxZoom within the limits, so maxZoom 3 gives 2. Dividing by
            // zoom turns that target into the factor zoomBy multiplies by.
            val target = if (isZoomed) 1f else min(maxZoom, max(minZoom, (1f + maxZoom) / 2f))
            zoomBy(target / zoom, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Drags are ignored while a pinch is running, because the scale detector is moving the
            // image then.
            if (scaleDetector.isInProgress) return false
            panBy(-distanceX, -distanceY)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (!isZoomed) return false
            lastFlingX = 0
            lastFlingY = 0
            // The fling starts at the origin with no limits. panBy and keepInBounds do the
            // clamping, and computeScroll stops the fling once a step no longer moves the image.
            scroller.fling(0, 0, velocityX.roundToInt(), velocityY.roundToInt(),
                Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
            postInvalidateOnAnimation()
            return true
        }
    })

    // The base constructor may set the scale type and image before these fields exist.
    private var ready = false

    init {
        // Keeps the scale type from XML as the requested one, then switches the real one to
        // MATRIX. ready is set before resetZoom, which does nothing while ready is false.
        userScaleType = super.getScaleType()
        super.setScaleType(ScaleType.MATRIX)
        ready = true
        resetZoom()
    }

    fun setOnTouchImageViewListener(l: OnTouchImageViewListener) {
        touchListener = l
    }

    override fun setScaleType(scaleType: ScaleType?) {
        // During base construction the call goes straight to the superclass. Afterwards, MATRIX
        // and null are ignored so the view stays in matrix mode, and any other type becomes the
        // requested one and rebuilds the layout.
        if (!ready) return super.setScaleType(scaleType)
        if (scaleType == null || scaleType == ScaleType.MATRIX) return
        userScaleType = scaleType
        resetZoom()
    }

    /**
     * Reports the requested type, not the MATRIX the view really uses.
     */
    override fun getScaleType(): ScaleType = if (ready) userScaleType else super.getScaleType()

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetZoom()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        resetZoom()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        resetZoom()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        resetZoom()
    }

    /**
     * A size change rebuilds the base matrix from the new bounds and drops the zoom.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetZoom()
    }

    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset()) {
            val x = scroller.currX
            val y = scroller.currY
            // Pans by the difference since the last frame, because the fling started at 0,0.
            val moved = panBy((x - lastFlingX).toFloat(), (y - lastFlingY).toFloat())
            lastFlingX = x
            lastFlingY = y
            // A fling that reaches an edge stops at once instead of running on with no effect.
            if (moved) postInvalidateOnAnimation() else scroller.forceFinished(true)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // On a new touch or a multi-finger touch, the parent is blocked from taking the gesture
        // when zoomed or pinching. At zoom 1, a one-finger drag stays available to the pager, and
        // panBy may release the block later at an edge.
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.pointerCount > 1) {
            parent?.requestDisallowInterceptTouchEvent(isZoomed || event.pointerCount > 1)
        }
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true
    }

    /** Whether the zoomed image can still pan in that direction (negative: towards its left edge). */
    override fun canScrollHorizontally(direction: Int): Boolean {
        if (!isZoomed || !displayRect()) return false
        // The half-pixel tolerance stops rounding error at an edge from counting as room left to
        // pan.
        return if (direction < 0) rect.left < -0.5f else rect.right > width + 0.5f
    }

    override fun canScrollVertically(direction: Int): Boolean {
        if (!isZoomed || !displayRect()) return false
        return if (direction < 0) rect.top < -0.5f else rect.bottom > height + 0.5f
    }

    private fun resetZoom() {
        if (!ready) return
        zoom = 1f
        zoomMatrix.reset()
        scroller.forceFinished(true)
        updateBaseMatrix()
        applyMatrix()
    }

    /**
     * Reproduces the layout of the requested scale type inside the padded area. For FIT_CENTER, a
     * 400x200 image in a 200x200 area gets s = min(0.5, 1) = 0.5, giving 200x100 shifted down by
     * 50.
     */
    private fun updateBaseMatrix() {
        baseMatrix.reset()
        val d = drawable ?: return
        val vw = (width - paddingLeft - paddingRight).toFloat()
        val vh = (height - paddingTop - paddingBottom).toFloat()
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        // With no view size or no image size yet, the base stays identity until onSizeChanged or a
        // new image resets it.
        if (vw <= 0f || vh <= 0f || dw <= 0f || dh <= 0f) return
        val sx = vw / dw
        val sy = vh / dh
        when (userScaleType) {
            ScaleType.FIT_XY -> baseMatrix.setScale(sx, sy)
            ScaleType.CENTER -> baseMatrix.setTranslate((vw - dw) / 2f, (vh - dh) / 2f)
            ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE, ScaleType.FIT_START, ScaleType.FIT_END, ScaleType.FIT_CENTER -> {
                val s = when (userScaleType) {
                    ScaleType.CENTER_CROP -> max(sx, sy)
                    // CENTER_INSIDE never enlarges the image, because the scale is capped at 1.
                    ScaleType.CENTER_INSIDE -> min(1f, min(sx, sy))
                    else -> min(sx, sy)
                }
                val dx = when (userScaleType) {
                    ScaleType.FIT_START -> 0f
                    ScaleType.FIT_END -> vw - dw * s
                    else -> (vw - dw * s) / 2f
                }
                val dy = when (userScaleType) {
                    ScaleType.FIT_START -> 0f
                    ScaleType.FIT_END -> vh - dh * s
                    else -> (vh - dh * s) / 2f
                }
                baseMatrix.setScale(s, s)
                baseMatrix.postTranslate(dx, dy)
            }
            else -> baseMatrix.setScale(min(sx, sy), min(sx, sy))
        }
        // Padding is added last, so every case is offset into the content area.
        baseMatrix.postTranslate(paddingLeft.toFloat(), paddingTop.toFloat())
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        // The target is clamped first, and the factor applied is recomputed from it, so a pinch
        // past maxZoom stops exactly at maxZoom.
        val target = max(minZoom, min(maxZoom, zoom * factor))
        val f = target / zoom
        // Skips the step when clamping leaves nothing to change or the factor is not finite.
        if (f == 1f || f.isNaN() || f.isInfinite()) return
        zoom = target
        // Scaling about the focus point keeps the image point under the fingers in place.
        zoomMatrix.postScale(f, f, focusX, focusY)
        // Float drift from many small factors is snapped away, so reaching zoom 1 also clears any
        // leftover pan.
        if (abs(zoom - 1f) < 0.001f) {
            zoom = 1f
            zoomMatrix.reset()
        }
        // Bounds are corrected before applyMatrix, so no frame is drawn out of bounds.
        keepInBounds()
        applyMatrix()
        touchListener?.onMove()
    }

    /** Moves the zoomed image, keeping it inside the view; returns whether it moved. */
    private fun panBy(dx: Float, dy: Float): Boolean {
        // At zoom 1, or without an image, nothing pans, which leaves drags to the parent.
        if (!isZoomed || !displayRect()) return false
        val left = rect.left
        val top = rect.top
        zoomMatrix.postTranslate(dx, dy)
        keepInBounds()
        // The rect is recomputed after the clamp, so moved compares final positions.
        displayRect()
        val moved = abs(rect.left - left) > 0.01f || abs(rect.top - top) > 0.01f
        if (moved) {
            applyMatrix()
            touchListener?.onMove()
        } else {
            // At the edge: let the parent pager take the drag.
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return moved
    }

    private fun keepInBounds() {
        if (!displayRect()) return
        val vw = width.toFloat()
        val vh = height.toFloat()
        val dx = when {
            // An image narrower than the view is centred. A wider one is pulled back so no gap
            // shows at either edge; for example, left at 30 moves by -30.
            rect.width() <= vw -> (vw - rect.width()) / 2f - rect.left
            rect.left > 0f -> -rect.left
            rect.right < vw -> vw - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= vh -> (vh - rect.height()) / 2f - rect.top
            rect.top > 0f -> -rect.top
            rect.bottom < vh -> vh - rect.bottom
            else -> 0f
        }
        // At zoom 1 the base matrix alone places the image, so no correction is applied.
        if (isZoomed) zoomMatrix.postTranslate(dx, dy)
    }

    /** Fills rect with the image's bounds on screen; false when there is no image to show. */
    private fun displayRect(): Boolean {
        val d = drawable ?: return false
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return false
        // Combines the matrices in the same order as applyMatrix, base first, then the user's zoom
        // and pan, so rect matches what is drawn.
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.mapRect(rect)
        return true
    }

    private fun applyMatrix() {
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        imageMatrix = drawMatrix
    }
}
