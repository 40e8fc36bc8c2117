package com.tallevel.sociales

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.customwebview.CustomWebView
import com.tallevel.sociales.activities.ContactoActivity
import com.tallevel.sociales.activities.GossipActivity
import com.tallevel.sociales.activities.InvitanosActivity
import com.tallevel.sociales.activities.LoMasVistoActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.MyFolderActivity
import com.tallevel.sociales.activities.SettingsActivity
import com.tallevel.sociales.fragments.FototiendaFragment
import com.tallevel.sociales.fragments.MisasFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Issue 11: the tools drawer and the screens it opens, on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
        const val BASE = StubServer.BASE
    }

    @After
    fun server() = StubServer.ensureRunning()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun frontPage(): MainActivity {
        AppHost.launch()
        val main = AppHost.followStartedActivity(60_000) as MainActivity
        AppHost.waitFor(30_000) { AppHost.texts(main.window.decorView).takeIf { "Fiesta de gala" in it } }
        while (shadowOf(app).nextStartedActivity != null) Unit
        return main
    }

    /** Opens the right drawer as the user does (Main_img_tools) and returns the tools grid. */
    private fun tools(main: MainActivity): RecyclerView {
        main.findViewById<View>(R.id.Main_img_tools).performClick()
        val grid = main.findViewById<RecyclerView>(R.id.MenuTools_rcy_main)
        assertNotNull(AppHost.waitFor(5_000) { grid.takeIf { it.childCount > 9 } })
        return grid
    }

    private fun item(grid: RecyclerView, title: String): View = (0 until grid.childCount).map { grid.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.MenuTools_txt_itemName)?.text == title }

    private fun started(): Intent = AppHost.waitFor(5_000) { shadowOf(app).nextStartedActivity }!!

    /** Taps the tools item [title] and gives what it started. */
    private fun tap(main: MainActivity, title: String): Intent = item(tools(main), title).performClick().let { started() }

    private fun <T : Activity> build(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun toolsDrawerShowsTheSectionsToolsAndRoutesEachLink() {
        val main = frontPage()
        val grid = tools(main)
        val icons = mapOf("Favoritos" to R.drawable.ic_menu_favoritos, "Misas" to R.drawable.ic_menu_misas,
            "Lo más visto" to R.drawable.ic_menu_lomasvisto, "Fototienda" to R.drawable.ic_menu_fototienda,
            "Gossip" to R.drawable.ic_menu_gossip, "Invítanos" to R.drawable.ic_menu_invitanos,
            "Horóscopos" to R.drawable.ic_menu_horoscopos, "Contáctanos" to R.drawable.ic_menu_contactanos,
            "Opciones" to R.drawable.ic_menu_opciones)
        for ((title, icon) in icons) {
            val drawable = item(grid, title).findViewById<ImageView>(R.id.MenuTools_img_icon).drawable
            assertEquals(title, icon, shadowOf(drawable).createdFromResId)
        }
        val routes = mapOf("Favoritos" to MyFolderActivity::class.java, "Lo más visto" to LoMasVistoActivity::class.java,
            "Gossip" to GossipActivity::class.java, "Invítanos" to InvitanosActivity::class.java,
            "Contáctanos" to ContactoActivity::class.java, "Opciones" to SettingsActivity::class.java)
        for ((title, type) in routes) assertEquals(title, type.name, tap(main, title).component!!.className)
        item(tools(main), "Misas").performClick()
        assertTrue(AppHost.waitFor(5_000) { main.supportFragmentManager.findFragmentById(R.id.Main_fra_main) as? MisasFragment } != null)
        item(tools(main), "Fototienda").performClick()
        assertTrue(AppHost.waitFor(5_000) { main.supportFragmentManager.findFragmentById(R.id.Main_fra_main) as? FototiendaFragment } != null)

        // The social footer opens each network's page in the in-app browser.
        val footer = tools(main)
        val social = listOf(R.id.MenuTools_img_rs1 to "facebook", R.id.MenuTools_img_rs2 to "twitter", R.id.MenuTools_img_rs3 to "instagram")
        for ((id, name) in social) {
            val icon = (0 until footer.childCount).firstNotNullOf { footer.getChildAt(it).findViewById<View>(id) }
            assertEquals(View.VISIBLE, icon.visibility)
            icon.performClick()
            val web = started()
            assertEquals(CustomWebView::class.java.name, web.component!!.className)
            assertEquals("$BASE/web/$name.html", web.getStringExtra(CustomWebView.KEY_URL))
        }
    }

    /** The page CustomWebView loaded, with the page-finished callbacks run as a WebView would. */
    private fun loaded(web: Activity): WebView {
        val view = web.findViewById<WebView>(com.tallevel.grdroid.R.id.webViewCustom)
        shadowOf(view).pushEntryToHistory(shadowOf(view).lastLoadedUrl)
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        return view
    }

    @Test
    fun horoscopesItemOpensItsPageInTheInAppBrowser() {
        val intent = tap(frontPage(), "Horóscopos")
        assertEquals("$BASE/web/horoscopos.html", intent.getStringExtra(CustomWebView.KEY_URL))
        val web = loaded(build<CustomWebView>(intent))
        // The code's own parameters follow the page's address.
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("$BASE/web/horoscopos.html?idDisp="))
        assertTrue(url, "&grid=${com.tallevel.grdroid.grid.GRID.getStoredGRID(app)}&" in url && "&Plataforma=Android" in url)
        assertEquals("Horóscopos", web.rootView.findViewById<TextView>(com.tallevel.grdroid.R.id.tituloWebView).text)
    }

    @Test
    fun inAppBrowserMenuGoesBackForwardReloadsAndOpensOutside() {
        val main = frontPage()
        tools(main)
        (0 until 20).firstNotNullOf { main.findViewById<View>(R.id.MenuTools_img_rs1) }.performClick()
        val web = build<CustomWebView>(started())
        val view = loaded(web)
        shadowOf(view).pushEntryToHistory("$BASE/web/twitter.html") // a link followed on the page
        fun menu(option: String) {
            web.findViewById<View>(com.tallevel.grdroid.R.id.listaOpciones).performClick()
            val list = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(com.tallevel.grdroid.R.id.menu_lista)
            val position = (0 until list.adapter.count).first { (list.adapter.getView(it, null, list) as? TextView ?: list.adapter.getView(it, null, list).findViewById(com.tallevel.grdroid.R.id.text1)).text == option }
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        }
        menu("Atrás")
        assertEquals(1, shadowOf(view).goBackInvocations)
        menu("Adelante")
        assertEquals(1, shadowOf(view).goForwardInvocations)
        menu("Actualizar")
        assertEquals(1, shadowOf(view).reloadInvocations)
        menu("Explorador")
        val outside = started()
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertTrue(outside.dataString!!.startsWith("$BASE/web/"))
    }

    @Test
    fun withNoConnectionTheBrowserIsNotOpenedAndTheMessageShows() {
        val main = frontPage()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        item(tools(main), "Horóscopos").performClick()
        AppHost.waitFor(2_000) { null }
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast())
    }
}
