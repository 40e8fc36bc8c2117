/*
 * Wraps one ad-SDK banner in a ConstraintLayout and controls its whole life: getInstance
 * constructs the view and calls buildAdvertisement. buildAdvertisement builds the BannerAdView
 * from the AdConfig placement, adds an optional close button and the transparent strip that holds
 * it, and lays them out. It then dispatches the banner's single loadAd call to the main thread.
 * CustomAdListener handles the SDK callbacks: the first successful load reveals the parent
 * container through changeVisibility, which can also close it again after a set time. The
 * destroyed flag is shared by destroy() and the deferred load, so a view destroyed before that
 * coroutine runs never requests an ad.
 */
package com.tallevel.grdroid.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.appnexus.opensdk.ANClickThroughAction
import com.appnexus.opensdk.AdListener
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.BannerAdView
import com.appnexus.opensdk.InitListener
import com.appnexus.opensdk.NativeAdResponse
import com.appnexus.opensdk.ResultCode
import com.appnexus.opensdk.XandrAd
import com.appnexus.opensdk.utils.Settings
import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The context is force-unwrapped, so it must be non-null. adConfig is null only through the
 * layout-editor constructor, and most methods here read it with !!.
 */
class AdvertisementNexus private constructor(context: Context?, private val adConfig: AdConfig?) : ConstraintLayout(context!!) {

    private var bav: BannerAdView? = null
    private var closeButton: AppCompatImageButton? = null
    private var adListener: AdvertisementListener? = null
    private var parentCloseListener: OnClickListener? = null
    private var adBaseWidth: Int = 0
    private var adBaseHeight: Int = 0
    private var densidad: Float = 0.toFloat()
    /**
     * Height in pixels of the top strip reserved for the close button, or 0 when the ad cannot be
     * closed. For example, at density 2 it is 6*2 + 12*2 = 36.
     */
    var buttonOverlap: Int = 0
        private set

    /**Indica si el adview ya fue destruido*/
    private var destroyed = false

    /**
     * Tags the clicked view with the config position, so the parent listener can tell which ad was
     * closed. It then hides with destroy=true; the views are destroyed and removed only on the
     * animated path, and with animacion 0 the parent is just made invisible.
     */
    private val closeListener = OnClickListener { v ->
        if (parentCloseListener != null) {
            v.tag = adConfig?.posicion
            parentCloseListener!!.onClick(v)
        }
        changeVisibility(false, true)
    }

    /**
     * onAdLoaded receives this container. onAdFailed fires on every failed request, and in
     * debugMode it is immediately followed by onAdLoaded.
     */
    interface AdvertisementListener {
        fun onAdLoaded(advertisementNexus: AdvertisementNexus?)
        fun onAdFailed()
    }

    /**
     * Constructor
     */
    init {
        Log.d(TAG, "AdvertisementNexus init")
        // Runs for every instance created. The callbacks only log, so a load issued before
        // initialisation finishes is skipped by the XandrAd.isInitialised check in
        // buildAdvertisement rather than waiting.
        XandrAd.init(8125, context, true, object : InitListener {
            override fun onInitFinished(success: Boolean) {
                Log.d(TAG, "XandrAdvertisement AdvertisementNexus Init Finished with success? " + success)
            }

            override fun onInitFinished() {
                Log.d(TAG, "XandrAdvertisement AdvertisementNexus Init Finished")
            }
        })

        // This is an SDK-wide setting, so the WebView default user agent applies to every banner,
        // not just this one.
        Settings.getSettings().ua = WebSettings.getDefaultUserAgent(context)
    }

    /*
     * Constructor
     */
    constructor(context: Context) : this(context, null) {
        Log.i(TAG, "AdvertisementNexus(Context context)")
        if (!isInEditMode) {
            throw IllegalArgumentException("AdvertisementNexus class should be instantiated using getInstance(Context, AdConfig) method.")
        }
    }

