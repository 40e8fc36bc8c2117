package com.tallevel.sociales

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallevel.sociales.activities.ContactoActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.SplashActivity
import com.tallevel.sociales.adapters.PortadaBlockAdapter
import com.tallevel.sociales.adapters.PortadaListAdapter
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloVideo
import com.tallevel.sociales.parser.PortadaParser
import com.tallevel.sociales.utils.Utils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

/** The front page and the main screen, from the launcher on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class FrontPageTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val dm get() = Utils.getDataManager(app)

    /** A new process for each test, as after the app was left. */
    @Before
    fun newProcess() = AppHost.newProcess()

    @After
    fun server() = StubServer.ensureRunning()

    /** Launcher to MainActivity, keeping the controller so the test can pause and resume it. */
    private fun frontPage(launch: () -> Activity = AppHost::launch): ActivityController<MainActivity> {
        launch()
        val intent = AppHost.waitFor(60_000) {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }
        }
        assertNotNull(intent)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The item view of [rv] that holds a view matching [match], scrolling the list to it. */
    private fun row(rv: RecyclerView, match: (View) -> Boolean): View? = AppHost.waitFor(10_000) {
        (0 until (rv.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { position ->
            rv.scrollToPosition(position)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            rv.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { AppHost.views(it).any(match) }
        }
    }

    /**
     * A finger's drag down over the front page at the top of its list, as a user pulls to refresh;
     * true once the feed's checksum is requested again. The spinner's animation ends in a frame
     * the device draws, and that runs the refresh, so the frames are drawn here as the device's are.
     */
    private fun pullRefreshes(main: MainActivity): Boolean {
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.Portada_swipe_to_refresh)
        val checksums = StubServer.requests("/portada/618_checksum.json")
        ShadowView.setUseRealViewAnimations(true)
        try {
            val t = android.os.SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 350f,
                MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f).forEachIndexed { i, (action, y) ->
                MotionEvent.obtain(t, t + 20L * i, action, 100f, y, 0).also { swipe.dispatchTouchEvent(it); it.recycle() }
            }
            return AppHost.waitFor(30_000) {
                AppHost.drawFrame(main)
                (StubServer.requests("/portada/618_checksum.json") > checksums && !swipe.isRefreshing).takeIf { it }
            } != null
        } finally {
            ShadowView.setUseRealViewAnimations(false)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun frontPageListShowsTheFeedAndPullDownloadsAgain() {
        val main = frontPage().get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre", "Fiesta de gala"))
        assertTrue(main.findViewById<RecyclerView>(R.id.Portada_rcy_main).adapter is PortadaListAdapter)

        assertTrue(pullRefreshes(main))
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre"))
    }

    @Test
    @Config(qualifiers = "land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun frontPageInLandscapeIsTheBlockGrid() {
        val main = frontPage().get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre", "Fiesta de gala"))
        val rcy = main.findViewById<RecyclerView>(R.id.Portada_rcy_main)
        assertTrue(rcy.adapter is PortadaBlockAdapter)
        assertEquals(2, (rcy.layoutManager as GridLayoutManager).spanCount) // phone in landscape
        assertTrue(pullRefreshes(main))
    }

    @Test
    fun frontPageArticleKeepsThePhotosAndVideosOfItsMainContentAndSkipsTheRest() {
        val data = mutableMapOf<String, Any?>()
        assertTrue(PortadaParser().parse(JSONObject("""{"elementos": [{"tipoContenido": 1, "id": 1, "titulo": "Nota",
            "contenido": {"c_principal": [{"tipoContenido": 8, "imagenURL": "${StubServer.BASE}/img/1001.png"}, {"tipoContenido": 1}]}}]}"""), data))
        val articulo = (data[PortadaParser.KEY_LST_ARTICULOS] as List<*>).single() as Articulo
        assertEquals(1, articulo.prime!!.size)
    }

    @Test
    fun withoutTheFeedTheStoredCopyIsShownWithTheMessage() {
        val first = frontPage().get()
        assertNotNull(AppHost.shows(first, "Boda del año en Sierra Madre"))
        first.finish()
        StubServer.stop()
        newProcess()
        // AppHost.launch() would start the stand-in again: the launcher intent, as it builds it.
        val main = frontPage {
            Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app.packageName, SplashActivity::class.java.name)).setup().get()
        }.get()
        // The stored articles keep their author ("Redacción").
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre", "Fiesta de gala", "Redacción"))
        assertTrue(ShadowToast.showedToast("Se necesita conexión a internet para continuar."))
        // The stored video article keeps the feed's video type.
        assertEquals(1, (dm.getArticulos("618").single { it.id == 3001 } as ArticuloVideo).tipoVideo)
    }

    @Test
    fun drawerSwitchesSectionAndListsPrintSectionsOnThePrintTab() {
        val main = frontPage().get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre"))
        main.findViewById<View>(R.id.Main_img_ediciones).performClick()
        val sections = main.findViewById<RecyclerView>(R.id.Menusubs_rcy_suburbanas)
        assertEquals(3 + 2, sections.adapter!!.itemCount) // the stored sections between two spacer rows
        val gp = row(sections) { it.contentDescription?.toString()?.startsWith("Revista GP") == true }
        assertNotNull(gp)
        gp!!.performClick()
        assertNotNull(AppHost.shows(main, "Aniversario en GP", "Boda en el jardín"))
        assertEquals("597", dm.getConfig("selectedSuburbanaId"))
        assertEquals("GP", dm.getConfig("selectedSuburbanaNombre"))
        // The new section's menu takes the place of the old one.
        assertEquals(1, main.supportFragmentManager.fragments.count { it.id == R.id.Main_fra_menu })
        val tools = main.findViewById<RecyclerView>(R.id.MenuTools_rcy_main)
        assertNotNull(row(tools) { it is TextView && it.text.toString() == "Contáctanos" })

        main.findViewById<View>(R.id.Main_img_ei).performClick()
        val print = AppHost.waitFor(10_000) {
            main.findViewById<RecyclerView>(R.id.Menusubs_rcy_suburbanas)
                ?.let { rv -> row(rv) { it is TextView && it.text.toString() == "EDICIÓN IMPRESA" }?.let { rv } }
        }
        assertNotNull(print)
        assertNotNull(row(print!!) { it is TextView && it.text.toString() == "PORTADA" })
    }

    @Test
    fun readerModeSwitchShowsSummariesAndBack() {
        val main = frontPage().get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre"))
        val summary = "Fotos de Fiesta de gala"
        assertFalse(summary in AppHost.texts(main.window.decorView))

        main.findViewById<View>(R.id.Menu_swi_textMode).performClick()
        assertEquals("1", dm.getConfig("modo_texto"))
        assertNotNull(AppHost.shows(main, summary))

        main.findViewById<View>(R.id.Menu_swi_textMode).performClick()
        assertEquals("0", dm.getConfig("modo_texto"))
        assertNotNull(AppHost.waitFor(10_000) { (summary !in AppHost.texts(main.window.decorView)).takeIf { it } })
    }

    @Test
    fun resumeAfterConfigRefreshTimeDownloadsTheConfigsAgain() {
        val controller = frontPage()
        val main = controller.get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre"))
        val printControls = StubServer.requests("/impresa/ctrl.json")
        // The app stayed in the background longer than config_refresh_time (4 h), under another section style.
        val old = System.currentTimeMillis() - 5 * 60 * 60 * 1000L
        dm.saveConfig("config_timestamp", old.toString(), true)
        MainActivity::class.java.getDeclaredField("style").apply { isAccessible = true }.setInt(null, -1)
        controller.pause().resume()
        assertNotNull(AppHost.waitFor(30_000) { dm.getConfig("config_timestamp").toLong().takeIf { it > old } })
        // The refresh runs to its end: the print control is requested again, then MainActivity
        // reloads and, its section's style differing from the one applied, is created again.
        assertNotNull(AppHost.waitFor(30_000) { (StubServer.requests("/impresa/ctrl.json") > printControls && controller.get() !== main).takeIf { it } })
        assertNotNull(AppHost.shows(controller.get(), "Boda del año en Sierra Madre"))
    }

    @Test
    fun withoutAPrintGroupResumeReloadsThePrintControlAtMostEveryTenMinutes() {
        val controller = frontPage()
        assertNotNull(AppHost.shows(controller.get(), "Boda del año en Sierra Madre"))
        // As when the print control the splash loaded has no group for the selected section.
        Utils.grupoImpresa = null
        fun loads() = StubServer.requests("/impresa/ctrl.json")
        val started = loads()
        controller.pause().resume()
        AppHost.waitFor(2_000) { null }
        assertEquals(started, loads())
        // Ten minutes later the next resume downloads it again.
        SplashActivity::class.java.getDeclaredField("impresaTS").apply { isAccessible = true }
            .set(null, System.currentTimeMillis() - 11 * 60 * 1000L)
        controller.pause().resume()
        assertNotNull(AppHost.waitFor(10_000) { (loads() == started + 1).takeIf { it } })
    }

    @Test
    fun startUpAlertAndUpdateNotificationFromTheConfig() {
        // The debug config (as the hidden toggle leaves it) announces a newer version and a message.
        dm.saveConfig("debugmode", "1", true)
        dm.saveConfig("firstinstall", "1", true)
        AppHost.launch()
        val dialog = AppHost.waitFor(60_000) { ShadowAlertDialog.getLatestAlertDialog() }
        assertNotNull(dialog)
        assertEquals("Hay una nueva versión de Sociales.", shadowOf(dialog).message.toString())

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val update = shadowOf(nm).allNotifications.single()
        assertEquals(app.getString(R.string.update_title), shadowOf(update).contentTitle.toString())
        val store = "${StubServer.BASE}/web/store.html"
        assertEquals(store, shadowOf(update.contentIntent).savedIntent.data.toString())

        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The splash flips to the stand-in's flip ad before it opens the front page.
        val started = mutableListOf<Intent>()
        AppHost.waitFor(10_000) { generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started)
            .takeIf { s -> s.any { it.component?.className == MainActivity::class.java.name } } }
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.data.toString() == store })
        assertTrue(started.any { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun tripleTapOnTheVersionTogglesDebugModeForTheNextLaunch() {
        val main = frontPage().get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre"))
        main.findViewById<View>(R.id.Main_img_tools).performClick()
        val contact = row(main.findViewById(R.id.MenuTools_rcy_main)) { it is TextView && it.text.toString() == "Contáctanos" }
        contact!!.performClick()
        val contacto = AppHost.followStartedActivity()
        assertTrue(contacto is ContactoActivity)
        val version = contacto!!.findViewById<TextView>(R.id.TxtPlaza)
        assertEquals("Sociales 2.2.6", version.text.toString())
        repeat(3) { version.performClick() }
        assertEquals("1", dm.getConfig("debugmode"))
        assertTrue(ShadowToast.showedToast("Modo DEBUG Activado!."))

        contacto.finish()
        main.finish()
        newProcess()
        val splash = AppHost.launch()
        assertTrue(ShadowToast.showedToast("Entrando en modo DEBUG!"))
        assertNotNull(AppHost.shows(splash, "v2.2.6_debug"))
        assertNotNull(AppHost.waitFor(60_000) { dm.getConfig("nombre").takeIf { it == "Sociales_debug" } })
        // The start runs to its end, the debug config's start-up message, so that nothing of it is
        // left running into the next test's start.
        assertNotNull(AppHost.waitFor(60_000) { ShadowAlertDialog.getLatestAlertDialog() })
    }

    @Test
    fun backOnTheHomeFrontPageAsksBeforeLeaving() {
        val main = frontPage().get()
        assertNotNull(AppHost.shows(main, "Boda del año en Sierra Madre"))
        main.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("¿Está seguro de salir?", shadowOf(dialog).message.toString())
        // "Si" ends the process (App.KillApp); "No" stays on the front page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
    }
}
