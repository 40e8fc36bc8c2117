/*
 * Launches the app as the launcher does, follows SplashActivity to MainActivity, then waits for
 * two known headlines to appear among the window's texts.
 */
package com.tallevel.sociales

import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.SplashActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: from the launcher to the first section's front page on the stand-in's data (the
 * fallback to the stored configs without the stand-in is in FrontPageTest).
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun frontPage(): MainActivity {
        val splash = AppHost.launch()
        assertTrue(splash is SplashActivity)
        val main = AppHost.followStartedActivity(60_000)
        assertTrue(main is MainActivity)
        return main as MainActivity
    }

    /**
     * The test passes only if this wait yields the texts with both headlines in them.
     */
    private fun headlines(main: MainActivity) = AppHost.waitFor(30_000) {
        AppHost.texts(main.window.decorView).takeIf { "Boda del año en Sierra Madre" in it && "Fiesta de gala" in it }
    }

    @Test
    fun launcherEndsOnTheFrontPageHeadlines() {
        assertNotNull(headlines(frontPage()))
    }
}
