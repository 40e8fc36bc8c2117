/*
 * Checks each way the app shares content under Robolectric by walking the screens a user would:
 * the article's expanding share button, the contact screen's recommend button with its network
 * sheet, and a video's share button. Whether a network's app is installed is set on the shadow
 * PackageManager. The intents the app starts are drained from the shadow application and matched,
 * so each test first calls started() to drop whatever was queued before the tap.
 */
package com.tallevel.sociales

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.tallevel.grshare.ComunidadesActivity
import com.tallevel.grshare.EmailActivity
import com.tallevel.grshare.GRTwitter
import com.tallevel.grshare.Share
import com.tallevel.sociales.activities.ContactoActivity
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.MediaActivity
import com.tallevel.sociales.objects.Action
import com.tallevel.sociales.views.ExpandingFAB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Sharing: the share sheet and each network, reached from the front page as a user
 * reaches them, on the stand-in's share config and share service.
 */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
        const val ARTICLE = "Boda del año en Sierra Madre"
        /** servicio.xml's text "Lee en Sociales: [titulo]. [resumen]" filled from the article. */
        const val FILLED = "Lee en Sociales: Boda del año en Sierra Madre. Resumen de Boda del año en Sierra Madre"
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Registers the package with the shadow PackageManager, so from here on in the test the app's
     * check for that network's app finds it installed.
     */
    private fun installed(pkg: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /** Intents the app started since the last call, as a user's device would receive them. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun article(): DetailActivity {
        val main = AppHost.frontPage(ARTICLE)
        // Tapping the headline on the front page starts DetailActivity, which
        // followStartedActivity creates and returns.
        AppHost.tapText(main.window.decorView, ARTICLE)
        return AppHost.followStartedActivity() as DetailActivity
    }

    /** Opens the detail's share button and taps the action [id] (Action.SHARE_*, MI_CARPETA). */
    private fun fabAction(detail: DetailActivity, id: Int) {
        val fab = AppHost.views(detail.window.decorView).filterIsInstance<ExpandingFAB>().first()
        // The view with id 100 inside the FAB expands it; the action buttons are then the
        // ImageViews tagged with an Int whose drawable came from the icon resource that
        // Action.getKnownAction names for id.
        fab.findViewById<View>(100).performClick()
        AppHost.views(fab).filterIsInstance<ImageView>().first {
            it.tag is Int && shadowOf(it.drawable).createdFromResId == Action.getKnownAction(id).idIcon
        }.performClick()
    }

    private fun waitStarted(timeoutMs: Long = 20_000, match: (Intent) -> Boolean): Intent? {
        val seen = mutableListOf<Intent>()
        // started() empties the queue, so an intent popped in one poll is gone by the next; seen
        // keeps all of them, so a match is found whichever poll it arrived in.
        return AppHost.waitFor(timeoutMs) { seen.addAll(started()); seen.firstOrNull(match) }
    }

    private fun shareSheet(): ComunidadesActivity {
        val main = AppHost.frontPage(ARTICLE)
        val tools = main.findViewById<View>(R.id.MenuTools_rcy_main)
        // The tools list fills asynchronously, so the test waits for the "Contáctanos" entry
        // before tapping it.
        AppHost.waitFor { AppHost.views(tools).firstOrNull { it is TextView && it.text.toString() == "Contáctanos" } }
        AppHost.tapText(tools, "Contáctanos")
        val contacto = AppHost.followStartedActivity() as ContactoActivity
        contacto.findViewById<View>(R.id.btnRecomienda).performClick()
        // The contact screen's recommend button starts grshare's ComunidadesActivity, the network
        // sheet.
        return AppHost.followStartedActivity() as ComunidadesActivity
    }

    /**
     * Each network button in the sheet carries its Share type as its tag.
     */
    private fun sheetButton(sheet: Activity, type: Int): View =
        AppHost.views(sheet.findViewById<LinearLayout>(R.id.Share_lyt_controls)).first { it.tag == type }

    @Test
    fun recommendTheAppOpensTheSheetWithTheAppsNetworks() {
        val sheet = shareSheet()
        // config.xml's <app> group: facebook, twitter, email, whatsapp, generic; no folder button.
        val types = AppHost.views(sheet.findViewById(R.id.Share_lyt_controls)).mapNotNull { it.tag as? Int }
        // The tags are read in layout order, so the buttons' order is checked along with their
        // set.
        assertEquals(listOf(0, 1, 2, 3, 5), types)
    }

    @Test
    fun theSheetsWhatsappButtonSharesTheApp() {
        installed("com.whatsapp")
        val sheet = shareSheet()
        // Drops the intents queued while the sheet was opened, so only the ones the button starts
        // are matched.
        started()
        sheetButton(sheet, Share.SHARE_WHATSAPP).performClick()
        val sent = waitStarted { it.action == Intent.ACTION_SEND }
        assertEquals("com.whatsapp", sent!!.`package`)
        // No share text for the app (no SHARE_TIPOWSS): the title and the app's site.
        assertEquals("Sociales ${StubServer.BASE}/", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareAllSendsTheServicesFilledText() {
        val detail = article()
        started()
        fabAction(detail, Action.SHARE_ALL)
        val chooser = waitStarted { it.action == Intent.ACTION_CHOOSER }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The text sent is the service's filled text with one leading space.
        assertEquals(" $FILLED", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun whatsappByItsAppOrTheStore() {
        val detail = article()
        started()
        fabAction(detail, Action.SHARE_WHATSAPP)
        // With the WhatsApp app not installed, the action opens a store page whose address ends in
        // the package id; after installing it, the same action sends straight to that package.
        val store = waitStarted { it.action == Intent.ACTION_VIEW }
        assertTrue(store!!.dataString!!.endsWith("id=com.whatsapp"))
        installed("com.whatsapp")
        fabAction(detail, Action.SHARE_WHATSAPP)
        val sent = waitStarted { it.action == Intent.ACTION_SEND }
        assertEquals("com.whatsapp", sent!!.`package`)
        assertEquals(" $FILLED", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun xByItsAppOrItsWebPage() {
        val detail = article()
        started()
        fabAction(detail, Action.SHARE_TWITTER)
        // Without the X app, GRTwitter is started with the title as descripcion and the share link
        // as ligalibre; with it installed, the app sends title and link joined by a space.
        val web = waitStarted { it.component?.className == GRTwitter::class.java.name }
        assertEquals(ARTICLE, web!!.getStringExtra("descripcion"))
        assertEquals("${StubServer.BASE}/a/compartir", web.getStringExtra("ligalibre"))
        installed("com.twitter.android")
        fabAction(detail, Action.SHARE_TWITTER)
        val sent = waitStarted { it.action == Intent.ACTION_SEND }
        assertEquals("com.twitter.android", sent!!.`package`)
        assertEquals("$ARTICLE ${StubServer.BASE}/a/compartir", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun emailThroughTheEmailService() {
        val detail = article()
        started()
        fabAction(detail, Action.SHARE_EMAIL)
        // Mail goes to EmailActivity with the filled text as its body; Robolectric does not launch
        // it, so it is built from the captured intent.
        val intent = waitStarted { it.component?.className == EmailActivity::class.java.name }
        assertEquals(FILLED, intent!!.getStringExtra(EmailActivity.KEY_BODY))
        val email = org.robolectric.Robolectric.buildActivity(EmailActivity::class.java, intent).setup().get()
        assertEquals(ARTICLE, email.findViewById<EditText>(R.id.edt_subject).text.toString())
        // A harmless mistake: no address in "Para".
        email.findViewById<EditText>(R.id.edt_from).setText("Ana")
        email.findViewById<View>(R.id.email_btn_send).performClick()
        assertEquals("El campo 'Para' debe contener un correo válido.", ShadowToast.getTextOfLatestToast())
        email.findViewById<EditText>(R.id.edt_to).setText("amiga@example.invalid")
        email.findViewById<View>(R.id.email_btn_send).performClick()
        // Sending reaches the email service asynchronously, so the success toast is polled for.
        assertNotNull(AppHost.waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "Email enviado" } })
    }

    @Test
    fun facebookLogsInThroughTheSdksWebLogin() {
        val detail = article()
        started()
        fabAction(detail, Action.SHARE_FACEBOOK)
        val login = waitStarted { it.component?.className == "com.facebook.FacebookActivity" }
        assertNotNull(login)
    }

    @Test
    fun aVideosShareSendsTheServicesFilledText() {
        val main = AppHost.frontPage(ARTICLE)
        // The video button switches the front page to its video list; the entry is waited for
        // before it is tapped.
        main.findViewById<View>(R.id.Main_img_video).performClick()
        AppHost.waitFor { AppHost.views(main.window.decorView).firstOrNull { it is TextView && it.text.toString() == "Desfile de modas" } }
        AppHost.tapText(main.window.decorView, "Desfile de modas")
        val detail = AppHost.followStartedActivity() as DetailActivity
        // Tapping the detail's play text starts MediaActivity for the video.
        AppHost.tapText(detail.window.decorView, detail.getString(R.string.toca_video))
        val media = AppHost.followStartedActivity() as MediaActivity
        // The access check's answer loads the video; sharing acts on the loaded video.
        assertNotNull(AppHost.waitFor { AppHost.views(media.window.decorView).filterIsInstance<PlayerView>().firstOrNull()?.player?.currentMediaItem })
        started()
        media.findViewById<View>(R.id.btn_share_all).performClick()
        val chooser = waitStarted { it.action == Intent.ACTION_CHOOSER }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(" Lee en Sociales: Desfile de modas. Video: Desfile de modas", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveToMyFolder() {
        val detail = article()
        // The first save stores the article; saving the same article a second time gets a
        // different message.
        fabAction(detail, Action.MI_CARPETA)
        assertEquals("Guardado correctamente", ShadowToast.getTextOfLatestToast())
        fabAction(detail, Action.MI_CARPETA)
        assertEquals("Ya se encuentra en \"FAVORITOS\"", ShadowToast.getTextOfLatestToast())
    }
}
