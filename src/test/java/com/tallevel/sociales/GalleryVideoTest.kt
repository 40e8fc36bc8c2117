/*
 * Robolectric tests that start from the front page served by StubServer and follow each activity
 * started along the way: DetailActivity, GalleryActivity, MediaActivity and ProgramActivity.
 * tapText finds a view by its text and taps it, and AppHost.followStartedActivity turns the next
 * started intent into a running activity. player and playing read the ExoPlayer behind the shown
 * PlayerView and the URI it was given. StubServer.ensureRunning runs after each test so the next
 * one finds the server up.
 */
package com.tallevel.sociales

import android.app.Activity
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.MediaActivity
import com.tallevel.sociales.activities.ProgramActivity
import com.tallevel.sociales.fragments.GalleryGridFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Photo gallery, video player, the video tab and TV programs, from the front page on the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class GalleryVideoTest {
    /**
     * Set once when the class loads, so every test's Robolectric log goes to standard output.
     */
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    @After
    fun server() = StubServer.ensureRunning()

    /** Taps the text as a user does: the nearest view around it that takes clicks. */
    private fun tapText(activity: Activity, text: String) {
        // waitFor polls until a view shows the text. If none does, the failure message lists every
        // text on screen.
        val v = AppHost.waitFor { AppHost.viewWithText(activity.window.decorView, text) }
        assertNotNull("no '$text' on screen: ${AppHost.texts(activity.window.decorView)}", v)
        AppHost.tap(v!!)
    }

    /** The video tab of the front page. */
    private fun videoTab(): MainActivity {
        val main = AppHost.frontPage("Fiesta de gala")
        // performClick returns true only when the video button has a click listener attached.
        assertTrue(main.findViewById<View>(R.id.Main_img_video).performClick())
        assertNotNull(AppHost.shows(main, "SOCIALES TV", "Detrás de cámaras"))
        return main
    }

    /** Opens the video article [titulo] from the video tab and taps its "toca video". */
    private fun playFromVideoTab(titulo: String, position: Int): MediaActivity {
        val main = videoTab()
        // The user scrolls the list down to the video.
        val list = main.findViewById<RecyclerView>(R.id.Portada_rcy_main)
        // Scrolling first brings the row at position into the bound views so tapText can find its
        // title.
        list.scrollToPosition(position)
        tapText(main, titulo)
        val detail = AppHost.followStartedActivity() as DetailActivity
        tapText(detail, detail.getString(R.string.toca_video))
        return AppHost.followStartedActivity() as MediaActivity
    }

    /** The media activity's ExoPlayer. */
    private fun player(media: MediaActivity) =
        AppHost.views(media.window.decorView).filter { it.isShown }.filterIsInstance<PlayerView>().firstOrNull()?.player

    /** The URL that the media activity's ExoPlayer was given. */
    private fun playing(media: MediaActivity): String? = AppHost.waitFor {
        // Polled until the player has a media item. The value stays null while no PlayerView is
        // shown or its player holds no item.
        player(media)?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    /**
     * Polls until the list has bound a holder at position, and the !! fails the test if it never
     * does.
     */
    private fun recyclerItem(activity: Activity, id: Int, position: Int): View =
        AppHost.waitFor { activity.findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(position)?.itemView }!!

    @Test
    fun galleryShowsItsPhotosAndTheThumbnailsMoveThePager() {
        val main = AppHost.frontPage("Fiesta de gala")
        tapText(main, "Fiesta de gala")
        val detail = AppHost.followStartedActivity() as DetailActivity
        tapText(detail, detail.getString(R.string.toca_galeria))
        val gallery = AppHost.followStartedActivity() as GalleryActivity
        assertNotNull(AppHost.shows(gallery, "01 de 03", "Foto 1 de Fiesta de gala"))
        // Clicking the third thumbnail, at position 2, moves the pager to photo 3 of 3.
        assertTrue(recyclerItem(gallery, R.id.recycler_gallery, 2).performClick())
        assertNotNull(AppHost.shows(gallery, "03 de 03", "Foto 3 de Fiesta de gala"))
        // The grid button is one the code keeps for subscribers: the stand-in has none, so it stays closed.
        gallery.findViewById<View>(R.id.btn_view_type).performClick()
        // One second of idling, with a block that always returns null, gives a grid the chance to
        // open before its absence is checked.
        AppHost.waitFor(1_000) { null }
        assertNull(gallery.supportFragmentManager.findFragmentByTag(GalleryGridFragment.TAG))
    }

    @Test
    fun videoPlaysTheStandInMp4AndTheDiscoverListPlaysAnother() {
        val media = playFromVideoTab("Desfile de modas", 0)
        assertEquals("${StubServer.BASE}/v/3001.mp4", playing(media))
        // The stand-in's mp4 holds half a second of raw PCM audio, which needs no codec: it plays to its end.
        val player = player(media)!!
        // Waits for playback to end or to fail, so the error check that follows sees the final
        // outcome.
        assertNotNull(AppHost.waitFor { player.takeIf { it.playbackState == Player.STATE_ENDED || it.playerError != null } })
        assertNull(player.playerError)
        // The file holds half a second of audio, so the player reports a duration of 500 ms.
        assertEquals(500L, player.duration)
        assertNotNull(AppHost.shows(media, "Detrás de cámaras", "Resumen semanal"))
        tapText(media, "Resumen semanal")
        // Tapping another entry in the list below the player switches the current item to that
        // video's mp4.
        assertNotNull(AppHost.waitFor { playing(media)?.takeIf { it.endsWith("/v/3003.mp4") } })
    }

    @Test
    fun youtubeVideoFallsBackToTheMp4WhenTheYoutubeServiceIsMissing() {
        val media = playFromVideoTab("Detrás de cámaras", 1)
        // With the service missing, the player is given the article's mp4 URL instead.
        assertEquals("${StubServer.BASE}/v/3002.mp4", playing(media))
    }

    @Test
    fun nonFreeVideoEndsAtThePaywall() {
        val media = playFromVideoTab("Entrevista a los novios", 3)
        // The stand-in's access service refuses: the access options come up and nothing plays.
        val paywall = AppHost.waitFor { ShadowDialog.getShownDialogs().filterIsInstance<WebviewCierreDialog>().lastOrNull { it.isShowing } }
        assertNotNull(paywall)
        // No media item was set, so nothing was played.
        assertNull(player(media)?.currentMediaItem)
        // Closing the access options closes the video too.
        paywall!!.findViewById<View>(R.id.closeWebView).performClick()
        // The close button of the access options finishes the media activity.
        assertTrue(media.isFinishing)
    }

    @Test
    fun videoTabShowsTheSectionsVideoFeed() {
        // videoTab makes its own assertions on the feed.
        videoTab()
    }

    @Test
    fun programLabelOpensTheProgramFeed() {
        val main = videoTab()
        tapText(main, "SOCIALES TV")
        val program = AppHost.followStartedActivity() as ProgramActivity
        assertNotNull(AppHost.shows(program, "Resumen semanal"))
    }
}
