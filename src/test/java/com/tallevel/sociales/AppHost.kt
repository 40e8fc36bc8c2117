/*
 * Drives the app under Robolectric the way the Android host would. launch starts SplashActivity
 * from a launcher intent. waitFor pumps the main looper in short steps until a condition yields a
 * value. followStartedActivity turns the next intent the app started into a created and resumed
 * activity. The app keeps state in static fields that outlive a single test within one class, so
 * newProcess must run before each test; it clears those fields by reflection. The view helpers
 * walk the tree depth first, so text lookups, taps and text lists all follow the same layout
 * order.
 */
package com.tallevel.sociales

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Does the host's part, as Android would: launches SplashActivity from the launcher intent, runs
 * the main looper while the app's background work goes on, and starts each activity the app asks
 * for. Nothing of the app is built or filled here.
 */
object AppHost {

    /**
     * Runs the main looper until [found] gives a value or [timeoutMs] passes; the looper's clock
     * moves on with real time, so the app's delayed work comes due as on a device.
     */
    fun <T> waitFor(timeoutMs: Long = 30_000, found: () -> T?): T? {
        // The deadline is wall-clock time, not looper time, so a test's timeout holds however far
        // the looper's clock has moved.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the looper's clock by 50 ms and runs every task that comes due in
            // that span, including posted and delayed callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The check comes after the idle step, so even a timeout of 0 gives one idle and one
            // check; a value found on the last pass still wins over the timeout.
            found()?.let { return it }
            if (System.currentTimeMillis() > end) return null
            // The real sleep gives the app's threads outside the looper (network, database) time
            // to finish before the next check.
            Thread.sleep(50)
        }
    }

    /** The next activity the app started, created and resumed. */
    fun followStartedActivity(timeoutMs: Long = 30_000): Activity? {
        val app = RuntimeEnvironment.getApplication()
        // Popping an intent removes it from the queue. Intents without a component, such as a dial
        // intent, are discarded here, so a test that wants one must read the queue itself.
        val intent = waitFor(timeoutMs) { shadowOf(app).nextStartedActivity?.takeIf { it.component != null } } ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views exist and are attached when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Starts the app as a new process would: the app's process-lifetime statics (the splash's
     * start-up state and download, data managers, cached GRID, credentials, experience and meter
     * caches) begin empty again, as they do on a device. Tests of one class share these statics.
     */
    fun newProcess() {
        // The value defaults to null. A renamed or missing field throws NoSuchFieldException, so
        // the test fails here rather than running on stale state.
        fun reset(owner: Class<*>, field: String, value: Any? = null) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        val splash = SplashActivity::class.java
        listOf("downloadConfigs", "splash").forEach { reset(splash, it) }
        // Primitive fields take boxed values here; set unboxes them, so the value's type must
        // match the field's (false for booleans, 0L for the long).
        listOf("ready", "paused", "permissionRequested", "gpsRequested", "adVisible", "flipOk").forEach { reset(splash, it, false) }
        reset(splash, "impresaTS", 0L)
        reset(com.tallevel.grdroid.database.DatabaseUtils::class.java, "dbManager")
        reset(com.tallevel.sociales.utils.Utils::class.java, "dataManager")
        reset(com.tallevel.sociales.utils.Utils::class.java, "gruposImpresa", emptyList<Any>())
        com.tallevel.sociales.utils.Utils.grupoImpresa = null
        com.tallevel.sociales.activities.MainActivity.tipoPortada = 1
        reset(com.tallevel.grdroid.grid.GRID::class.java, "GRIDResult")
        reset(com.tallevel.grdroid.grid.GRID::class.java, "fechaResult")
        val cierre = com.tallevel.grdroid.cierre.CierreApp::class.java
        reset(cierre, "sCredentials")
        reset(cierre, "statusNavegacion", "")
        reset(cierre, "sWebviewCierreDialog")
        reset(com.tallevel.grdroid.cierre.paywall.AppExpMgr::class.java, "sAppExpMgr")
        // The trial cache gets a fresh empty map, not null, unlike the other caches.
        reset(com.tallevel.grdroid.cierre.paywall.TrialMgr::class.java, "sMapTrialCache", HashMap<String?, Array<String>>())
        // Clearing the singleton lets the next getInstance bind to this test's new Application, so
        // receivers registered in an earlier test are no longer reached.
        reset(androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java, "mInstance")
    }

    fun launch(): Activity {
        // StubServer is made to run before the splash is created, since the splash starts its work
        // during setup.
        StubServer.ensureRunning()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.tallevel.sociales", SplashActivity::class.java.name)
        // Only the splash is resumed here; the activity it starts later has to be taken with
        // followStartedActivity.
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    /** Launches the app and gives MainActivity once its front page shows [headline]. */
    fun frontPage(headline: String = "Boda del año en Sierra Madre"): MainActivity {
        launch()
        // The first component started after the splash must be MainActivity, or the cast throws;
        // the splash gets 60 s for its start-up work.
        val main = followStartedActivity(60_000) as MainActivity
        checkNotNull(shows(main, headline)) { "no $headline on the front page" }
        return main
    }

    /** The texts on [activity]'s screen once they hold all of [texts], or null after 30 s. */
    fun shows(activity: Activity, vararg texts: String): List<String>? =
        waitFor(30_000) { texts(activity.window.decorView).takeIf { it.containsAll(texts.toList()) } }

    /**
     * Draws [activity]'s window as the device draws a frame, at the looper's time, so that view
     * animations run and end as on a device (a test that needs it draws for real, in GraphicsMode
     * NATIVE, with ShadowView's real view animations).
     */
    fun drawFrame(activity: Activity) {
        val decor = activity.window.decorView
        // mAttachInfo is private to View, hence the reflection. The decor must already be
        // attached, as it is after setup.
        val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(decor)
        // View animations compute their progress from the drawing time, so it is set to the
        // looper-driven uptime before drawing.
        attachInfo.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }.setLong(attachInfo, SystemClock.uptimeMillis())
        // Bitmap.createBitmap throws on a zero width or height, so the decor must be laid out
        // first.
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    /** Every view under [root], shown or not, [root] first, depth first. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown view holding [text] under [root]. */
    fun viewWithText(root: View, text: String): View? =
        views(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text }

    /** Taps [view] as a user does: the tap reaches its nearest ancestor with a click listener. */
    fun tap(view: View) {
        // The climb starts at the view itself; if nothing up the tree has a listener, it reaches
        // the decor's parent, which is not a View, and the cast throws.
        var v = view
        while (!v.hasOnClickListeners()) v = v.parent as View
        // check fails the test if performClick reports that no listener ran.
        check(v.performClick())
    }

    /** Taps the view holding [text] under [root], shown or not. */
    fun tapText(root: View, text: String) = tap(views(root).first { it is TextView && it.text.toString() == text })

    /** The texts shown on screen, in view order. */
    fun texts(view: View): List<String> = textsOf(views(view).filter { it.isShown })

    /** The texts under [root], shown or not (a closed drawer's rows), in view order. */
    fun allTexts(root: View?): List<String> = textsOf(root?.let { views(it) }.orEmpty())

    /**
     * Blank texts, such as empty labels, are dropped, while duplicates are kept.
     */
    private fun textsOf(views: List<View>) =
        views.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
}
