/*
 * Measures the current window and display, sorts the device into tablet or not and the screen into
 * portrait or landscape, and locks or frees an activity's rotation. On API 30 and up, sizes come
 * from WindowMetrics, with navigation-bar and cutout insets taken off the usable width and height;
 * older versions read the default Display. Density, the resolution string and the tablet flag are
 * computed on first use and kept for the process lifetime, so later configuration changes do not
 * update them. mLockScreenRotation uses isTablet and the current rotation to request the
 * orientation the screen is showing now.
 */
package com.tallevel.grdroid.utilerias

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager

import kotlin.jvm.JvmStatic

object Screen {
    /**
     * Caches: 0f for density and null for the others mean not computed yet.
     */
    private var densidad = 0f
    private var resolucion: String? = null
    private var isTablet: Boolean? = null

    @JvmStatic
    fun getWidth(mContext: Context): Int {
        val width: Int
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On API 30 and up, left and right navigation-bar and cutout insets are subtracted,
        // measured ignoring visibility so hidden bars still count. Example: landscape bounds 2340
        // wide with a 126-pixel bar on the right give 2214.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = (mContext
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
            val insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
                            or WindowInsets.Type.displayCutout()
                )
            width = windowManager.currentWindowMetrics.bounds.width() - (insets.left + insets.right)
        } else {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            width = size.x
        }
        return width
    }

    @JvmStatic
    fun getHeight(mContext: Context): Int {
        val height: Int
        val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only navigation-bar and cutout insets are taken off, so other insets such as the status
        // bar stay in the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = (mContext
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
            val insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
                            or WindowInsets.Type.displayCutout()
                )
            height =
                windowManager.getCurrentWindowMetrics().getBounds().height() - (insets.top + insets.bottom)
        } else {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            height = size.y
        }

        return height
    }

    @JvmStatic
    fun getRealWidth(context: Context): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width: Int
        // The maximum window bounds without subtracting insets, so the result is at least getWidth
        // on the same API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            width = windowManager.maximumWindowMetrics.bounds.width()
        else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            width = metrics.widthPixels
        }

        return width
    }

    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    @JvmStatic
    fun isPortrait(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun isTablet(ctx: Context): Boolean {
        if (isTablet == null) {
            // True for the LARGE screen-size bucket or any larger one, since the size constants
            // increase with size; the first answer is kept even if the configuration changes
            // later.
            isTablet = (ctx.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        }
        return isTablet!!
    }

    /**
     * Detecta si la actividad se muestra en una ventana pequeña (por ejemplo en modo multiventana):
     * el ancho de la actividad es menor que el ancho real de la pantalla dividido entre 2.1.
     *
     * @param context El contexto de la actividad a analizar
     * @return Verdadero si la actividad tiene un tamaño que debe considerarse de ventana pequeña
     */
    @JvmStatic
    fun isMultiwindowSmall(context: Context?): Boolean {
        if (context == null) return false

        // Example: a real width of 2400 gives 2400 / 2.1 ≈ 1142.9, so an activity narrower than
        // 1143 pixels counts as small; a full-width window does not.
        val screenRealWidth: Float = getRealWidth(context).toFloat()
        val activityWidth: Float = getWidth(context).toFloat()
        val mtw = 2.1
        return screenRealWidth / mtw > activityWidth
    }
    @JvmStatic
    fun getResolucion(context: Context): String? {
        if (resolucion == null) {
            val ancho = getWidth(context)
            val altura = getHeight(context)
            // The shorter side comes first, so the string reads the same in both orientations,
            // e.g. 2340 wide by 1080 high gives "1080X2340"; it stays fixed from the first call,
            // including a multi-window size measured at that time.
            resolucion = if (ancho > altura) altura.toString() + "X" + ancho
            else ancho.toString() + "X" + altura
        }
        return resolucion
    }

    @JvmStatic
    fun getDensidad(context: Context): Float {
        // Zero means the density has not been read yet.
        if (densidad == 0f) densidad = context.resources.displayMetrics.density
        return densidad
    }

    @JvmStatic
    fun mEnableScreenRotation(ctx: Activity) {
        // Unspecified lets the system choose the orientation again, which undoes
        // mLockScreenRotation.
        ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    @JvmStatic
    fun mLockScreenRotation(actividad: Activity) {
        @Suppress("DEPRECATION")
        val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) actividad.getDisplay()
        else actividad.getWindowManager().defaultDisplay
        // With no display available nothing is requested and the rotation stays free.
        if (display != null) {
            val wm = actividad.getWindowManager()
            val width: Int
            val height: Int
            val rotation = display.rotation

            // Phones are treated as naturally portrait: 0 and 180 both lock plain portrait (not
            // reverse), 90 locks landscape and 270 reverse landscape.
            if (!isTablet(actividad))
                when (rotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> actividad.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    )
                    Surface.ROTATION_90 -> actividad
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

                    Surface.ROTATION_270 -> actividad
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                }
            else {
                // Tablets may be naturally landscape. For 90 and 270, the display's width and
                // height are swapped, so width greater than height means the device's natural
                // orientation is landscape. For 0 and 180, the window bounds are used as they
                // stand; before API 30 the display's size stands in for them.
                @Suppress("DEPRECATION")
                val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wm.currentWindowMetrics.bounds
                else Rect(0, 0, display.width, display.height)
                when (rotation) {
                    Surface.ROTATION_90, Surface.ROTATION_270 -> {
                        width = display.height
                        height = display.width
                    }

                    Surface.ROTATION_180 -> {
                        width = bounds.width()
                        height = bounds.height()
                    }

                    Surface.ROTATION_0 -> {
                        height = bounds.height()
                        width = bounds.width()
                    }

                    else -> {
                        // For an unknown rotation both sides are 0, so the portrait table below
                        // runs and none of its branches match, and no orientation is requested.
                        width = 0
                        height = 0
                    }
                }

                // Natural-landscape tablet. Example: at rotation 90 the display is 1600 wide and
                // 2560 high, so width 2560 > height 1600 and reverse portrait is requested.
                if (width > height)
                    when (rotation) {
                        Surface.ROTATION_0 -> actividad.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        )

                        Surface.ROTATION_90 -> actividad.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        )

                        Surface.ROTATION_180 -> actividad
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)

                        Surface.ROTATION_270 -> actividad.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        )
                    }
                else
                    when (rotation) {
                        Surface.ROTATION_0 -> actividad
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

                        Surface.ROTATION_90 -> actividad.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        )

                        Surface.ROTATION_180 -> actividad
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)

                        Surface.ROTATION_270 -> actividad.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        )
                    }
            }
        }
    }
}
