/*
 * Covers the photo-store (Fototienda) section and the mass schedules through MainActivity's
 * fragments. It checks the recent events list, text and advanced searches, paging as the list
 * scrolls, photo and video results, and the empty-search message. It also covers entry from a
 * front-page item and dialing a church from the schedules. Results are read from FototiendaAdapter
 * by position; the last slot is null while a further page can be asked for. Lists are measured and
 * laid out at a fixed phone size so their view holders exist for clicks and text reads. Each test
 * waits on the main looper for data to arrive.
 */
package com.tallevel.sociales

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.media.BaseMediaActivity
import com.tallevel.grdroid.media.Video
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.MediaActivity
import com.tallevel.sociales.adapters.FototiendaAdapter
import com.tallevel.sociales.dialogs.SeccionesDialog
import com.tallevel.sociales.fragments.FototiendaFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Fototienda (recent events, event photo search) and mass schedules. */
@RunWith(RobolectricTestRunner::class)
class FototiendaTest {
    companion object {
        /**
         * The companion's init runs once, when the class loads, and sends Robolectric's log to
         * standard output.
         */
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    /**
     * Looked up each time it is needed, since the fragment holding the list can be replaced.
     */
    private fun results(main: MainActivity) = main.findViewById<RecyclerView>(R.id.fotoTienda_recycler)

    /** Lays a list out at phone size so its rows exist, as on screen. */
    private fun layOut(list: RecyclerView): RecyclerView {
        // The exact 1080×1920 specs force a full pass; without a layout the list binds no rows and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // The layout uses the same size as the measure, so rows are placed within the phone-sized
        // frame.
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /** A finger drag up the list and its release, as a user scrolls it. */
    private fun drag(list: RecyclerView) {
        // All events share one down time; event times step by 50 ms so the drag has a velocity.
        val t = android.os.SystemClock.uptimeMillis()
        fun ev(action: Int, dt: Long, y: Float) =
            android.view.MotionEvent.obtain(t, t + dt, action, 540f, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        // x 540 is the middle of the 1080 px width; y goes from 1500 to 900, a 600 px drag up over
        // 150 ms.
        ev(android.view.MotionEvent.ACTION_DOWN, 0, 1500f)
        ev(android.view.MotionEvent.ACTION_MOVE, 50, 1200f)
        ev(android.view.MotionEvent.ACTION_MOVE, 100, 900f)
        ev(android.view.MotionEvent.ACTION_UP, 150, 900f)
    }

    private fun fototienda(): MainActivity {
        val main = AppHost.frontPage()
        // The photo-store button swaps the main fragment; the list fills once the recent events
        // load.
        main.findViewById<View>(R.id.Main_img_fototienda).performClick()
        // The assertion fails if the adapter has no items within 20 s.
        assertNotNull(AppHost.waitFor(20_000) { results(main)?.adapter?.takeIf { it.itemCount > 0 } })
        return main
    }

    private fun search(main: MainActivity, text: String) {
        // The text is set directly rather than typed, so no key events are sent.
        main.findViewById<EditText>(R.id.etBusqueda).setText(text)
        main.findViewById<View>(R.id.btnBuscar).performClick()
    }

    /** The results' folios (null: the slot that asks for the next page), leaving out the ad row. */
    private fun found(main: MainActivity, count: Int): List<String?>? = AppHost.waitFor(20_000) {
        (results(main).adapter as? FototiendaAdapter)?.let { a -> (0 until a.itemCount).map { a[it] } }
            ?.filter { it?.isAdvertisement != true }?.map { it?.folio }?.takeIf { it.size == count }
    }

    @Test
    fun recentEventsListAndATapOpensTheEventPhotos() {
        val main = fototienda()
        val list = layOut(results(main))
        // allTexts reads rows that are not shown, which matters before the list is on screen.
        assertTrue(AppHost.allTexts(list).containsAll(listOf("Boda Pérez", "Graduación 2024")))
        // The first row is tapped after layout so it has a bound holder; it opens a gallery.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(AppHost.followStartedActivity(10_000) is GalleryActivity)
    }

    /** In two columns (landscape): in one, a list under four rows (page size 2) puts the ad row after the next-page slot, so that slot is never the last row seen. */
    @Test
    @Config(qualifiers = "land")
    fun searchShowsMatchesPagedAsTheListScrolls() {
        val main = fototienda()
        search(main, "Boda")
        // Page size 2 (num_paginacion): two photos and the slot that asks for the next page.
        assertEquals(listOf("9001", "9003", null), found(main, 3))
        // The drag reaches the end of the list, which asks for the next page.
        drag(layOut(results(main)))
        // The wait ends only once the null slot is replaced, giving three folios with 9002 added.
        assertEquals(listOf("9001", "9003", "9002"), AppHost.waitFor(20_000) { found(main, 3)?.takeIf { null !in it } })
        val texts = AppHost.allTexts(main.window.decorView).joinToString()
        // The regex allows an optional space after the colon, and all texts are passed as the
        // failure message.
        assertTrue(texts, Regex("Total de fotos: ?3").containsMatchIn(texts))
    }

    /** Taps the search result at [position] as a user does. */
    private fun tapResult(main: MainActivity, position: Int) =
        layOut(results(main)).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /** Whether [image] comes to show the stand-in's photo, one blue (#6A8FB3, give or take JPEG's rounding), not a placeholder. */
    private fun showsPhoto(image: ImageView) = AppHost.waitFor(10_000) {
        (image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
            ?.takeIf { c -> listOf(Color.red(c) - 0x6A, Color.green(c) - 0x8F, Color.blue(c) - 0xB3).all { kotlin.math.abs(it) <= 2 } }
    } != null

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSearchResultShowsItsPhotoAndOpensThePhotos() {
        // NATIVE graphics decodes real pixels, so showsPhoto can read the colour of the loaded
        // image.
        val main = fototienda()
        search(main, "Boda")
        assertEquals(listOf("9001", "9003", null), found(main, 3))
        // Position 1 holds folio 9003 in this search.
        val thumb = layOut(results(main)).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.foto_img_thumbnail)
        assertTrue(showsPhoto(thumb))
        // The same row is tapped after a fresh layout.
        tapResult(main, 1)
        val gallery = AppHost.followStartedActivity(10_000) as GalleryActivity
        // The gallery must show the same photo, not a placeholder.
        assertTrue(showsPhoto(gallery.findViewById(R.id.PhotoDetail_tiv_main)))
    }

    @Test
    fun aVideoResultOpensTheVideo() {
        val main = fototienda()
        search(main, "video")
        // The video search returns a single result, folio 9002.
        assertEquals(listOf("9002"), found(main, 1))
        tapResult(main, 0)
        // The app reads the video from the stand-in (ws/videolocal/9002/453) and opens the player with it.
        val media = AppHost.followStartedActivity(20_000) as MediaActivity
        // The video reaches MediaActivity as a Parcelable extra; its title proves the right item
        // was loaded.
        assertEquals("Boda Pérez en video", media.intent.getParcelableExtra<Video>(BaseMediaActivity.KEY_VIDEO)!!.titulo)
    }

    @Test
    fun advancedSearchFiltersBySectionAndStartDate() {
        val main = fototienda()
        // The sections dialog is hosted by a child fragment manager, not the activity's own.
        main.findViewById<View>(R.id.btn_secciones).performClick()
        val dialog = AppHost.waitFor(5_000) {
            // Each of main's fragments is searched for the dialog by its class-name tag.
            main.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag(SeccionesDialog::class.java.name) }
        } as SeccionesDialog
        val rows = dialog.requireView().findViewById<ListView>(R.id.list)
        rows.performItemClick(null, 0, 0) // unticks every section
        // The row index is found by its adapter item, so the test does not depend on section
        // order; first throws if the row is absent.
        val grad = (0 until rows.count).first { rows.adapter.getItem(it) == "GP" }
        rows.performItemClick(null, grad, 0)
        dialog.requireView().findViewById<View>(R.id.btn_apply).performClick()

        main.findViewById<View>(R.id.btn_fecha_ini).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The start is 20 days before now, so the filter is relative to the day the test runs.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -20) }
        picker.updateDate(start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
        // The picker's positive button applies the date, as a user confirming it would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // A one-letter search is broad, so the section and date filters alone narrow it to folio
        // 9004.
        search(main, "a")
        assertEquals(listOf("9004"), found(main, 1))
    }

    @Test
    fun emptySearchAsksForText() {
        val main = fototienda()
        search(main, "")
        // Always null; runs the looper for about two seconds so the toast can appear.
        AppHost.waitFor(2_000) { null }
        // A toast built with a custom view has no plain text, so its view's texts are joined
        // instead.
        assertEquals("Escribe algo para buscar", ShadowToast.getTextOfLatestToast()
            ?: AppHost.allTexts(ShadowToast.getLatestToast()?.view).joinToString())
    }

    @Test
    fun topFiveItemOpensFototiendaSearchingItsName() {
        val main = AppHost.frontPage()
        // The item is found by its tag; if it does not show within 20 s, the list is scrolled to
        // bring it into view.
        val item = AppHost.waitFor(20_000) { main.window.decorView.findViewWithTag<View>("Boda Pérez") }
            ?: run {
                // The first RecyclerView under the main fragment container is taken to be the
                // front page's list.
                val list = AppHost.views(main.findViewById(R.id.Main_fra_main)).filterIsInstance<RecyclerView>().first()
                list.scrollToPosition(7)
                // Scrolling to position 7 and laying the list out binds the rows around that
                // position.
                AppHost.waitFor(10_000) { layOut(list).findViewWithTag<View>("Boda Pérez") }
            }
        item!!.performClick()
        // Tapping the item searches by its name, giving the same three results as the text search.
        assertEquals(listOf("9001", "9003", null), found(main, 3))
        // The main container now holds FototiendaFragment, so the item switched sections within
        // MainActivity.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.Main_fra_main) is FototiendaFragment)
    }

    @Test
    fun massSchedulesListChurchesAndATapDialsTheirNumber() {
        val main = AppHost.frontPage()
        main.findViewById<View>(R.id.Main_img_tools).performClick()
        // The tools list is laid out before its data arrives, so rows may not exist yet.
        val tools = layOut(main.findViewById(R.id.MenuTools_rcy_main))
        // Always null; idles two seconds before laying the list out again, now with its rows
        // bound.
        AppHost.waitFor(2_000) { null }
        layOut(tools)
        // The tools row is found by its tag rather than by its text.
        main.window.decorView.findViewWithTag<View>("gr://misa?ma=1")!!.performClick()
        // The churches list is polled until its adapter has items.
        val churches = AppHost.waitFor(20_000) { main.findViewById<RecyclerView>(R.id.Misas_rcy_main)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 } }!!
        layOut(churches)
        val texts = AppHost.allTexts(churches)
        // Each church's name, priest and number must appear among the row texts.
        assertTrue(texts.containsAll(listOf("Parroquia San José", "P. Juan", "8111111111")))
        churches.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The dial intent is implicit, so it is read straight from the queue;
        // followStartedActivity would drop it.
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The number goes to the dialer in a tel: URI, and the call is not placed.
        assertEquals("tel:8111111111", dial.dataString)
    }
}
