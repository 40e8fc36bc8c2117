/*
 * Robolectric tests of the print edition tab. printTab opens the tab and waits for the cover-page
 * strip, item lays a strip out at a fixed size so it binds the wanted holder, and viewerPager
 * waits for the page viewer's ViewPager2. Tapping a section or a page follows into the viewer,
 * where the page count depends on orientation. The article tests skip the tab: printPageArticle
 * downloads and parses the page feed with Net and PaginasEIContentHandler, and showArticleText
 * hosts ImpresaDetalleFragment in a bare FragmentActivity and reads its text.
 */
package com.tallevel.sociales

import android.graphics.drawable.BitmapDrawable
import android.util.Xml
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.sociales.activities.ImpresaPaginaActivity
import com.tallevel.sociales.dialogs.DialogImpresa
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.fragments.GalleryGridFragment
import com.tallevel.sociales.fragments.ImpresaDetalleFragment
import com.tallevel.sociales.objects.ImpresaArticulo
import com.tallevel.sociales.objects.PaginaImpresa
import com.tallevel.sociales.parser.PaginasEIContentHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The print edition tab, its page viewer and a print page's article text. */
@RunWith(RobolectricTestRunner::class)
class PrintEditionTest {

    /** The print tab, tapped on the front page, once its top strip (cover pages) has arrived. */
    private fun printTab(): MainActivity {
        val main = AppHost.frontPage()
        main.findViewById<View>(R.id.Main_img_ei).performClick()
        assertNotNull(AppHost.waitFor(30_000) {
            // Waits up to 30 seconds for the cover strip's adapter to hold items.
            main.findViewById<RecyclerView>(R.id.Impresa_rcy_thumbs)?.adapter?.takeIf { it.itemCount > 0 }
        })
        return main
    }