    /**
     * Records the creative's base size for later layout maths, attaches segment keywords to the
     * placement, and configures the banner. The banner does not load here.
     */
    private fun buildBanner(c: Context, placement: Placement, pSegmentation: Int): BannerAdView {
        Log.i(TAG, "AdvertisementNexus  buildBanner(Context context, Placement placement) ")
        val b = BannerAdView(c)
        adBaseWidth = placement.width // Width of the creative you expect to receive.
        adBaseHeight = placement.height // Height of the creative you expect to receive.

        val params = ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        b.id = R.id.Nexus_web_banner
        b.layoutParams = params

        if (!Utilities.isNullorEmpty(placement.id)) {
            b.placementID = placement.id
            Log.i(TAG, "buildBanner() Loading placementId: " + placement.id)
            try {
                Log.i(TAG, "buildBanner() Load Keywords?  " + (GRPreferences.getLoadCXAds(c) == "1") + " GRPreferences.getLoadCXAds(context) :: " + GRPreferences.getLoadCXAds(c))
                Log.i(TAG, "buildBanner() pSegmentation: $pSegmentation")
                // When the preference is "1", each comma-separated segment becomes its own
                // app_segs keyword; for example, "a,b" gives two keywords. With pSegmentation 1,
                // one more app_segs keyword carries the ad contexts from AppExpMgr.
                if (GRPreferences.getLoadCXAds(c) == "1") {
                    val segments = GRCxense.retrieveCXenseSegments(c)
                    if (!Utilities.isNullorEmpty(segments)) {
                        if (segments.contains(",")) {
                            for (segment in segments.split(",")) { //Inserta el key/value por cada segmento
                                val keyword = Keyword()
                                keyword.key = "app_segs"
                                keyword.value = segment
                                placement.addCustomKeyword(keyword)
                            }
                            if (pSegmentation == 1) {
                                val app_contexts = AppExpMgr.get()?.getAdContexts()
                                val keyword = Keyword()
                                keyword.key = "app_segs"
                                keyword.value = app_contexts
                                placement.addCustomKeyword(keyword)
                            }
                        } else {
                            val keyword = Keyword()
                            keyword.key = "app_segs"
                            keyword.value = segments
                            Log.i(TAG, "* Inserting segments2 \"app_segs\" : $segments")
                            Log.i(TAG, "* Inserting CustomKeyword1 : $keyword")
                            placement.addCustomKeyword(keyword)
                            if (pSegmentation == 1) {
                                val app_contexts = AppExpMgr.get()?.getAdContexts()
                                val keyword = Keyword()
                                keyword.key = "app_segs"
                                keyword.value = app_contexts
                                placement.addCustomKeyword(keyword)
                            }
                        }
                    } else {
                        Log.e(TAG, "No existen SEGMENTOS configurados!")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error al insertar segmentos CXense: " + e.message)
            }

        } else {
            Log.e(TAG, "buildBanner() No se tiene placementId definido.")
        }

        if (!Utilities.isNullorEmpty(placement.inventoryCode)) {
            // Sets the member ID and inventory code on the banner alongside the placement ID set
            // above.
            b.setInventoryCodeAndMemberID(GR_MEMBER_ID, placement.inventoryCode)
        }

        // Keywords live on the Placement object itself, so these include the segments added above
        // and stay on that object after this call.
        val keywordsArray = placement.lstCustomKeywords
        if (keywordsArray != null)
            for (keyword in keywordsArray) {
                b.addCustomKeywords(keyword.key, keyword.value)
            }

        b.setAdSize(adBaseWidth, adBaseHeight)

        // With RETURN_URL the SDK hands the click URL to onAdClicked(adView, clickUrl) instead of
        // opening it, and CustomAdListener opens it in WebviewActivity.
        b.clickThroughAction = if (adConfig!!.openExBrowser) ANClickThroughAction.OPEN_DEVICE_BROWSER else ANClickThroughAction.RETURN_URL

        Log.i(TAG, "buildBanner() adConfig.isOpenExBrowser()?: " + adConfig!!.openExBrowser + ", adConfig.isUseAllWidth()?: " + adConfig!!.isUseAllWidth)

        b.resizeAdToFitContainer = true
        b.expandsToFitScreenWidth = adConfig!!.isUseAllWidth
        // 0 turns automatic refresh off, so each banner makes one request per loadAd call.
        b.autoRefreshInterval = 0
        b.adAlignment = BannerAdView.AdAlignment.CENTER
        b.adListener = CustomAdListener()// Respuesta del ad Cargado o fallido
        return b
    }

    /**
     * The button starts invisible and only becomes visible in onAdLoaded when the config is
     * closable; its padding is 6 dp converted to pixels.
     */
    private fun buildCloseButton(context: Context): AppCompatImageButton {
        val padding = (PADDING * Screen.getDensidad(context)).toInt()

        val adButton = AppCompatImageButton(context)
        adButton.id = R.id.Nexus_btn_close
        adButton.layoutParams = ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        adButton.visibility = View.INVISIBLE
        adButton.setOnClickListener(closeListener)

        adButton.setPadding(padding, padding, padding, padding)
        adButton.setImageDrawable(VectorDrawableCompat.create(context.resources, R.drawable.ic_cross_white, null))
        adButton.background = ContextCompat.getDrawable(context, R.drawable.ic_close_dialog)
        ViewCompat.setElevation(adButton, 2f)

        return adButton
    }

    /**
     * Its height comes from buttonOverlap at call time. buildAdvertisement calls this before
     * setting buttonOverlap, and its ConstraintSet then fixes the real height with
     * constrainHeight.
     */
    private fun buildMargin(context: Context): View {
        /**
         * Layout como espacio de la estructura del banner. Le da espacio para el botón de cerrar.
         */
        val marginLayout = LinearLayout(context)
        marginLayout.id = R.id.Nexus_lyt_margin
        marginLayout.layoutParams = ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonOverlap)

        return marginLayout
    }

    /**
     * Builds the advertisement layout to show.
     */
    private fun buildAdvertisement(context: Context) {

        id = R.id.Nexus_ctl_container
        densidad = Screen.getDensidad(context)
        val defaultMargin = (PADDING * densidad).toInt()
        val hasCloseButton = adConfig!!.isCerrable
        val margen = buildMargin(context)
        margen.setBackgroundColor(Color.TRANSPARENT)

        // For example, at density 3 this is 6*3 + 12*3 = 54 px when closable, and 0 otherwise.
        buttonOverlap = if (hasCloseButton) defaultMargin + (12 * densidad).toInt() else 0

        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        val placement = adConfig!!.getPlacement(context)
        if (placement != null) {
            Log.i(TAG, "buildAdvertisement() Requesting position: ${adConfig!!.posicion} and placement.index ${placement.index} | placement.id: ${placement.id} | Personalized segmentation: ${adConfig!!.pSegmentation}")
            bav = buildBanner(context, placement, adConfig!!.pSegmentation)
        } else {
            Log.e(TAG, "buildAdvertisement() No placement info for this configuration.")
        }

        // With no placement nothing is added and no load is attempted, so the container stays
        // empty.
        if (bav != null) {
            closeButton = buildCloseButton(context)

            this.addView(bav!!)
            if (hasCloseButton) {
                this.addView(margen)
                this.addView(closeButton!!)
            }

            val cs = ConstraintSet()
            cs.clone(this)

            // Stacks the strip at the top, the banner under it down to the container bottom, and
            // the button at the strip's top, right-aligned with the banner.
            if (hasCloseButton) { // add margins
                cs.connect(R.id.Nexus_lyt_margin, ConstraintSet.LEFT, R.id.Nexus_ctl_container, ConstraintSet.LEFT)
                cs.connect(R.id.Nexus_lyt_margin, ConstraintSet.RIGHT, R.id.Nexus_ctl_container, ConstraintSet.RIGHT)
                cs.connect(R.id.Nexus_lyt_margin, ConstraintSet.TOP, R.id.Nexus_ctl_container, ConstraintSet.TOP)
                cs.constrainHeight(R.id.Nexus_lyt_margin, buttonOverlap)

                cs.connect(R.id.Nexus_web_banner, ConstraintSet.LEFT, R.id.Nexus_ctl_container, ConstraintSet.LEFT)
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.RIGHT, R.id.Nexus_ctl_container, ConstraintSet.RIGHT)
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.TOP, R.id.Nexus_lyt_margin, ConstraintSet.BOTTOM)
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.BOTTOM, R.id.Nexus_ctl_container, ConstraintSet.BOTTOM)
                // The banner fills its parent (MATCH_PARENT), so ConstraintLayout places it by this
                // top margin alone: it sits buttonOverlap below the container top.
                cs.setMargin(R.id.Nexus_web_banner, ConstraintSet.TOP, buttonOverlap)

                cs.connect(R.id.Nexus_btn_close, ConstraintSet.RIGHT, R.id.Nexus_web_banner, ConstraintSet.RIGHT)
                cs.connect(R.id.Nexus_btn_close, ConstraintSet.TOP, R.id.Nexus_lyt_margin, ConstraintSet.TOP)
            } else {
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.LEFT, R.id.Nexus_ctl_container, ConstraintSet.LEFT)
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.RIGHT, R.id.Nexus_ctl_container, ConstraintSet.RIGHT)
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.TOP, R.id.Nexus_ctl_container, ConstraintSet.TOP)
                cs.connect(R.id.Nexus_web_banner, ConstraintSet.BOTTOM, R.id.Nexus_ctl_container, ConstraintSet.BOTTOM)
                // MATCH_CONSTRAINT makes the banner span between the left and right container
                // edges.
                cs.constrainWidth(R.id.Nexus_web_banner, ConstraintSet.MATCH_CONSTRAINT);
            }

            cs.applyTo(this)

            CoroutineScope(Dispatchers.Main).launch {
                Log.d(TAG, "buildAdvertisement() ID: ${bav?.id} | destroyed: $destroyed | parent: ${this@AdvertisementNexus.parent}}")

                // Reads this.parent when the coroutine runs, not at build time, so a view removed
                // or destroyed in the meantime skips loading.
                if (bav != null && !destroyed && parent != null) { // validate that the parent view was not removed already, or the view destroyed, before loading this container.
                    val containerWidth = (this@AdvertisementNexus.parent as ViewGroup).measuredWidth
                    var containerHeight = (this@AdvertisementNexus.parent as ViewGroup).measuredHeight
                    Log.d(TAG, "buildAdvertisement() width: $containerWidth | height: $containerHeight !")

                    // If the parent has not been measured yet, uses the creative's height in
                    // pixels instead; for example, 50 * 3 = 150.
                    if (containerHeight == 0) {
                        containerHeight = (adBaseHeight * densidad).toInt()
                        Log.e(TAG, "buildAdvertisement() CERO HEIGTH !")
                    }

                    if (adConfig!!.isCerrable) {

                        /**
                         * VALIDA Ajuste de alineacion del boton Cerrar en caso de que la altura mostrada de la
                         * imagen publicitaria ocupe el 100% del contenedor.
                         *
                         * Ajuste de alineacion del boton Cerrar
                         */
                        if (containerHeight / containerWidth.toDouble() <= adBaseHeight.toDouble() / adBaseWidth) {
                            // When the container is relatively wider than the creative, the
                            // creative fills the height below the strip and is centred, leaving
                            // side gaps, and the button moves inward by one gap. Example: base
                            // 320x50, container 1080x150, overlap 36: 0.139 <= 0.156, so offset =
                            // (1080 - 114*6.4)/2 = 175 px.
                            val closeOffset = ((containerWidth - (containerHeight - buttonOverlap) * (adBaseWidth.toDouble() / adBaseHeight)) / 2).toInt()

                            val cs = ConstraintSet().apply { clone(this@AdvertisementNexus) }
                            cs.setMargin(R.id.Nexus_btn_close, ConstraintSet.RIGHT, closeOffset)
                            cs.applyTo(this@AdvertisementNexus)
                        }
                    }

                    /**
                     * Carga de ad asincrona
                     */

                    if (XandrAd.isInitialised()) {
                        // Reached only once per build, with no retry here; if the SDK is not yet
                        // initialised, this banner never loads.
                        bav?.loadAd()
                    } else {
                        Log.e(TAG, "buildAdvertisement() XandrAdvertisement AdvertisementNexus was not initialized!")
                    }
                } else {
                    Log.e(TAG, "buildAdvertisement() AdvertisementNexus cant be loaded, prematurely removed from parent view.")
                }
            }
        }
    }

    /**
     * Genera un valor para distinguir entre dos o mas ad.
     */
    private fun getRandom(memoryAllocationString: String): Int {
        var lastDigit: String
        try {
            val memAdress = memoryAllocationString.substring(memoryAllocationString.indexOf("{") + 1, memoryAllocationString.indexOf(" "))
            val decimalAdress = java.lang.Long.valueOf(memAdress, 16).toString()
            lastDigit = decimalAdress.substring(decimalAdress.length - 1)
        } catch (ex: Exception) {
            Log.e(TAG, "Exeption creating random value " + ex.message)
            val cs = System.currentTimeMillis().toString()
            lastDigit = cs.substring(cs.length - 1)
        }
        return Utilities.coarseInt(lastDigit, 3)
    }

    /**
     * Does nothing when detached. The animation and visibility change apply to the parent
     * container, not to this view. Destruction happens only in the animated hide path, after the
     * slide-down ends.
     */
    private fun changeVisibility(show: Boolean, destroy: Boolean) {
        val parent = this.parent as ViewGroup?

        if (parent != null) {
            val adConfig = this.adConfig

            if (adConfig!!.animacion > 0) {

                val myUnloadAnimListener = object : Animation.AnimationListener {//Animation Slide down
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        val parent = this@AdvertisementNexus.parent as ViewGroup?
                        if (destroy && parent != null) {
                            // Destroys the parent's first child as an AdvertisementNexus, then
                            // clears the parent.
                            val ad_container = parent.getChildAt(0) as AdvertisementNexus
                            ad_container.destroy()
                            parent.removeAllViews()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                }

                // Auto-close: tiempo seconds after the slide-up ends (tiempo 5 gives 5000 ms), if
                // the parent is still visible, it hides with destroy. It then notifies the parent
                // listener with the button tagged "automated", unlike a user close, which tags it
                // with the position.
                val myLoadAnimListener = object : Animation.AnimationListener {//Animation Slide up
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            val parent1 = this@AdvertisementNexus.parent as ViewGroup?
                            if (parent1 != null && parent1.visibility == View.VISIBLE) {
                                changeVisibility(false, true)
                                if (parentCloseListener != null) {
                                    if (closeButton != null)
                                        closeButton!!.tag = "automated"
                                    parentCloseListener!!.onClick(closeButton)
                                }
                            }
                        }, (adConfig.tiempo * 1000).toLong())
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                }

                val stop_show = AnimationUtils.loadAnimation(context, if (show) R.anim.ad_slide_up else R.anim.ad_slide_down)

                if (!show) {
                    stop_show.setAnimationListener(myUnloadAnimListener)
                }
                if (show && adConfig.tiempo > 0) {
                    stop_show.setAnimationListener(myLoadAnimListener)
                }

                // Showing waits ANIM_START_OFFSET ms before sliding, while hiding starts at once.
                stop_show.startOffset = (if (show) ANIM_START_OFFSET else 0).toLong()
                parent!!.startAnimation(stop_show)
                // Visibility changes immediately while the animation plays, so the parent counts
                // as visible or invisible from this moment on.
                parent.visibility = if (show) View.VISIBLE else View.INVISIBLE
            } else {
                parent!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
            }
        }

    }

    fun destroy() {
        // Setting the flag first makes a still-pending deferred load skip loadAd.
        destroyed = true
        bav?.destroy()
    }

    /**
     * Shows or hides the banner using the parameters it was created with.
     * @param show: true to show the banner, false to hide it.
     */
    fun show(show: Boolean) {
        // Never destroys, so the ad can be shown again later.
        changeVisibility(show, false)
    }

    fun show() {
        changeVisibility(true, false)
    }

    fun hide() {
        changeVisibility(false, false)
    }

    /**
     * Returns the full container height in pixels for a given width, including the strip and 1
     * extra pixel. Unless useAllWidth is set, it never exceeds the creative's native scaled size.
     * Example: base 320x50, density 3, overlap 54: native size 205; width 1080 gives 168+55 = 223,
     * so the result is 205; width 720 gives 112+55 = 167.
     */
    fun getAdHeight(containerWidth: Int): Int {
        val myAdHeigth: Int

        val originalHeightWithCloseButton = ((adBaseHeight * densidad).toInt() + buttonOverlap + 1)
        val adHeightWithinContainer = (containerWidth * (adBaseHeight.toDouble() / adBaseWidth)).toInt()

        val containerWidthHeight = adHeightWithinContainer + buttonOverlap + 1

        myAdHeigth = if (adConfig!!.isUseAllWidth || containerWidthHeight < originalHeightWithCloseButton) containerWidthHeight else originalHeightWithCloseButton

        Log.i(TAG, "containerWidth : $containerWidth myAdHeigth: $myAdHeigth")

        return myAdHeigth
    }

    /**
     * Escucha las respuestas del banner.
     */
    private inner class CustomAdListener : AdListener {

        /**
         * Only the first load animates the container in; the "reload" tag stops later loads on the
         * same banner from animating again. The close button is updated on every load.
         */
        override fun onAdLoaded(adView: AdView) {
            Log.d(TAG, "Ad AppNexus onAdLoaded(AdView adView)")
            closeButton?.visibility = if (adConfig!!.isCerrable) View.VISIBLE else View.INVISIBLE

            if (TAG_RELOAD != adView.tag) { //Single Load
                changeVisibility(true, false)
                adView.tag = TAG_RELOAD
            }
            adListener?.onAdLoaded(this@AdvertisementNexus)
        }

        override fun onAdRequestFailed(adView: AdView, error: ResultCode) {
            Log.e(TAG, "Ad AppNexus Failed: resultCode.code:" + error.code + " | resultCode.message:" + error.message)
            // Marks the failure cause with the container background; any other code leaves the
            // background unchanged.
            if (error.code == ResultCode.UNABLE_TO_FILL) {
                setBackgroundColor(Color.LTGRAY)
            } else if (error.code == ResultCode.NETWORK_ERROR) {
                setBackgroundColor(Color.DKGRAY)
            } else if (error.code == ResultCode.INVALID_REQUEST) {
                setBackgroundColor(Color.BLACK)
            }
            adListener?.onAdFailed()

            // En modo debug se trata el fallo como una carga
            if (debugMode) {
                onAdLoaded(adView)
            }
        }

        override fun onAdLoaded(nativeAdResponse: NativeAdResponse) {
            Log.d(TAG, "Ad AppNexus onAdLoaded() : " + nativeAdResponse.title + " : " + nativeAdResponse.description + " : " + nativeAdResponse.additionalDescription + " : " + nativeAdResponse.callToAction)
        }

        override fun onAdExpanded(adView: AdView) {
            Log.i(TAG, "onAdExpanded() " + adView.id + " " + adView.id)
        }

        override fun onAdCollapsed(adView: AdView) {
            Log.i(TAG, "onAdCollapsed() " + adView.id + " " + adView.id)
        }

        override fun onAdClicked(adView: AdView) {
            Log.i(TAG, "onAdClicked() adView id:" + adView.id + "|placementID:" + adView.placementID)
        }

        override fun onAdClicked(adView: AdView, clickUrl: String) {
            Log.i(TAG, "onAdClicked() clickUrl: $clickUrl")
            // URLs without "://" are ignored, and nothing else opens them.
            if (clickUrl.contains("://")) { // is an external link?
                WebviewActivity.openWeb(clickUrl, context, false, true)
            }
        }

        override fun onLazyAdLoaded(adView: AdView?) {
            Log.i(TAG, "onLazyAdLoaded() adView: " + adView?.id + " " + adView?.tag)
        }

        override fun onAdImpression(adView: AdView?) {
            Log.i(TAG, "onAdImpression() adView: " + adView?.id + " " + adView?.tag)
        }

    }

    /**
     * The listener gets the close button tagged either with the config position (user close) or
     * "automated" (timed close).
     */
    fun setCloseListener(closeListener: OnClickListener) {
        this.parentCloseListener = closeListener
    }

    fun setAdvertisementListener(adListener: AdvertisementListener) {
        this.adListener = adListener
    }

    companion object {

        const val TAG = "AdvertisementNexus"

        private const val TAG_RELOAD = "reload"
        /**
         * Shared by every instance.
         */
        var debugMode = false // en fallo de carga, se procesa como si el ad se hubiera cargado.

        /**
         * Delay in milliseconds before the slide-up animation starts.
         */
        private const val ANIM_START_OFFSET = 1000
        private const val WAIT_SHORT = 500
        private const val PADDING = 6

        private const val GR_MEMBER_ID = 8125

        /**
         * Obtiene una instancia de Advertisement
         */
        @JvmStatic
        fun getInstance(context: Context, adc: AdConfig?): AdvertisementNexus {
            // buildAdvertisement runs here rather than in init, so a ready-built, laid-out
            // container is returned.
            Log.i(TAG, "AdvertisementNexus  getInstance(Context context, AdConfig adc) ")
            val ad = AdvertisementNexus(context, adc)
            ad.buildAdvertisement(context)
            return ad
        }

        /**
         * Acts only when the first child is an AdvertisementNexus. Removing the views before
         * destroy detaches it, so a pending deferred load also sees no parent.
         */
        @JvmStatic
        fun destroyNexus(adContainer: ViewGroup?) {
            if (adContainer != null && adContainer.childCount > 0) {
                val ad_container = adContainer.getChildAt(0)
                if (ad_container is AdvertisementNexus) {
                    adContainer.removeAllViews()
                    ad_container.destroy()
                }
            }
        }
    }
}
