/*
 * Opens the front page, clears the activity starts it caused, then drives the right-hand tools
 * drawer the way a user does and checks each screen it leads to. That covers the activities the
 * items start, the fragments swapped in for Misas and Fototienda, the in-app browser CustomWebView
 * with its menu, and the contact, invitation, gossip and settings screens. Started activities are
 * read from the shadow application's queue; where a screen's own behaviour is tested, the screen
 * is built from that intent with build(). AppHost.waitFor with a block that gives null serves as a
 * fixed pause for the app's asynchronous work.
 */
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

/** The tools drawer and the screens it opens, on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
        const val BASE = StubServer.BASE
    }

    /**
     * After every test the stub server is started again if nothing answers on its port, so a test
     * that stopped it leaves a running server for the next one.
     */
    @After
    fun server() = StubServer.ensureRunning()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun frontPage(): MainActivity = AppHost.frontPage("Fiesta de gala").also {
        // Drains the activity starts caused by loading the front page, so later started() calls
        // see only what a tap caused.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /** Opens the right drawer as the user does (Main_img_tools) and returns the tools grid. */
    private fun tools(main: MainActivity): RecyclerView {
        main.findViewById<View>(R.id.Main_img_tools).performClick()
        val grid = main.findViewById<RecyclerView>(R.id.MenuTools_rcy_main)
        // The grid fills asynchronously, and items are only found among attached children, so the
        // test waits until more than nine are attached.
        assertNotNull(AppHost.waitFor(5_000) { grid.takeIf { it.childCount > 9 } })
        return grid
    }

    /**
     * Only children attached to the grid are searched; first throws NoSuchElementException when no
     * item has that title.
     */
    private fun item(grid: RecyclerView, title: String): View = (0 until grid.childCount).map { grid.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.MenuTools_txt_itemName)?.text == title }

    /**
     * Waits up to five seconds for the next start; the !! fails the test when nothing was started.
     */
    private fun started(): Intent = AppHost.waitFor(5_000) { shadowOf(app).nextStartedActivity }!!

    /** Taps the tools item [title] and gives what it started. */
    private fun tap(main: MainActivity, title: String): Intent = item(tools(main), title).performClick().let { started() }

    /**
     * The activity class comes from the intent's component name, so the intent must be explicit;
     * setup() takes the activity through to resumed and visible.
     */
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
            // The title is the assertion message, so a failure names the item whose icon differs.
            assertEquals(title, icon, shadowOf(drawable).createdFromResId)
        }
        val routes = mapOf("Favoritos" to MyFolderActivity::class.java, "Lo más visto" to LoMasVistoActivity::class.java,
            "Gossip" to GossipActivity::class.java, "Invítanos" to InvitanosActivity::class.java,
            "Contáctanos" to ContactoActivity::class.java, "Opciones" to SettingsActivity::class.java)
        // tap calls tools() again, which reopens the drawer before each item.
        for ((title, type) in routes) assertEquals(title, type.name, tap(main, title).component!!.className)
        // Misas and Fototienda start no activity: they replace the fragment in Main_fra_main,
        // which is polled until it has the expected type.
        item(tools(main), "Misas").performClick()
        assertTrue(AppHost.waitFor(5_000) { main.supportFragmentManager.findFragmentById(R.id.Main_fra_main) as? MisasFragment } != null)
        item(tools(main), "Fototienda").performClick()
        assertTrue(AppHost.waitFor(5_000) { main.supportFragmentManager.findFragmentById(R.id.Main_fra_main) as? FototiendaFragment } != null)

        // The social footer opens each network's page in the in-app browser.
        val footer = tools(main)
        val social = listOf(R.id.MenuTools_img_rs1 to "facebook", R.id.MenuTools_img_rs2 to "twitter", R.id.MenuTools_img_rs3 to "instagram")
        for ((id, name) in social) {
            // The footer is searched for among the grid's children; firstNotNullOf throws if none
            // of them holds the icon.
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
        // Robolectric's WebView loads no page, so the last requested URL is put in its history by
        // hand before onPageFinished is called.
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
        // The loaded address is the requested one followed by a query the app adds: idDisp first,
        // then grid with the stored GRID value, and Plataforma=Android.
        assertTrue(url, url.startsWith("$BASE/web/horoscopos.html?idDisp="))
        assertTrue(url, "&grid=${com.tallevel.grdroid.grid.GRID.getStoredGRID(app)}&" in url && "&Plataforma=Android" in url)
        assertEquals("Horóscopos", web.rootView.findViewById<TextView>(com.tallevel.grdroid.R.id.tituloWebView).text)
    }

    @Test
    fun inAppBrowserMenuGoesBackForwardReloadsAndOpensOutside() {
        val main = frontPage()
        // The drawer is opened first; its footer's first icon then starts the in-app browser,
        // which is built from that start.
        tools(main)
        (0 until 20).firstNotNullOf { main.findViewById<View>(R.id.MenuTools_img_rs1) }.performClick()
        val web = build<CustomWebView>(started())
        val view = loaded(web)
        shadowOf(view).pushEntryToHistory("$BASE/web/twitter.html") // a link followed on the page
        fun menu(option: String) {
            // menu opens the options popup, finds the row whose text (on the row itself or on its
            // text1 child) equals option, and clicks it as the list would.
            web.findViewById<View>(com.tallevel.grdroid.R.id.listaOpciones).performClick()
            val list = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(com.tallevel.grdroid.R.id.menu_lista)
            val position = (0 until list.adapter.count).first { (list.adapter.getView(it, null, list) as? TextView ?: list.adapter.getView(it, null, list).findViewById(com.tallevel.grdroid.R.id.text1)).text == option }
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        }
        menu("Atrás")
        // The shadow counts calls to goBack, goForward and reload; each must be called once, after
        // its menu row.
        assertEquals(1, shadowOf(view).goBackInvocations)
        menu("Adelante")
        assertEquals(1, shadowOf(view).goForwardInvocations)
        menu("Actualizar")
        assertEquals(1, shadowOf(view).reloadInvocations)
        // Explorador hands the page to an outside browser through an ACTION_VIEW intent on the
        // stub server's web path.
        menu("Explorador")
        val outside = started()
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertTrue(outside.dataString!!.startsWith("$BASE/web/"))
    }

    @Test
    fun withNoConnectionTheBrowserIsNotOpenedAndTheMessageShows() {
        val main = frontPage()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The app reads empty NetworkCapabilities on the active network as having no connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        item(tools(main), "Horóscopos").performClick()
        // A null block never succeeds, so this is a two-second pause for any start the tap might
        // make.
        AppHost.waitFor(2_000) { null }
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast())
    }

    /** The intent a chooser started by the app offers. */
    private fun chosen(chooser: Intent): Intent {
        // The chooser must wrap the real intent in EXTRA_INTENT; the !! fails the test if it does
        // not.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun contactScreenButtonsOpenWhatTheyName() {
        val contacto = build<ContactoActivity>(tap(frontPage(), "Contáctanos"))
        fun button(id: Int) = contacto.findViewById<TextView>(id)

        button(R.id.btnComentarios).performClick()
        val comments = chosen(started())
        assertEquals(Intent.ACTION_SEND, comments.action)
        assertEquals("contacto@example.invalid", comments.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The comments mail carries text taken from the running environment, which under
        // Robolectric contains "robolectric/".
        assertTrue(comments.getStringExtra(Intent.EXTRA_TEXT)!!.contains("robolectric/"))

        button(R.id.btnInvitanos).performClick()
        assertEquals(InvitanosActivity::class.java.name, started().component!!.className)
        button(R.id.btnGossip).performClick()
        assertEquals(GossipActivity::class.java.name, started().component!!.className)
        button(R.id.TxtPrivacidad).performClick()
        assertEquals("$BASE/web/privacidad.html", started().getStringExtra(CustomWebView.KEY_URL))

        assertEquals("5555555555", button(R.id.Contacto_txt_telanunciarte).text.toString())
        assertEquals("5555555556", button(R.id.Contacto_txt_telayuda).text.toString())

        // Recommend the app: grshare's chooser of networks.
        button(R.id.btnRecomienda).performClick()
        assertEquals(com.tallevel.grshare.ComunidadesActivity::class.java.name, started().component!!.className)

        // No subscriber here: the button offers to connect and opens the access options.
        assertEquals("Conectar", button(R.id.btnServicios).text.toString())
        button(R.id.btnServicios).performClick()
        // The access options must show as a WebviewCierreDialog, polled for up to two seconds.
        assertTrue(AppHost.waitFor(2_000) { org.robolectric.shadows.ShadowDialog.getLatestDialog() } is com.tallevel.grdroid.cierre.WebviewCierreDialog)
    }

    @Test
    fun invitanosFormChecksItsFieldsThenMailsThemToTheContactAddress() {
        val invitanos = build<InvitanosActivity>(tap(frontPage(), "Invítanos"))
        val fields = invitanos.findViewById<android.widget.LinearLayout>(R.id.ll_fields)
        // Only EditTexts that are direct children of ll_fields count; three are expected.
        val inputs = (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<android.widget.EditText>()
        assertEquals(3, inputs.size)
        val send = invitanos.findViewById<View>(R.id.btnSend)

        // A required field left empty: the code's message, nothing sent.
        inputs[0].setText("Boda"); inputs[1].setText("Ana Garza")
        invitanos.findViewById<TextView>(R.id.edtComentarios).text = "Sábado 8 pm"
        // The third field is still empty, so the send shows the empty-fields message and starts
        // nothing.
        send.performClick()
        assertEquals(app.getString(R.string.emailEmptyFields), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedActivity)

        inputs[2].setText("8181818181")
        send.performClick()
        val mail = chosen(started())
        // With every field set, the app sends a SENDTO mail through a chooser to the contact
        // address, with each field's text in the body.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("contacto@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        for (text in listOf("Boda", "Ana Garza", "8181818181", "Sábado 8 pm")) assertTrue(body, text in body)
    }

    /** The file behind a file-provider address (provider_path.xml: cache-path "cache"). */
    private fun providerFile(uri: android.net.Uri) = java.io.File(app.cacheDir, uri.path!!.removePrefix("/cache/"))

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun gossipTakesAPhotoThroughTheFileProviderAndMailsItAttached() {
        val gossip = build<GossipActivity>(tap(frontPage(), "Gossip"))
        gossip.findViewById<View>(R.id.btn_gossip_enviar).performClick()
        AppHost.waitFor(2_000) { null }
        // GossipDialog lives in a child fragment manager, so the children of every top-level
        // fragment are flattened; single fails unless exactly one is shown.
        val dialog = gossip.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<com.tallevel.sociales.dialogs.GossipDialog>().single()
        dialog.requireView().findViewById<View>(R.id.btn_add).performClick()
        AppHost.waitFor(2_000) { null }

        gossip.findViewById<View>(R.id.select_foto_btn_camara).performClick()
        val camera = started()
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera app writes its picture through the file provider's address.
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.tallevel.sociales.provider", output.authority)
        // A 2400 by 1800 JPEG is written where the camera would write it, and receiveResult then
        // delivers RESULT_OK for the capture intent to the activity.
        val picture = android.graphics.Bitmap.createBitmap(2400, 1800, android.graphics.Bitmap.Config.ARGB_8888)
        providerFile(output).outputStream().use { picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(gossip).receiveResult(camera, Activity.RESULT_OK, null)
        val enviar = gossip.findViewById<View>(R.id.select_foto_btn_enviar)
        // The send button is polled until it is enabled, which happens after the photo has been
        // handled.
        assertNotNull(AppHost.waitFor(10_000) { enviar.takeIf { it.isEnabled } })

        gossip.findViewById<TextView>(R.id.select_foto_edt_comentarios).text = "Vista en la gala"
        enviar.performClick()
        val mail = chosen(started())
        assertEquals("gossip@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Vista en la gala", mail.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val attached = mail.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.tallevel.sociales.provider", attached.authority)
        val sent = providerFile(attached).inputStream().use { android.graphics.BitmapFactory.decodeStream(it) }
        // The attachment is scaled down so that its longer side is 1600; keeping the 4:3 ratio,
        // 2400 by 1800 would become 1600 by 1200, but only the longer side is checked.
        assertEquals(1600, maxOf(sent.width, sent.height))
    }

    @Test
    fun settingsDialogsDeleteWhatTheyName() {
        val main = frontPage()
        val dm = com.tallevel.sociales.utils.Utils.getDataManager(app)
        // One saved article gives the favorites something to empty.
        dm.saveToMyFolder(com.tallevel.sociales.objects.Articulo().apply { id = 77; titulo = "Guardada" })
        assertEquals(1, dm.myFolder.size)
        // A 4096-byte file in the app's external storage path, for the purge to remove.
        val temp = java.io.File(com.tallevel.grdroid.storage.AppStorage.getExternalStoragePath(app), "foto_tmp.jpg").apply { writeBytes(ByteArray(4096)) }
        val settings = build<SettingsActivity>(tap(main, "Opciones"))
        // accept taps a settings row, confirms its AlertDialog with the positive button, and
        // pauses two seconds for the work this starts.
        fun accept(row: Int) {
            settings.findViewById<View>(row).performClick()
            val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            AppHost.waitFor(2_000) { null }
        }
        accept(R.id.realizar_depuracion)
        // (!exists).takeIf { it } gives true once the file is gone and null before that, so the
        // wait polls until the file is deleted.
        assertTrue(AppHost.waitFor(5_000) { (!temp.exists()).takeIf { it } } == true)
        accept(R.id.vaciar_favoritos)
        assertEquals(0, dm.myFolder.size)
        assertEquals(app.getString(R.string.settings_toast_delete_fav_ok), ShadowToast.getTextOfLatestToast())
        // The web storage is the WebView's own; the host's WebView keeps none to look at afterwards.
        accept(R.id.depuracion_cache)
    }
}
