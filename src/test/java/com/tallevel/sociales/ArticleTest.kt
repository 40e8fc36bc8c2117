/*
 * Exercises reading articles end to end, from the front page through DetailActivity: font size,
 * paging, day/night recreation, the paywall and the audio player. It also covers deep links,
 * favourites (saving, listing, deleting, reloading legacy rows) and the most-viewed list. Each
 * test starts from AppHost.newProcess, reaches a screen by tapping or by following the intents the
 * app starts, and waits on the main looper for the text or view it expects. follow consumes
 * started intents in order, so each screen has to be followed before the next one is asked for.
 */
package com.tallevel.sociales

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.MainActivity
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.cierre.WebViewCierre
import com.tallevel.sociales.dialogs.FontSizeDialog
import com.tallevel.sociales.utils.Prefs
import android.widget.VideoView
import java.io.File
import org.robolectric.shadows.ShadowVideoView
import org.junit.Assert.assertArrayEquals
import android.content.ContentValues
import android.graphics.Color
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.widget.ImageView
import com.tallevel.sociales.activities.LoMasVistoActivity
import com.tallevel.sociales.activities.MyFolderActivity
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.views.ExpandingFAB
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Reading an article, its audio, deep links, favourites and most viewed. */
@RunWith(RobolectricTestRunner::class)
class ArticleTest {
    companion object {
        /**
         * The companion's init runs once, when the class loads, and sends Robolectric's log to
         * standard output for every test in the class.
         */
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    /**
     * Runs before every test, so no test sees statics left by an earlier one.
     */
    @Before
    fun newProcess() = AppHost.newProcess()

    /** Taps the view showing [text] as the user does. */
    private fun tap(root: View, text: String) = AppHost.tap(checkNotNull(AppHost.viewWithText(root, text)) { "nothing to tap for $text" })

    /** The front page's list scrolled until [title] shows, then that item tapped. */
    private fun openArticle(title: String, main: MainActivity = AppHost.frontPage()): DetailActivity {
        // The list is looked up once; scrolling it moves the rows so that later items get bound.
        val list = main.findViewById<RecyclerView>(R.id.Portada_rcy_main)
        // Each failed poll scrolls 300 px further down. The result is not checked here: if the
        // title never shows, the tap below fails with its own message.
        AppHost.waitFor(10_000) { AppHost.viewWithText(main.window.decorView, title) ?: run { list.scrollBy(0, 300); null } }
        tap(main.window.decorView, title)
        // Only the DetailActivity intent is taken; intents of other types started before it are
        // dropped.
        return follow(DetailActivity::class.java)
    }

    /** The next started activity of [type], created and resumed; others started before it are skipped. */
    private fun <T : Activity> follow(type: Class<T>): T {
        val app = RuntimeEnvironment.getApplication()
        // Intents for other classes are popped and dropped while waiting, so they are lost to
        // later calls.
        val intent = AppHost.waitFor(30_000) {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == type.name }
        }
        assertNotNull("${type.simpleName} not started", intent)
        // The same intent the app sent is used, so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A finger drag up over the article, as a reader scrolls it. */
    private fun scroll(detail: DetailActivity) {
        // Waits up to 10 s for a shown NestedScrollView; the !! fails the test if none appears.
        val page = AppHost.waitFor(10_000) { visible(detail.window.decorView, NestedScrollView::class.java) }!!
        val t = SystemClock.uptimeMillis()
        // The finger moves from y 600 to 400, a 200 px drag upward, which scrolls the content
        // down. All events share down time and event time t.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        // Always null, so this just runs the looper for about a second and lets the scroll's
        // effects settle.
        AppHost.waitFor(1_000) { null }
    }

    private fun <T : View> visible(root: View, type: Class<T>): T? = AppHost.views(root).filter { it.isShown }.filterIsInstance(type).firstOrNull()

    /**
     * Matches a substring of any shown text, so part of the body is enough.
     */
    private fun bodyShown(detail: Activity, text: String) =
        AppHost.waitFor(20_000) { AppHost.texts(detail.window.decorView).takeIf { t -> t.any { it.contains(text) } } }

    @Test
    fun readAnArticleSwipeFontSizeAndNightMode() {
        val detail = openArticle("Boda del año en Sierra Madre")
        assertNotNull(bodyShown(detail, "texto de la nota con todos los detalles"))
        // A free article stays open when scrolled, and the reader's buttons are enabled.
        scroll(detail)
        // No WebViewCierre is shown after scrolling, which is how the paywall is recognised as
        // absent.
        assertNull(visible(detail.window.decorView, WebViewCierre::class.java))
        val fontButton = detail.findViewById<View>(R.id.font_size)
        assertTrue(fontButton.isEnabled)

        fontButton.performClick()
        val dialog = AppHost.waitFor(5_000) { detail.supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG) as FontSizeDialog? }!!
        dialog.requireView().findViewById<SeekBar>(R.id.seekbar_font_size).progress = 20   // 10 + 20 * 0.5 = 20 dp
        dialog.requireView().findViewById<View>(R.id.btn_apply).performClick()
        // The dialog's apply writes the size to Prefs right away, before the screen has redrawn.
        assertEquals(20f, Prefs.getFontSize(detail), 0f)
        // textSize is in pixels, so the 20 dp is scaled by density: at density 2.0 the title must
        // exceed 40 px. Matching the id keeps the same text elsewhere from counting.
        val big = AppHost.waitFor(5_000) {
            (AppHost.viewWithText(detail.window.decorView, "Boda del año en Sierra Madre") as TextView?)?.takeIf { it.id == R.id.txt_detail_title && it.textSize > 20f * detail.resources.displayMetrics.density }
        }
        assertNotNull(big)

        // Swiping shows the next article of the front page's list.
        val pager = detail.findViewById<ViewPager2>(R.id.detail_pager)
        // Setting currentItem changes page without a gesture, which is enough to bind the second
        // article.
        pager.currentItem = 1
        assertNotNull(AppHost.waitFor(10_000) { AppHost.texts(detail.window.decorView).takeIf { "Fiesta de gala" in it } })

        // Day/night: the screen is created again in night mode, light text on a dark card, and back.
        val night = dayNight(detail)
        assertTrue(Prefs.getNightMode(night))
        // The day/night button changes the process-wide AppCompat mode as well as the preference.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertArticleColours(night, Color.parseColor("#EEEEEE"), Color.parseColor("#212121"))
        val day = dayNight(night)
        assertFalse(Prefs.getNightMode(day))
        assertArticleColours(day, Color.parseColor("#212121"), Color.WHITE)
    }

