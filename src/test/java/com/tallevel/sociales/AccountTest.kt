/*
 * Runs the account, paywall, statistics and connectivity flows from the launcher, calling
 * AppHost.newProcess() before each test and StubServer.ensureRunning() after it. Helpers tap a
 * list row by its title, fake a finger drag up an article so the detail fragment checks its
 * paywall, and find the shown WebViewCierre. Another helper hands the WebView's client a paywall
 * link as a WebResourceRequest, which is how the tests drive the paywall page's own navigation.
 * Results are read from CierreApp, GRID, AppExpMgr, HttpClient and StubServer's request log.
 */
package com.tallevel.sociales

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGDialogFragment
import com.tallevel.grdroid.cierre.WebViewCierre
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.SplashActivity
import com.tallevel.sociales.fragments.DetailFragment
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Account, paywall, statistics and connectivity, from the launcher on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the test that stops the stand-in runs last
class AccountTest {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    @Before
    fun newProcess() {
        // Marks each test's start in the log output, then calls AppHost.newProcess() before every
        // test.
        println("=== AccountTest")
        AppHost.newProcess()
    }

    @After
    fun server() = StubServer.ensureRunning()

    private val app get() = RuntimeEnvironment.getApplication()

    /** What the stand-in was asked, in order (its request log). */
    private fun served() = File("target/stub-server.log").takeIf { it.exists() }?.readLines().orEmpty()

