/*
 * Runs the app from its launcher with native graphics and follows SplashActivity to MainActivity.
 * It then waits for the front page's texts, prints them and renders the window into a PNG under
 * target; the only assertion is that MainActivity was reached.
 */
package com.tallevel.sociales

import android.graphics.Bitmap
import android.graphics.Canvas
import com.tallevel.sociales.activities.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the app from its launcher against the content stand-in, until MainActivity
 * shows the first section's front page; prints the activity and the texts on screen and writes
 * target/start-screenshot.png. Run with `mvn test -Dtest=StartApp`; plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    @Test
    fun start() {
        val splash = AppHost.launch()
        println("Started ${splash.javaClass.name}")
        val main = AppHost.followStartedActivity(60_000)
        println("Then ${main?.javaClass?.name}")
        assertTrue(main is MainActivity)
        val root = main!!.window.decorView
        // More than five texts on screen is taken as the front page having loaded.
        AppHost.waitFor(30_000) { AppHost.texts(root).takeIf { it.size > 5 } }
        println("On screen:")
        AppHost.texts(root).forEach { println("  $it") }
        // The decor view is measured and laid out at exactly 1080 by 1920 before drawing, so the
        // drawing matches the bitmap's size.
        root.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 does not change the output.
        File("target/start-screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screenshot.png")
    }
}