    /** The item view at [position] of a strip, laid out as a screen would. */
    private fun item(strip: RecyclerView, position: Int): View {
        // Measured at exactly 1080 × 800 and laid out, so the list binds holders without a window.
        // The !! fails the test when position lies beyond what fits in that area.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, 1080, 800)
        return strip.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the pager only once it has an adapter, and the !! fails the test after 10 seconds.
     */
    private fun viewerPager(viewer: android.app.Activity): ViewPager2 =
        AppHost.waitFor(10_000) { viewer.findViewById<ViewPager2>(R.id.galleryBig)?.takeIf { it.adapter != null } }!!

    @Test
    fun printTabShowsCoverPagesAndSectionsAndASectionTapOpensItsPages() {
        val main = printTab()
        // Four cover pages in the top strip.
        assertEquals(4, main.findViewById<RecyclerView>(R.id.Impresa_rcy_thumbs).adapter!!.itemCount)
        val sections = main.findViewById<RecyclerView>(R.id.Impresa_rcy_ediciones)
        assertEquals(2, sections.adapter!!.itemCount) // the cover section is left out of the bottom strip
        assertTrue("1 diciembre 2024" in AppHost.texts(sections))
        val menu = main.findViewById<RecyclerView>(R.id.Menusubs_rcy_suburbanas)
        // Laying out the menu binds its rows before their texts are read.
        item(menu, 2)
        assertEquals(listOf("EDICIÓN IMPRESA", "PORTADA"), AppHost.allTexts(menu))

        item(sections, 0).findViewById<View>(R.id.Thumbnail_img_itemImpresa).performClick()
        val viewer = AppHost.followStartedActivity(30_000)
        assertTrue(viewer is ImpresaPaginaActivity)
        // No DialogImpresa is showing, so the tap opened the viewer directly.
        assertTrue(ShadowDialog.getShownDialogs().none { it is DialogImpresa && it.isShowing })
        // The pager holds one item for each of the section's four pages.
        assertEquals(4, viewerPager(viewer!!).adapter!!.itemCount)
    }

    @Test
    fun pageViewerOpensAtTheTappedPageAndKeepsSubscriberButtonsClosed() {
        val main = printTab()
        // The third page, at position 2, is tapped, and the viewer is expected to open at that
        // same index.
        item(main.findViewById(R.id.Impresa_rcy_thumbs), 2).findViewById<View>(R.id.item_img_page).performClick()
        val viewer = AppHost.followStartedActivity(30_000) as FragmentActivity
        val pager = viewerPager(viewer)
        assertEquals(4, pager.adapter!!.itemCount) // single pages in portrait
        assertEquals(2, pager.currentItem)

        // The viewer is closed to non-subscribers (the paywall's access options show), and grid
        // and share only act for subscribers; the stand-in has none.
        assertTrue(ShadowDialog.getLatestDialog() is WebviewCierreDialog)
        // Both subscriber buttons are tapped. The assertions that follow show that neither a grid
        // nor a share dialog appeared.
        viewer.findViewById<View>(R.id.MainMenu_img_impresaThumbnail).performClick()
        viewer.findViewById<View>(R.id.MainMenu_img_impresaShare).performClick()
        AppHost.waitFor(1_000) { null }
        assertNull(viewer.supportFragmentManager.findFragmentByTag(GalleryGridFragment.TAG))
        // The share dialog would live in the child fragment manager of the fragment in
        // impresa_container, so that is where its absence is checked.
        assertNull(viewer.supportFragmentManager.findFragmentById(R.id.impresa_container)!!
            .childFragmentManager.findFragmentByTag("ImpresaShareDialog"))
    }

    @Test
    @Config(qualifiers = "land")
    fun joinedPagesShowAsDoubleSpreadsInLandscape() {
        val main = printTab()
        // The first cover page is tapped to open the viewer in landscape.
        item(main.findViewById(R.id.Impresa_rcy_thumbs), 0).findViewById<View>(R.id.item_img_page).performClick()
        val viewer = AppHost.followStartedActivity(30_000)!!
        // The cover section says paginasunidas: page 1 alone, then pages 2-3, then page 4.
        assertEquals(3, viewerPager(viewer).adapter!!.itemCount)
        // The second spread draws its right page too.
        viewerPager(viewer).currentItem = 1
        // Polls for a shown right-page ImageView whose drawable has a bitmap, meaning the right
        // page image was loaded and set.
        assertNotNull(AppHost.waitFor(10_000) {
            AppHost.views(viewer.window.decorView).filter { it.id == R.id.PhotoDetailD_tiv_right && it.isShown }
                .firstNotNullOfOrNull { ((it as ImageView).drawable as? BitmapDrawable)?.bitmap }
        })
    }

    @Test
    fun printPageArticleTextThroughItsOwnCode() {
        val articulo = printPageArticle()
        articulo.thumbnailUrl = "${StubServer.BASE}/img/impresa2.png" // the page the article sits on
        // The first three texts on screen are the article's title, author and date, in that order.
        val host = showArticleText(articulo)
        assertEquals(listOf("Boda en el jardín", "Ana Treviño", "01/12/2024"),
            AppHost.texts(host.window.decorView).take(3))
    }

    @Test
    fun printPageArticleWithoutAPageImageShowsItsTextAtOnce() {
        // The print edition's page feed names no thumbnail for its articles.
        showArticleText(printPageArticle())
    }

    /** The one article of page 2 of the stand-in's print section, as the page feed's handler reads it. */
    private fun printPageArticle(): ImpresaArticulo {
        // The feed is downloaded directly rather than through an activity, so the server must be
        // up.
        StubServer.ensureRunning()
        val paginas = mutableListOf<PaginaImpresa?>()
        // done stays null until onXMLReady, which waitFor treats as not yet ready. A false would
        // reach assertEquals and fail the test.
        var done: Boolean? = null
        Net.downloadXML("${StubServer.BASE}/impresa/20241201/sm1201.xml", Xml.Encoding.UTF_8,
            PaginasEIContentHandler(paginas), object : DownloadListener {
                override fun onXMLReady(success: Boolean) { done = success }
                override fun onImagesReady() {}
            })
        assertEquals(true, AppHost.waitFor(10_000) { done })
        // The feed gives two pages, numbered 1 and 2. single then requires exactly one article on
        // the second page.
        assertEquals(listOf(1, 2), paginas.map { it!!.numPag })
        return paginas[1]!!.articulos!!.single()
    }

    /** Shows [articulo] in ImpresaDetalleFragment and waits for its text. */
    private fun showArticleText(articulo: ImpresaArticulo): FragmentActivity {
        // A bare FragmentActivity hosts the fragment. commitNow adds it to the content view at
        // once, so its views exist when polling starts.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ImpresaDetalleFragment.getNewInstance(articulo, 1)).commitNow()
        // Polls until the content text is not blank.
        val texto = AppHost.waitFor(10_000) {
            host.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)?.text?.toString()?.takeIf { it.isNotBlank() }
        }
        // Compared after trim, so whitespace around the body does not matter.
        assertEquals("Los novios recibieron a sus invitados al atardecer.", texto?.trim())
        return host
    }
}