    /** Taps the list row showing [title], scrolling the lists until it is laid out. */
    private fun tapRow(activity: Activity, title: String): Activity {
        val root = activity.window.decorView
        // Each poll looks for a shown TextView with exactly the title. Failing that, every
        // RecyclerView scrolls 600 pixels down and the block returns null, so the next poll sees
        // newly laid-out rows.
        val text = AppHost.waitFor(10_000) {
            AppHost.views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == title && it.isShown }
                ?: run { AppHost.views(root).filterIsInstance<RecyclerView>().forEach { it.scrollBy(0, 600) }; null }
        }!!
        AppHost.tap(text)
        // The tap starts the article's activity, which is returned for the caller to drive.
        return AppHost.followStartedActivity()!!
    }

    /** The reader's finger moves up the article: the fragment checks its paywall. */
    private fun scroll(detail: Activity, title: String) {
        // The detail may hold several article pages, so the nestedscroll view is chosen by the
        // title it contains.
        val scroll = AppHost.views(detail.window.decorView).first { v ->
            v.id == R.id.nestedscroll && AppHost.views(v).any { it is TextView && it.text.toString() == title }
        }
        val t = SystemClock.uptimeMillis()
        // One gesture with a single event time: down at y=900, move to 800, up at 800, a 100-pixel
        // drag upward.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
    }

    private fun paywall(activity: Activity) =
        AppHost.views(activity.window.decorView).filterIsInstance<WebViewCierre>().firstOrNull { it.isShown }

    /** The paywall shown over the article page titled [title]. */
    private fun paywall(activity: Activity, title: String) =
        (activity as AppCompatActivity).supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<DetailFragment>().firstOrNull { it.articulo?.titulo == title }?.view?.let { page ->
                AppHost.views(page).filterIsInstance<WebViewCierre>().firstOrNull { it.isShown }
            }

    /** A link of the paywall page, as the WebView hands it to the page's client. */
    private fun tapLink(web: WebView, href: String): Boolean {
        // WebResourceRequest is an interface, so a main-frame GET with a gesture is built by hand.
        // The client sees only the URL and these fixed values.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(href)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client's answer is true when it handled the link itself.
        return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request)
    }

    @Test
    fun deviceIsRegisteredAndKeepsItsGrid() {
        AppHost.frontPage("Fiesta de gala")
        // The stored GRID must be 1002003 followed by at least one digit.
        assertTrue(GRID.getStoredGRID(app).matches(Regex("1002003\\d+")))
    }

    @Test
    fun zWithoutAGridTheSplashStopsWithItsMessage() {
        StubServer.ensureRunning()
        // The server is first made sure to be up and then stopped, so the launch below finds no
        // connection.
        StubServer.stop()
        // Launched as AppHost.launch() does, but without starting the stand-in again.
        val launcher = android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            .setClassName(app.packageName, SplashActivity::class.java.name)
        org.robolectric.Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        // showedToast checks Robolectric's record of shown toasts for the splash's message.
        assertNotNull(AppHost.waitFor(60_000) { ShadowToast.showedToast("Se necesita conexión para continuar.").takeIf { it } })
        assertEquals("", GRID.getStoredGRID(app))
        // Drains every activity the app started; none of them may be MainActivity.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun accessIsRefusedAndAClosedArticleShowsThePaywall() {
        val main = AppHost.frontPage("Fiesta de gala")
        // The stand-in's signed answer was read: no subscriber.
        assertNotNull(AppHost.waitFor(20_000) { CierreApp.statusNavegacion.takeIf { it == "0" } })
        assertEquals(0, CierreApp.getStatusNav(app))
        val detail = tapRow(main, "Cena de beneficencia")
        assertTrue(detail is DetailActivity)
        // A pause so the article page settles before the drag.
        AppHost.waitFor(5_000) { null }
        scroll(detail, "Cena de beneficencia")
        val web = AppHost.waitFor(10_000) { paywall(detail) }!!
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith(StubServer.BASE + "/cierre/opciones.html?"))
        // The page's close link answers through the code's protocol: handled, and access asked again.
        val asked = CierreApp.getCredentials(app).timestamp
        assertTrue(tapLink(web, StubServer.BASE + "/cierre/opciones.html#cancelar"))
        assertNotNull(AppHost.waitFor(20_000) { (CierreApp.getCredentials(app).timestamp > asked).takeIf { it } })
        assertEquals(0, CierreApp.getStatusNav(app))
    }

    @Test
    fun meterCountsTheArticleReadAfterSigningInAndClosesWhenUsedUp() {
        val main = AppHost.frontPage("Fiesta de gala")
        // Polls until the meter experience exists. Its quantity of 1 means the first closed
        // article opens and the second stays closed.
        val exp = AppHost.waitFor(20_000) { AppExpMgr.get().getExperience(1, "1") }!!
        assertEquals(1, exp.quantity)
        // The reader meets the paywall on a closed article and signs in on the publisher's page,
        // which then ends with the code's #finalizar (the stand-in signs no one in: the test hands
        // the page's last link): the meter counts this article (1 of 1) and it opens.
        val first = tapRow(main, "Cena de beneficencia")
        assertTrue(signInOnPaywall(first, "Cena de beneficencia"))
        // The first article's paywall is waited away, while the access status itself stays 0.
        assertNotNull(AppHost.waitFor(10_000) { (paywall(first, "Cena de beneficencia") == null).takeIf { it } })
        assertEquals(0, CierreApp.getStatusNav(app)) // the access service still refuses
        // Ends the first article's activity so the next row tap starts a new one from main.
        first.finish()
        // The quota is used up: the next closed article stays behind the paywall.
        val second = tapRow(main, "Subasta de arte")
        assertTrue(signInOnPaywall(second, "Subasta de arte"))
        AppHost.waitFor(5_000) { null }
        assertNotNull(paywall(second, "Subasta de arte"))
    }

    /**
     * Pauses, drags the article, waits for its paywall, then hands it the #finalizar link with
     * estatus=1. It returns whether the client handled that link.
     */
    private fun signInOnPaywall(detail: Activity, title: String): Boolean {
        AppHost.waitFor(5_000) { null }
        scroll(detail, title)
        val web = AppHost.waitFor(10_000) { paywall(detail, title) }!!
        return tapLink(web, StubServer.BASE + "/cierre/opciones.html?estatus=1#finalizar")
    }

    @Test
    fun subscribingAndFacebookLoginGrantNothing() {
        val main = AppHost.frontPage("Fiesta de gala")
        // The account view opens a dialog whose WebViewCierre holds the options page.
        main.findViewById<View>(R.id.rlAccount)!!.performClick()
        AppHost.waitFor(2_000) { null }
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        val web = AppHost.views(dialog.window!!.decorView).filterIsInstance<WebViewCierre>().first()
        assertTrue(tapLink(web, StubServer.BASE + "/cierre/opciones.html#suscribirme"))
        // The #suscribirme link makes the app add SwGDialogFragment to main's fragments.
        val products = AppHost.waitFor(10_000) {
            (main as AppCompatActivity).supportFragmentManager.fragments.firstOrNull { it is SwGDialogFragment }
        }
        assertNotNull(products)
        AppHost.waitFor(7_000) { null }
        assertTrue(tapLink(web, StubServer.BASE + "/cierre/opciones.html#signinwithfacebook"))
        // #signinwithfacebook starts the Facebook login activity for a result.
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", login.intent.component?.className)
        // The login page can't be reached here: the login activity ends without a result.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        // Neither path grants anything: status 0, no account, and no Facebook access token.
        assertEquals(0, CierreApp.getStatusNav(app))
        assertFalse(CierreApp.hasGrAccount(app))
        assertNull(com.facebook.AccessToken.getCurrentAccessToken())
    }

    @Test
    fun statisticsHitsReachInfoStats() {
        val main = AppHost.frontPage("Fiesta de gala")
        // Polls the server's request log for a /is3 statistics GET with grcidfp=618, sent from the
        // front page.
        assertNotNull(AppHost.waitFor(20_000) { served().firstOrNull { it.contains("GET /is3?") && it.contains("grcidfp=618") } })
        main.findViewById<View>(R.id.Main_img_ei)!!.performClick()
        // Tapping Main_img_ei sends another hit, with grcidmodulo=42, and it also carries the app,
        // grcidfp and grid fields.
        val hit = AppHost.waitFor(20_000) { served().firstOrNull { it.contains("GET /is3?") && it.contains("grcidmodulo=42") } }!!
        assertTrue(hit.contains("grcidapp=453") && hit.contains("grcidfp=DesarrolloMovil_56") && hit.contains("grid=1002003"))
    }

    @Test
    fun networkCallbackFollowsTheConnection() {
        AppHost.frontPage("Fiesta de gala")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val callbacks = shadowOf(cm).networkCallbacks
        // The app registers exactly one network callback.
        assertEquals(1, callbacks.size)
        val network = cm.activeNetwork!!
        // Calling the callback by hand sets HttpClient.networkIsAvailable to false on a loss and
        // back to true once the network is available.
        callbacks.first().onLost(network)
        assertFalse(HttpClient.networkIsAvailable)
        callbacks.first().onAvailable(network)
        assertTrue(HttpClient.networkIsAvailable)
    }
}