    /** Taps the day/night button and gives the article screen it creates again. */
    private fun dayNight(detail: DetailActivity): DetailActivity {
        // The click makes the activity recreate itself; the old instance is then no longer
        // current.
        detail.findViewById<View>(R.id.day_night).performClick()
        // ShadowActivity keeps its controller in a private field. After a recreate, the
        // controller's get returns the new instance, so polling until it differs from the old one
        // finds the recreated screen.
        val controller = org.robolectric.shadows.ShadowActivity::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(shadowOf(detail)) as ActivityController<*>
        return checkNotNull(AppHost.waitFor(10_000) { (controller.get() as DetailActivity).takeIf { it !== detail } })
    }

    /** The shown article's title in [text] colour on a card of [card] colour. */
    private fun assertArticleColours(detail: DetailActivity, text: Int, card: Int) {
        // Only the shown title counts, since the pager also holds titles of pages that are not
        // shown.
        val title = AppHost.waitFor(10_000) { AppHost.views(detail.window.decorView).firstOrNull { it.isShown && it.id == R.id.txt_detail_title } as TextView? }!!
        assertEquals(text, title.currentTextColor)
        // The card is taken to be the title's grandparent, with a plain ColorDrawable background;
        // a different layout makes the cast fail.
        assertEquals(card, ((title.parent.parent as View).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun articleForSubscribersEndsAtThePaywall() {
        val detail = openArticle("Cena de beneficencia")
        // The result is not asserted; this only waits until the article has loaded before
        // scrolling.
        bodyShown(detail, "Cena de beneficencia")
        scroll(detail)
        assertNotNull(visible(detail.window.decorView, WebViewCierre::class.java))
        // Behind the paywall the font size button is disabled, unlike on a free article.
        assertFalse(detail.findViewById<View>(R.id.font_size).isEnabled)
    }

    @Test
    fun listenToTheArticlesAudio() {
        val detail = openArticle("Boda del año en Sierra Madre")
        bodyShown(detail, "texto de la nota con todos los detalles")
        scroll(detail)
        detail.findViewById<View>(R.id.escuchar_nota).performClick()
        // Tapping listen shows the seek bar container at once, before any audio is ready.
        assertTrue(detail.findViewById<View>(R.id.seekbar_container).isShown)
        // The mp3 is downloaded from the stand-in and handed to the player.
        val player = shadowOf(detail.findViewById<VideoView>(R.id.audio_player))
        // The shadow records the path handed to the player; the test waits until the download
        // finishes and that path is set.
        val path = AppHost.waitFor(10_000) { player.videoPath }!!
        // The relative path resolves against the working directory, so the test must run from the
        // module root.
        assertArrayEquals(File("stubs/server/data/audio/1001.mp3").readBytes(), File(path).readBytes())
        // The device's player reads its length (3 s) and says it is prepared.
        player.setDuration(3004)
        player.onPreparedListener.onPrepared(null)
        val progress = detail.findViewById<SeekBar>(R.id.audio_progress)
        assertTrue(progress.isEnabled)
        // The progress bar's max is the length in milliseconds; 3004 ms in whole seconds is 3,
        // shown as 0:03.
        assertEquals(3004, progress.max)
        assertEquals("0:03", detail.findViewById<TextView>(R.id.audio_end).text.toString())
        // START right after prepare means playback begins without a tap.
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        // Tapping play again pauses.
        detail.findViewById<View>(R.id.btn_play).performClick()
        assertEquals(ShadowVideoView.PAUSE, player.currentVideoState)
    }

    /**
     * The explicit class sends the link to MainActivity without resolving intent filters.
     */
    private fun link(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /** A link to the app opens MainActivity (the app ran before and showed an article of the front page). */
    private fun deepLink(link: String): ActivityController<MainActivity> {
        // An article is opened and closed first, so the front page has loaded before the link
        // arrives.
        openArticle("Fiesta de gala").finish()
        // The controller, not the activity, is returned, so a test can drive pause, newIntent and
        // resume itself.
        return Robolectric.buildActivity(MainActivity::class.java, link(link)).setup()
    }

    @Test
    fun deepLinkWithIdOrUrlDownloadsTheArticle() {
        val main = deepLink("sociales://nota?id=1001")
        // follow takes the DetailActivity intent the link caused, skipping any other intents
        // started before it.
        assertNotNull(bodyShown(follow(DetailActivity::class.java), "texto de la nota con todos los detalles"))
        // A second link reaches the running MainActivity as a new intent, between pause and resume.
        main.pause().newIntent(link("sociales://nota?url=http://example.invalid/a/1101")).resume()
        assertNotNull(bodyShown(follow(DetailActivity::class.java), "Aniversario en GP"))
    }

    @Test
    fun anArticleWithAPhotoInItsTextOpens() {
        deepLink("sociales://nota?id=1102")
        assertNotNull(bodyShown(follow(DetailActivity::class.java), "XV años de Sofía: texto de la nota"))
    }

    @Test
    fun deepLinkToAnArticleTheServiceAnswersWithAnErrorKeepsWaiting() {
        // Id 1999 is the article the service answers with an error, as the test name says.
        deepLink("sociales://nota?id=1999")
        val detail = follow(DetailActivity::class.java)
        // Gives the failed request three seconds of looper time to play out.
        AppHost.waitFor(3_000) { null }
        // The deferred progress bar is still shown and the screen is not finishing, so the error
        // neither closes nor replaces the page.
        assertTrue(detail.findViewById<View>(R.id.detail_deferred_pbr).isShown)
        assertFalse(detail.isFinishing)
    }

    /** Opens a tool of the right drawer by its title. */
    private fun tool(main: MainActivity, title: String) {
        // The tools button opens the right drawer; its rows are absent or off screen until the
        // slide-in ends.
        main.findViewById<View>(R.id.Main_img_tools).performClick()
        // The drawer slides in over frames the device draws: the clock moves on and a frame is drawn
        // until the tool shows.
        AppHost.waitFor(5_000) {
            // 16 ms is about one frame at 60 Hz. Each poll also adds waitFor's own 50 ms step
            // before the next check.
            AppHost.viewWithText(main.window.decorView, title) ?: run { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); AppHost.drawFrame(main); null }
        }
        // The drawer row is tapped like a user would, so the tool is opened through its click
        // listener.
        tap(main.window.decorView, title)
    }

    @Test
    fun favouritesSaveListOpenAndDelete() {
        val main = AppHost.frontPage()
        val detail = openArticle("Boda del año en Sierra Madre", main)
        bodyShown(detail, "texto de la nota con todos los detalles")
        val fab = visible(detail.window.decorView, ExpandingFAB::class.java)!!
        // The save button is found by its drawable resource; single fails if none or several
        // buttons match.
        val save = buttons(fab).single { shadowOf(it.drawable).createdFromResId == R.drawable.ic_favoritos }
        save.performClick()
        // The toast confirms the save before the screen is closed.
        assertEquals("Guardado correctamente", ShadowToast.getTextOfLatestToast())
        // Finishing the article returns the test to MainActivity, whose drawer is used next.
        detail.finish()

        tool(main, "Favoritos")
        val folder = follow(MyFolderActivity::class.java)
        // The result is not checked; the tap below fails if the saved title never shows.
        AppHost.waitFor(10_000) { AppHost.viewWithText(folder.window.decorView, "Boda del año en Sierra Madre") }
        tap(folder.window.decorView, "Boda del año en Sierra Madre")
        val saved = follow(DetailActivity::class.java)
        assertNotNull(bodyShown(saved, "texto de la nota con todos los detalles"))
        // The author label is compared as an exact text, so it must be a TextView of its own.
        assertTrue("Redacción" in AppHost.texts(saved.window.decorView))

        // Delete mode shows a delete button on each saved row.
        folder.findViewById<View>(R.id.btn_delete_mode_my_folder).performClick()
        while (true) {
            // Always null; idles about a second so the previous deletion can refresh the list.
            AppHost.waitFor(1_000) { null }
            // Each pass deletes through the first shown delete button; the loop ends only when
            // that button is gone or hidden. A click that returns false does not end it.
            folder.findViewById<View>(R.id.btn_mf_delete)?.takeIf { it.isShown }?.performClick() ?: break
        }
        // The empty-folder group shows once the last favourite is gone, and the data manager's
        // list is empty too.
        assertTrue(folder.findViewById<View>(R.id.group_empty_folder).isShown)
        assertTrue(Utils.getDataManager(folder).myFolder.isEmpty())
    }

    /**
     * ImageViews with an Int tag and a click listener are taken to be the FAB's action buttons.
     */
    private fun buttons(root: View): List<ImageView> =
        AppHost.views(root).filterIsInstance<ImageView>().filter { it.tag is Int && it.hasOnClickListeners() }

    @Test
    fun favouritesWithoutBodyAreDownloadedAgainAndErrorsRemoved() {
        // The front page is loaded first so that the database file exists before the test writes
        // to it.
        val main = AppHost.frontPage()
        // Favourites left by an older version (legacy table), whose bodies are not stored.
        SQLiteDatabase.openDatabase(main.getDatabasePath("sociales_Android.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            for (id in listOf(1101, 1999))
                // Ids 1101 and 1999 go in as favourites, with orden equal to the id, so listing
                // order follows the id.
                db.insert("MiCarpeta", null, ContentValues().apply { 
                    put("id", id); put("tipocontenido", 1); put("orden", id)
                    // The text columns get empty strings, so nothing of the article is stored and
                    // it must be downloaded when the list opens.
                    for (c in listOf("titulo", "prevurl", "prevurlgde", "suburbana", "is3idfp", "is3fechapub")) put(c, "")
                })
        }
        tool(main, "Favoritos")
        val folder = follow(MyFolderActivity::class.java)
        // The row appears under its downloaded title, which proves it was fetched again.
        assertNotNull(AppHost.waitFor(10_000) { AppHost.viewWithText(folder.window.decorView, "Aniversario en GP") })
        // Only 1101 remains: the row whose download fails (1999) is removed from the stored list.
        assertEquals(listOf(1101), Utils.getDataManager(folder).myFolder.map { it.id })
    }

    @Test
    fun mostViewedListsTheFeedAndOpensAnArticle() {
        // Starts from the front page, as a user would, before opening the drawer.
        val main = AppHost.frontPage()
        tool(main, "Lo más visto")
        // The most-viewed screen is a separate activity, so it is followed from the started
        // intents.
        val lmv = follow(LoMasVistoActivity::class.java)
        AppHost.waitFor(10_000) { AppHost.viewWithText(lmv.window.decorView, "Boda del año en Sierra Madre") }
        // Prints the list's texts to the log to help when the tap below fails.
        println("Lo más visto: " + AppHost.texts(lmv.window.decorView))
        tap(lmv.window.decorView, "Boda del año en Sierra Madre")
        // The article opened from the list loads the same body as one opened from the front page.
        assertNotNull(bodyShown(follow(DetailActivity::class.java), "texto de la nota con todos los detalles"))
    }
}
