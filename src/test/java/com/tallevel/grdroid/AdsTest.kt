package com.tallevel.grdroid

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.appnexus.opensdk.BannerAdView
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.sociales.AppHost
import com.tallevel.sociales.R
import com.tallevel.sociales.StubServer
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.SplashActivity
import com.tallevel.sociales.fragments.ImpresaFragment
import com.tallevel.sociales.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * Ads: the ad slots and Nexus catalog of the start, HTML ads, Nexus slots. The start's
 * configs download runs once per process (SplashActivity keeps it in a static), so the test of the
 * start's ads runs first, in a sandbox of its own (graphics mode).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AdsTest {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
        const val BASE = StubServer.BASE
    }

    private class Start(val splash: SplashActivity, val main: MainActivity)

    private fun start(): Start {
        val splash = AppHost.launch() as SplashActivity
        val main = AppHost.followStartedActivity(60_000)
        assertTrue(main is MainActivity)
        assertNotNull(AppHost.shows(main!!, "Boda del año en Sierra Madre"))
        return Start(splash, main as MainActivity)
    }

    private inline fun <reified T : View> ViewGroup.child(): T? = children.filterIsInstance<T>().firstOrNull()

    private fun tap(v: View) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /** The start's own ads: run first in this class (and in its own sandbox), as they come with the configs download. */
    @Test
    fun adsOfTheStartAreStoredReadBackBySlotAndTheSplashAdShows() {
        val s = start()
        val db = Utils.getDataManager(s.main)
        assertEquals("$BASE/ads/banner.html", db.getAdConfig("portadas").url)
        assertEquals(60, db.getAdConfig("portadas").caducidad)
        // The catalog placement named by the slot's appnexus index, with the catalog's default
        // keywords, and the checksum the next catalog request sends.
        val placement = db.getAdConfig("impresaportada").getPlacement(s.main)!!
        assertEquals("1000001", placement.id)
        assertEquals(300, placement.width)
        assertEquals("sociales", placement.lstCustomKeywords!!.single { it.key == "app" }.value)
        assertEquals("c1", db.getConfig("nexusCatChecksum"))

        // The splash slot: the stand-in's page in Advertisement's WebView.
        val container = s.splash.findViewById<ViewGroup>(R.id.Splash_lyt_adcontainer)
        val ad = container.child<Advertisement>()!!
        val web = ad.child<WebView>()!!
        assertEquals("$BASE/ads/splash.html", shadowOf(web).lastLoadedUrl)
        // A tap on the ad, then the creative's navigation, opens the click in the device's browser.
        tap(web)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://anunciante.example/promo"))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://anunciante.example/promo", opened.dataString)
        // Closing hides the container.
        ad.closeButton!!.performClick()
        assertEquals(View.INVISIBLE, container.visibility)
    }

    @Test
    fun frontPageFooterAdLoadsOnScrollDownAndStaysClosedWhileItsTimeRuns() {
        val main = start().main
        val list = AppHost.waitFor(30_000) {
            main.findViewById<RecyclerView?>(R.id.Portada_rcy_main)?.takeIf { (it.adapter?.itemCount ?: 0) > 3 }
        }!!
        list.scrollBy(0, 300)
        val container = main.findViewById<ViewGroup>(R.id.Portada_lyt_adContainer)
        val ad = AppHost.waitFor(10_000) { container.child<Advertisement>() }!!
        assertEquals("$BASE/ads/banner.html", shadowOf(ad.child<WebView>()!!).lastLoadedUrl)
        ad.closeButton!!.performClick()
        assertFalse(Utils.getDataManager(main).getAdConfig("portadas").shouldShowAd(null, false))
        // Scrolling up and down again brings no new ad while the slot's tiempocerrado runs.
        list.scrollBy(0, -300)
        list.scrollBy(0, 300)
        AppHost.waitFor(2_000) { null }
        assertSame(ad, container.child<Advertisement>())
    }

    @Test
    fun nexusSlotBuildsFromItsCatalogPlacementAndKeepsTheFailedAdInItsContainer() {
        val main = start().main
        // What the left menu's print-edition item does.
        main.setMainView(Utils.bundleString(ImpresaFragment(), "IMPRESA_GROUP", "Sierra Madre"), "homeSecondary")
        val nexus = AppHost.waitFor(30_000) {
            main.findViewById<ViewGroup?>(R.id.Impresa_rly_ad)?.child<AdvertisementNexus>()
                ?.takeIf { (it.background as? ColorDrawable)?.color == Color.LTGRAY }
        }
        assertNotNull(nexus)
        assertEquals("1000001", nexus!!.child<BannerAdView>()!!.placementID)
        assertTrue((nexus.parent as View).layoutParams.height > 0)
    }

    /** The flip interstitial: loaded behind the splash, then flipped in before the front page opens. */
    @Test
    fun splashFlipsToItsFlipAdBeforeTheFrontPage() {
        AppHost.newProcess()
        val s = start()
        val flip = s.splash.findViewById<ViewGroup>(R.id.Splash_rly_flipContainer)
        assertEquals("$BASE/ads/flip.html", shadowOf(flip.child<Advertisement>()!!.child<WebView>()!!).lastLoadedUrl)
        assertTrue(SplashActivity.flipOk)
        assertEquals(View.GONE, s.splash.findViewById<View>(R.id.splash_rly_main).visibility)
        assertEquals(View.VISIBLE, flip.visibility)
    }

    /** The Fototienda results' slot: its ad page loads in the ad row, and the page's measured size sizes the row. */
    @Test
    fun fototiendaResultsAdRowLoadsTheSlotPageAndTakesItsSize() {
        val main = start().main
        main.findViewById<View>(R.id.Main_img_fototienda).performClick()
        AppHost.waitFor(20_000) { main.findViewById<RecyclerView?>(R.id.fotoTienda_recycler)?.adapter?.takeIf { it.itemCount > 0 } }
        main.findViewById<EditText>(R.id.etBusqueda).setText("video")
        main.findViewById<View>(R.id.btnBuscar).performClick()
        // One result, then the ad row.
        val list = AppHost.waitFor(20_000) { main.findViewById<RecyclerView>(R.id.fotoTienda_recycler).takeIf { it.adapter?.itemCount == 2 } }!!
        fun layOut() = list.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        val row = layOut().findViewHolderForAdapterPosition(1)!!.itemView as ViewGroup
        val web = row.child<Advertisement>()!!.child<WebView>()!!
        assertEquals("$BASE/ads/banner.html", shadowOf(web).lastLoadedUrl)
        assertEquals(0, row.height)
        // The page has loaded and measures 300x250 (what the WebView's script answers on a device).
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("[300,250]")
        assertEquals(900, (layOut().findViewHolderForAdapterPosition(1)!!.itemView).height)
        // Past the refresh time (5 s of the clock, without a configured one), the row's next bind shows a new ad.
        val sized = row.child<Advertisement>()
        Thread.sleep(5_100)
        list.adapter!!.notifyDataSetChanged()
        val shown = (layOut().findViewHolderForAdapterPosition(1)!!.itemView as ViewGroup).child<Advertisement>()
        assertNotNull(shown)
        assertTrue(shown !== sized)
    }

    /** The article slot: scrolling into the article (its app bar collapses) loads the slot's ad. */
    @Test
    fun articleAdLoadsWhenTheArticleScrolls() {
        val main = start().main
        AppHost.tapText(main.window.decorView, "Boda del año en Sierra Madre")
        val detail = AppHost.followStartedActivity() as DetailActivity
        detail.findViewById<AppBarLayout>(R.id.detail_appbar).setExpanded(false, false)
        val container = detail.findViewById<ViewGroup>(R.id.detail_lyt_adContainer)
        val ad = AppHost.waitFor(10_000) { container.child<Advertisement>() }!!
        assertTrue(shadowOf(ad.child<WebView>()!!).lastLoadedUrl.startsWith("$BASE/ads/banner.html"))
    }
}
