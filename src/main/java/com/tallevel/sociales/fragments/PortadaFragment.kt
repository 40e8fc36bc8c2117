/*
 * Shows one section front as a scrolling list or grid of articles, fed from memory, from disk or
 * from the web. Loading starts in fetchFromRam: data younger than one minute comes from memory or
 * disk, and older data goes through fetchFromWeb. fetchFromWeb first downloads a small checksum
 * document and fetches and parses the full feed only when that checksum has changed.
 * mDownloadListener then falls back from the new list to the memory list and then to the disk
 * list, and loadData pushes whichever list it gets into the adapter and sends the statistics hits.
 * The feed's ad configurations also drive a bottom "emergente" banner, shown while scrolling down
 * and hidden otherwise, and a top "arco" ad that collapses once the list leaves its first row. The
 * fragment state is copied into a view model on stop and read back in onCreateView.
 */
package com.tallevel.sociales.fragments

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.OnScrollListener
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.AdvertisementNexus.Companion.destroyNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen.getDensidad
import com.tallevel.grdroid.utilerias.Screen.getHeight
import com.tallevel.grdroid.utilerias.Screen.getWidth
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.tallevel.grdroid.utilerias.Utilities.Companion.showCustomToast
import com.tallevel.sociales.R
import com.tallevel.sociales.adapters.PortadaAdapter
import com.tallevel.sociales.adapters.PortadaBlockAdapter
import com.tallevel.sociales.adapters.PortadaListAdapter
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.Header
import com.tallevel.sociales.objects.IS3
import com.tallevel.sociales.objects.Seccion
import com.tallevel.sociales.parser.PortadaParser
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.utils.Utils.getAdvertisementUrl
import com.tallevel.sociales.utils.Utils.getDataManager
import com.tallevel.sociales.utils.Utils.getNumCols
import com.tallevel.sociales.utils.Utils.getReffpUser
import com.tallevel.sociales.utils.Utils.processAdUrl
import com.tallevel.sociales.utils.Utils.showAdsByUserProfile
import com.tallevel.sociales.viewmodels.PortadaFragmentViewModel
import com.tallevel.sociales.views.CustomScrollViewArco
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Acts as the ADListener for its own ad, which onADSuccess and refreshView resize to the view
 * width.
 */
class PortadaFragment : Fragment(), ADListener {
    /**
     * Section id. It is also the key under which articles are saved to and read from the data
     * manager's disk store.
     */
    private var mId: String? = null
    /**
     * Feed URL ending in ".json". fetchFromWeb derives the checksum URL from it and does nothing
     * while it is null.
     */
    private var mFeedUrl: String? = null
    private var mPortadaAdapter: PortadaAdapter<*>? = null
    private var rcy: RecyclerView? = null
    private var ad: BaseAdvertisement? = null
    /**
     * Set once the user closes the bottom banner. From then on showAdvertisement ignores every
     * call, so that banner never shows or hides again for this fragment instance.
     */
    private var noAd = false
    private var loadingData = false
    private var mLstArticulos = emptyList<ArticuloBase>()
    private var mHeader: Header? = null
    private var mIS3: IS3? = null
    private var portadaFragmentViewModel: PortadaFragmentViewModel? = null
    private var seccion: Seccion? = null
    /**
     * Time of the last load confirmed fresh by the web, either a new list or an unchanged
     * checksum. Zero means never, which makes fetchFromRam go to the web.
     */
    private var mTimestamp: Long = 0
    /**
     * Checksum of the feed currently held. An empty value never counts as a match in fetchFromWeb,
     * so the full feed is downloaded.
     */
    private var mChecksum: String = ""
    /**
     * Ad configurations that arrived with the feed. getConfig searches them for the "emergente"
     * and "arco" positions.
     */
    private var adConfigs: List<AdConfig>? = ArrayList()
    private var adConfig: AdConfig? = null
    /**
     * Time of the last banner refresh applied in downloadAdvertisement's refreshView callback.
     */
    private var lastAdTimestamp: Long = 0
    /**
     * Banner height in pixels, that is the HTML height times the screen density, and also the
     * bottom overscroll given to the adapter.
     */
    private var adHeigth = 0
    /**
     * Tracks the scroll direction. It is true after a downward scroll has requested the banner, so
     * scrollListener requests it only once per downward phase and hides it only once per upward
     * phase.
     */
    private var showAd = false
    /**
     * Always false, so every showAdvertisement(!menuVisible) call asks for the banner to be shown.
     */
    private val menuVisible = false
    private var csvArco: CustomScrollViewArco? = null
    private var adArcoContainer: RelativeLayout? = null
    /**
     * True only after the arco ad reports loaded. Until then scrollListener leaves the arco
     * animators alone.
     */
    private var adArcoLoaded = false
    /**
     * Whether the arco is currently expanded. It stops scrollListener from restarting the same
     * animation on every scroll event.
     */
    private var archoShown = false
    /**
     * Animators that collapse and expand csvArco. They are created only in showAdArco, which runs
     * after the arco ad loads.
     */
    private var oaClose: ObjectAnimator? = null
    private var oaOpen: ObjectAnimator? = null
    /**
     * Receives the parsed full feed that fetchFromWeb requests. The success flag is not read; the
     * outcome is judged only by whether the map holds a non-empty article list.
     */
    private val mDownloadListener: Downloader.DownloadListener =
        Downloader.DownloadListener { success, requestData ->
            val lstArticulos = requestData!!["lstArticulos"] as List<ArticuloBase>?
            val header = requestData["header"] as Header?
            val infoStats3 = requestData["infostats3"] as IS3?
            adConfigs = requestData["lstAdconfigs"] as List<AdConfig>?
            if (!Utils.isNullorEmptyList(adConfigs)) {
                // The arco ad is requested whenever the feed brings any ad configuration. It uses
                // the current view, which may be null after the view is destroyed, and fetchAdArco
                // then only logs.
                fetchAdArco(view)
            }
            if (!isNullorEmptyList(lstArticulos)) {
                // A new list confirms freshness, so the one-minute window in fetchFromRam restarts
                // from now.
                mTimestamp = System.currentTimeMillis()
                loadData(view, lstArticulos!!, header, infoStats3, "WEB")
                // The new state goes into the view model at once, so it survives a recreation
                // before onStop runs.
                updateViewModel()
                // The same list is written to disk under mId, which is where fetchFromDisk looks
                // when the web fails later.
                context?.let { getDataManager(it).saveArticles(lstArticulos, mId) }
            } else if (!isNullorEmptyList(mLstArticulos)) {
                loadData(view, mLstArticulos, mHeader, mIS3, "RAM (outdated)")
            } else fetchFromDisk(view, true)
        }
    /**
     * Hides the banner before setting noAd. The reverse order would make showAdvertisement return
     * early and leave the banner on screen. The close time is saved under the same "portadas" key
     * that downloadAdvertisement reads its banner config from.
     */
    private val closeListener = OnClickListener { v ->
        showAdvertisement(false)
        getDataManager(v.context).saveAdConfigTimestamp("portadas", System.currentTimeMillis())
        noAd = true
    }

    /**
     * Slides the bottom ad container up or down. It does nothing without a view or after the user
     * closed the ad.
     */
    private fun showAdvertisement(show: Boolean) {
        val rootView = view
        if (rootView != null && !noAd) {
            val footerContainer =
                rootView.findViewById<View>(R.id.Portada_lyt_adContainer)
            if (show) {
                footerContainer.animation =
                    AnimationUtils.loadAnimation(
                        rootView.context,
                        R.anim.slide_up_menu
                    )
                footerContainer.visibility = View.VISIBLE
            } else if (footerContainer.visibility != View.INVISIBLE) {
                footerContainer.animation =
                    AnimationUtils.loadAnimation(
                        rootView.context,
                        R.anim.slide_down_media_menu
                    )
                footerContainer.visibility = View.INVISIBLE
                // With the banner gone, the list's extra bottom space is removed so the last rows
                // are not padded for a hidden ad.
                setAdapterOverScroll(0)
            }
        }
    }

    /**
     * Common end of every load path. It stores the given data as the fragment state, stops the
     * progress bar and the refresh spinner, and reports a view only when there are articles. Disk
     * loads pass a null header and IS3, which clears both fields, so no InfoStats3 hit is sent for
     * them and the analytics hit gets an empty canonical URL.
     */
    private fun loadData(
        rootView: View?,
        lstArticulos: List<ArticuloBase>,
        header: Header?,
        IS3: IS3?,
        support: String
    ) {
        Log.d(TAG, "($mId) loaded data from $support")
        loadingData = false
        mLstArticulos = lstArticulos
        mHeader = header
        mIS3 = IS3
        if (rootView != null) {
            rootView.findViewById<View>(R.id.Portada_pbr_main).visibility = View.GONE
            (rootView.findViewById<View>(R.id.Portada_swipe_to_refresh) as SwipeRefreshLayout).isRefreshing =
                false
            val hasData = !isNullorEmptyList(mLstArticulos)
            if (hasData) {
                // The adapter exists once onCreateView has run. A load that ends earlier only
                // updates the fields.
                if (mPortadaAdapter != null) mPortadaAdapter!!.swapData(
                    mLstArticulos,
                    mHeader,
                    false
                )
                if (mIS3 != null) {
                    // A missing module id is sent as an empty string rather than null.
                    InfoStats3.sendInfoStat(
                        rootView.context,
                        if (mIS3!!.idMod == null) "" else mIS3!!.idMod!!,
                        mIS3!!.idFp,
                        mIS3!!.fechaPub,
                        true, null
                    )
                }
                val dataManager = getDataManager(
                    activity
                )
                GRCxense.sendCXenseHit(
                    dataManager.getConfig("CX_USER"),
                    "api&user&CXENSE_API_KEY",
                    dataManager.getConfig("CX_SITEGROUP_ID"),
                    if (mHeader != null) mHeader!!.urlCanonica else "",
                    getReffpUser(
                        activity
                    ),
                    getString(R.string.idgrupo)
                )
            }
            // The no-internet message doubles as the empty state. It shows whenever the list is
            // empty, whatever the source.
            rootView.findViewById<View>(R.id.Portada_txt_nointernet).visibility =
                if (hasData) View.GONE else View.VISIBLE
        }
    }

    /**
     * Decides between cache and network. For example, with mTimestamp at T, a call at T+45,000 ms
     * leaves 60,000 − 45,000 = 15,000 ms, so the memory list is used, or disk when memory is
     * empty. A call at T+70,000 ms gives −10,000 and goes to fetchFromWeb. The initial mTimestamp
     * of 0 always gives a negative value.
     */
    private fun fetchFromRam(rootView: View?, byPassTimestamp: Boolean) {
        val timestampRemainingTime = mTimestamp + TIMESTAMP_DELAY - System.currentTimeMillis()
        val isValidTimeStamp = timestampRemainingTime > 0
        Log.v(
            TAG,
            "($mId) fetching from Ram... timestampRemainingTime:$timestampRemainingTime"
        )
        if (isValidTimeStamp) {
            if (!isNullorEmptyList(mLstArticulos)) loadData(
                rootView, mLstArticulos, mHeader, mIS3,
                "RAM" + if (byPassTimestamp) "(outdated)" else ""
            ) else fetchFromDisk(
                rootView,
                byPassTimestamp
            )
        } else fetchFromWeb(rootView)
    }

    /**
     * Shows a long toast on the application context and skips it when the fragment is detached.
     */
    private fun showConectionFailOptions() {
        val activity = activity
        if (activity != null) {
            val app = requireActivity().applicationContext
            showCustomToast(
                "Se necesita conexi\u00f3n a internet para continuar.",
                Toast.LENGTH_LONG,
                Gravity.CENTER_HORIZONTAL,
                app
            )
        }
    }

    /**
     * byPassTimestamp true means the caller has already tried the web, so an empty disk ends with
     * a toast and an error log instead of another web request. With false, an empty disk falls
     * through to fetchFromWeb. Any disk list is shown together with the connection toast.
     */
    private fun fetchFromDisk(rootView: View?, byPassTimestamp: Boolean) {
        Log.v(TAG, "($mId) fetching from disk... old:$byPassTimestamp")
        // A download that ends after the fragment left has no context, and nothing to show.
        val lstArticulos =
            getDataManager(
                context ?: return
            ).getArticulos(mId)
        // Disk data carries no header or IS3, so these are passed as null.
        if (!isNullorEmptyList(lstArticulos)) {
            showConectionFailOptions()
            loadData(
                rootView, lstArticulos, null, null,
                "DISK" + if (byPassTimestamp) "(outdated)" else ""
            )
        } else if (!byPassTimestamp) {
            fetchFromWeb(rootView)
        } else {
            showConectionFailOptions()
            Log.e(TAG, "($mId) fetchFromDisk() no data available")
        }
    }

    /**********************************Main Methods start************************************************* */
    private fun fetchFromWeb(rootView: View?) {
        Log.v(TAG, "($mId) fetching from web...")
        // The progress bar shows before the null-URL check, so without a feed URL it stays
        // visible.
        rootView?.findViewById<View>(R.id.Portada_pbr_main)?.visibility = View.VISIBLE
        if (mFeedUrl == null) return
        // Check the feed checksum first; the full feed is downloaded only when it changed
        val urlChecksum =
            mFeedUrl!!.replace(JSON, CHECKSUM_JSON)
        val dl = JsonDownloader()
        dl.async(
            urlChecksum,
            Downloader.DownloadListener { success, requestData ->
                val jsonResponse = requestData!!["jsonResponse"] as JSONObject?
                val checksum =
                    jsonResponse?.optString(
                        CHECKSUM,
                        ""
                    ) ?: ""
                // A matching non-empty checksum means the held data is current. Only the timestamp
                // is renewed, and the data is shown from memory, or from disk when memory is
                // empty.
                if (!isNullorEmpty(checksum) && checksum == mChecksum) {
                    Log.v(
                        TAG, "(" + mId + ") Same checksum(" + checksum
                                + ") fresh data, timestamp renewed"
                    )
                    mTimestamp = System.currentTimeMillis()
                    if (!isNullorEmptyList(mLstArticulos))
                        loadData(
                            view, mLstArticulos, mHeader, mIS3,
                            "RAM"
                        ) else fetchFromDisk(view, true)
                } else {
                    Log.v(
                        TAG,
                        "($mId) Checksum changed, new:$checksum, old:$mChecksum"
                    )
                    // The new checksum is stored before the full feed arrives. It is the value
                    // compared on the next refresh.
                    mChecksum = checksum
                    // The full feed is parsed by PortadaParser, and mDownloadListener handles the
                    // result.
                    JsonDownloader().parser(PortadaParser())
                        .async(mFeedUrl, mDownloadListener)
                }
            }
        )
    }

    /**********************************Main Methods end********************************************************* */
    private fun updateViewModel() {
        portadaFragmentViewModel!!.lstArticulos = mLstArticulos
        portadaFragmentViewModel!!.header = mHeader
        portadaFragmentViewModel!!.is3 = mIS3
        portadaFragmentViewModel!!.timestamp = mTimestamp
        portadaFragmentViewModel!!.checksum = mChecksum
        portadaFragmentViewModel!!.lstAdConfig = adConfigs
        portadaFragmentViewModel!!.feedUrl = mFeedUrl ?: ""
        portadaFragmentViewModel!!.idPortada = mId ?: ""
    }

    /**
     * Builds the view model through a factory seeded with the section id and feed URL from the
     * arguments. Without arguments it falls back to the default provider. Because it is scoped to
     * this fragment, a recreated view gets the same instance.
     */
    private fun initViewModel() {
        val extrasData = arguments
        if (extrasData != null) {
            Log.d(
                TAG, "initViewModel() extras != null id: " +
                        extrasData.getString(KEY_ID_PORTADA) + " urlPortada: "
                        + extrasData.getString(KEY_FEED_URL)
            )
            val factory = PortadaFragmentViewModel.Factory(
                extrasData.getString(KEY_ID_PORTADA), extrasData.getString(KEY_FEED_URL)
            )
            portadaFragmentViewModel = ViewModelProvider(this, factory).get(
                PortadaFragmentViewModel::class.java
            )
        } else {
            Log.e(TAG, "initViewModel() extras == null id")
            portadaFragmentViewModel = ViewModelProvider(
                this
            ).get(PortadaFragmentViewModel::class.java)
        }
    }

    /**
     * Reads back what updateViewModel stored, with a null list treated as empty and a non-positive
     * timestamp as 0. mId and mFeedUrl take the view model's values, replacing those getInstance
     * set directly. The section is looked up with the id held before that replacement.
     */
    private fun restoreDate(v: View) {
        seccion = getDataManager(v.context).getSeccionById(mId)
        mLstArticulos = portadaFragmentViewModel!!.lstArticulos ?: emptyList()
        mHeader = portadaFragmentViewModel!!.header
        mIS3 = portadaFragmentViewModel!!.is3
        mTimestamp =
            if (portadaFragmentViewModel!!.timestamp > 0 ) portadaFragmentViewModel!!.timestamp else 0
        mChecksum = portadaFragmentViewModel!!.checksum ?: ""
        adConfigs = portadaFragmentViewModel!!.lstAdConfig
        mId = portadaFragmentViewModel!!.idPortada
        mFeedUrl = portadaFragmentViewModel!!.feedUrl
    }

    /**
     * Looks up the "portada2_listado" ad config and builds its URL with the selected suburb name.
     * adConfig!! requires that config to exist in the data manager.
     */
    private fun buildAdvertisement() {
        val context = context
        if (context != null) {
            val keybanner = "portada2_listado"
            val dm = getDataManager(
                context
            )
            adConfig = dm.getAdConfig(keybanner)
            val sSuburb = dm.getConfig("selectedSuburbanaNombre")
            val url = getAdvertisementUrl(adConfig!!.url, null, sSuburb)
            if (!Utils.isNullorEmpty(url)) {
                dm.getConfig("ignore_domains")
            }
        }
    }

    /**
     * Scales the ad to the full view width while keeping the HTML aspect ratio. For example, a
     * 300×250 ad in a 1080 px view gets a ratio of 0.833 and a height of 900 px. An ad reporting
     * no height is left as it is.
     */
    private fun resizeAdvertisement(v: View, advert: BaseAdvertisement) {
        if (advert.getHtmlHeight() > 0) {
            val trueWidth = v.width
            val aspectRatio = (advert.getHtmlHeight().toDouble()
                    / advert.getHtmlWidth().toDouble())
            val trueHeight = (trueWidth * aspectRatio).toInt()
            advert.setDimens(trueWidth, trueHeight)
        }
    }

    /**
     * Called from outside the fragment. Turning reader mode off also switches the adapter to night
     * mode, and the whole list is redrawn either way.
     */
    fun readerModeEnabled(enabled: Boolean) {
        val adapter = mPortadaAdapter
        if (adapter != null) {
            adapter.setReaderMode(enabled)
            if (!enabled) adapter.setNightMode(true)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Gives the list extra bottom space so a banner does not cover its last rows.
     */
    private fun setAdapterOverScroll(newHeight: Int) {
        val adapter = mPortadaAdapter
        adapter?.setBottomOverscroll(newHeight, -1)
    }

    /**
     * Loads the bottom banner. The stored "portadas" config supplies the ad itself, while the
     * feed's "emergente" config supplies the Nexus index and top padding. Without an emergente
     * entry no banner is shown. The banner is skipped when showAdsByUserProfile rejects the user's
     * profile.
     */
    private fun downloadAdvertisement(v: View?) {
        if (!showAdsByUserProfile(context, 2)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios")
            return
        }
        if (v != null) {
            Log.i(TAG, "downloadAdvertisement")
            val ctx = v.context
            val dm =
                getDataManager(ctx)
            var adConfigEmergente = getConfig("emergente")
            val keybanner = "portadas"
            var adConfig: AdConfig? =
                dm.getAdConfig(keybanner)
            if (adConfigEmergente != null) {
                // adConfig!! requires a stored "portadas" config whenever the feed has an
                // emergente entry.
                adConfig!!.arrNexusIndex = adConfigEmergente.arrNexusIndex
                adConfig.arrTopPadding = adConfigEmergente.arrTopPadding
            } else adConfig = null
            // shouldShowAd is given the placement for this context and whether the ad is of type
            // 1.
            if (adConfig != null && adConfig.shouldShowAd(
                    adConfig.getPlacement(ctx),
                    adConfig.adType == 1
                )
            ) {
                // Only the type-1 branch skips loading without placements. The other branch builds
                // a URL with the section name as the suburb.
                val sSuburb = if (seccion != null) seccion!!.nombre else null
                if (adConfig.adType == 1) { // anuncio NEXUS
                    if (adConfig.hasPlacements()) {
                        val adContainer =
                            v.findViewById<RelativeLayout>(
                                R.id.Portada_lyt_adContainer
                            )
                        val openExBrowser = dm.getConfig("ad_open_browser")
                        adConfig.setOpenExBrowser(openExBrowser)
                        adConfig.useRandomDelay = true
                        val instance =
                            AdvertisementNexus.getInstance(ctx, adConfig)
                        instance.setAdvertisementListener(object :
                            AdvertisementNexus.AdvertisementListener {
                            override fun onAdLoaded(adNexus: AdvertisementNexus?) {
                                if (view != null) {
                                    // The overscroll is measured against the parent the Nexus view
                                    // was added to. Without a ViewGroup parent nothing is shown.
                                    val rl =
                                        adNexus?.parent as ViewGroup?
                                            ?: return
                                    showAdvertisement(!menuVisible)
                                    adNexus?.let {
                                        // The list's bottom space is the ad height at that width
                                        // minus the part of the close button that overlaps it. For
                                        // example, 250 − 20 = 230 px.
                                        val newHeight =
                                            it.getAdHeight(rl.measuredWidth) - it.buttonOverlap
                                        setAdapterOverScroll(newHeight)
                                    }
                                }
                            }

                            override fun onAdFailed() {
                                Log.w(TAG, "On portada emergente Ad Failed")
                            }
                        })
                        instance.setCloseListener(closeListener)
                        // Any earlier Nexus ad is cleared from the container before the new one is
                        // added, so scrolling down again does not stack ads.
                        destroyNexus(adContainer)
                        // The container height comes from its current measured width, before the
                        // ad has loaded.
                        adContainer.layoutParams.height =
                            instance.getAdHeight(adContainer.measuredWidth)
                        adContainer.addView(instance)
                    }
                } else {
                    val isSiempreVisible = adConfig.isSiempreVisible
                    val density = getDensidad(
                        ctx
                    ).toDouble()
                    // The screen size is converted to density-independent pixels for the ad URL.
                    // For example, 1080×1920 px at density 3.0 gives 360×640.
                    val tempWidth =
                        (getWidth(ctx) / density).toInt()
                    val tempHeight =
                        (getHeight(ctx) / density).toInt()
                    val url = processAdUrl(
                        ctx, adConfig.url,
                        tempWidth, tempHeight, sSuburb, null
                    )
                    val igmainDoms =
                        getDataManager(v.context).getConfig("ignore_domains")
                    Advertisement.getInstance(
                        ctx,
                        url,
                        adConfig,
                        object : ADListener {
                            override fun onADSuccess(advert: BaseAdvertisement) {
                                val rv = view
                                if (rv != null) {
                                    val adContainer =
                                        rv.findViewById<RelativeLayout>(
                                            R.id.Portada_lyt_adContainer
                                        )
                                    // A View can have only one parent. The ad view is therefore
                                    // detached from any previous parent before it is added here,
                                    // or addView would throw.
                                    adContainer.removeAllViews()
                                    val p = advert.getViewParent()
                                    if (p != null) {
                                        (p as ViewGroup).removeAllViews()
                                    }
                                    adContainer.addView(advert.getView())
                                    if (isSiempreVisible) {
                                        val p3 = (advert as Advertisement).layoutParams
                                        (p3 as RelativeLayout.LayoutParams).addRule(
                                            RelativeLayout.CENTER_IN_PARENT
                                        )
                                    }
                                }
                            }

                            override fun refreshView(advert: BaseAdvertisement) {
                                val rootView = view
                                if (rootView != null) {
                                    val adContainer =
                                        rootView.findViewById<RelativeLayout>(
                                            R.id.Portada_lyt_adContainer
                                        )
                                    // The refresh applies only while an Advertisement is the first
                                    // child of the container, meaning onADSuccess has placed it.
                                    if (adContainer.childCount > 0 && adContainer.getChildAt(0) is Advertisement) {
                                        lastAdTimestamp = System.currentTimeMillis()
                                        // The HTML height is converted to pixels. For example, 50
                                        // × 3.0 gives 150 px.
                                        adHeigth = (advert.getHtmlHeight() * density).toInt()
                                        if (advert.getHtmlHeight() > 0) {
                                            (advert as Advertisement).layoutParams
                                                .height = RelativeLayout.LayoutParams.WRAP_CONTENT
                                            advert.setDimens(
                                                (advert.getHtmlWidth() * density).toInt(),
                                                adHeigth
                                            )
                                            // An always-visible ad keeps the container size and
                                            // stays centred. Any other ad lets the container wrap
                                            // it and pads the list bottom by its height.
                                            if (!isSiempreVisible) {
                                                val p2 =
                                                    adContainer.layoutParams
                                                (p2 as RelativeLayout.LayoutParams).height =
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                                setAdapterOverScroll(adHeigth)
                                            }
                                        }
                                        adContainer.requestLayout()
                                    }
                                    // The banner slides in on every refresh callback, even when
                                    // the container has no Advertisement child.
                                    showAdvertisement(!menuVisible)
                                }
                            }
                        },
                        igmainDoms,
                        false
                    ).setCloseListener(closeListener)
                }
                val debugMode = "debugmode" == "1"
                val adView =
                    v.findViewById<ViewGroup>(
                        R.id.Portada_lyt_adContainer
                    )
                // The indicator is attached to the same container according to the ad type.
                AdConfig.attachIndicator(debugMode, adConfig.adType, adView)
            } else {
                Log.w("Advertisement", "Should not show AD anchor")
            }
        }
    }

    /**
     * Finds the feed ad config for a position, ignoring case, and returns the first match. It
     * returns null for an empty position or when the feed brought no configs.
     */
    private fun getConfig(posicion: String): AdConfig? {
        if (Utils.isNullorEmpty(posicion) || Utils.isNullorEmptyList(adConfigs)) return null
        for (c in adConfigs!!) if (posicion.equals(c.posicion, ignoreCase = true)) return c
        return null
    }

    /**
     * Loads the top arco ad into adArcoContainer. That container must already be looked up, which
     * onCreateView does before calling this. Only configs of type 1 with placements produce an ad,
     * and other types do nothing. adArcoLoaded stays false until the ad reports loaded, so
     * scrolling does not animate an empty arco.
     */
    private fun fetchAdArco(rootView: View?) {
        if (!showAdsByUserProfile(activity, 2)) return
        if (rootView != null) {
            val ctx = rootView.context
            val dm = getDataManager(ctx)
            // The position is forced to "arco" on whatever config the data manager returns.
            val adConfig = dm.getAdConfig(getConfig("arco"), 0)
            adConfig.posicion = "arco"
            if (adConfig.adType == 1) {
                if (adConfig.hasPlacements()) {
                    adArcoLoaded = false
                    val arcLayWidth = getWidth(ctx)
                    val openExBrowser = dm.getConfig("ad_open_browser")
                    adConfig.setOpenExBrowser(openExBrowser)
                    adConfig.isUseAllWidth = true
                    val instance =
                        AdvertisementNexus.getInstance(ctx, adConfig)
                    // The container is sized for the full screen width before the ad loads,
                    // matching isUseAllWidth above.
                    adArcoContainer!!.layoutParams.height =
                        instance.getAdHeight(arcLayWidth)
                    instance.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                        override fun onAdLoaded(adNexus: AdvertisementNexus?) {
                            adArcoLoaded = true
                            // placement!! requires a placement for the ad's context once it has
                            // loaded.
                            val placement =
                                adConfig.getPlacement(adNexus?.context)
                            adNexus?.let {
                                showAdArco(
                                    it,
                                    placement!!.width,
                                    placement.height, placement.topPadding
                                )
                            }
                            Log.i(
                                "AdvertisementNexus",
                                "Arco: onAdLoaded"
                            )
                        }

                        override fun onAdFailed() {
                            adArcoLoaded = false
                            Log.w(
                                "AdvertisementNexus",
                                "On ARCO ad FAILED"
                            )
                        }
                    })
                    // Any earlier arco ad is removed first, since this runs again for every feed
                    // download that brings ad configs.
                    destroyNexus(adArcoContainer)
                    adArcoContainer!!.addView(instance)
                } else {
                    adArcoLoaded = false
                    Log.v(TAG, "Arc Ad has no placements for section $mId")
                }
            }
        } else Log.e(TAG, "Rootview null")
    }

    /**
     * Expands the arco and prepares its two animations. For example, a 320×480 placement with
     * topPadding 100 on a 1080 px screen gives an open height of 480/320×1080 = 1620 px and a
     * closed height of 100/480×1620 = 337 px. The closed state therefore keeps the strip above
     * topPadding, scaled the same way as the open state.
     */
    private fun showAdArco(
        adNexus: AdvertisementNexus,
        adWidth: Int,
        adHeigth: Int,
        topPadding: Int
    ) {
        val rootView = view
        if (rootView != null) {
            archoShown = true
            val ctx = rootView.context
            val newHeightOpen = (adHeigth.toDouble() / adWidth.toDouble()
                    * getWidth(ctx)).toInt()
            val newHeightClose = (topPadding.toDouble() / adHeigth.toDouble()
                    * newHeightOpen).toInt()
            // ObjectAnimator drives the "sVHeight" property through csvArco's setSVHeight setter.
            // Each animation runs for 500 ms, and the two are started later by scrollListener.
            oaClose = ObjectAnimator.ofInt(csvArco, "sVHeight", newHeightClose)
            oaClose?.interpolator = AccelerateInterpolator()
            oaClose?.setDuration(500)
            oaOpen = ObjectAnimator.ofInt(csvArco, "sVHeight", newHeightOpen)
            oaOpen?.interpolator = AccelerateInterpolator()
            oaOpen?.setDuration(500)
            csvArco!!.setSVHeight(newHeightOpen)
            // The list's top space matches the open arco, so the first row starts below the ad.
            mPortadaAdapter!!.setTopOverscroll(newHeightOpen, 0)
            csvArco!!.visibility = View.VISIBLE
            // After 200 ms on the main thread the list scrolls back to its first row, bringing the
            // newly opened arco into view.
            CoroutineScope(Dispatchers.Main).launch {
                delay(200)
                if (rcy != null) {
                    rcy!!.smoothScrollToPosition(0)
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(200)
                    }
                }
            }
        }
    }

    /**
     * The order of these steps matters. initViewModel must come before restoreDate, and
     * restoreDate must come before fetchAdArco and fetchFromRam, which read adConfigs and
     * mTimestamp. The arco views are also looked up before fetchAdArco uses them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_portada, container, false)
        initViewModel()
        val ctx: Context = inflater.context
        // Reader mode is on only when the "modo_texto" config equals "1".
        val readerModeEnabled =
            ON == getDataManager(requireContext()).getConfig("modo_texto")
        // One column gives a plain list. Any other count gives a grid whose span sizes come from
        // the block adapter.
        val columns = getNumCols(ctx)
        restoreDate(rootView)
        val layoutManager: RecyclerView.LayoutManager
        if (columns == 1) {
            mPortadaAdapter = PortadaListAdapter(inflater, true, 1)
            layoutManager = LinearLayoutManager(
                ctx,
                LinearLayoutManager.VERTICAL,
                false
            )
        } else {
            mPortadaAdapter = PortadaBlockAdapter(
                inflater,
                columns,
                true,
                0
            )
            layoutManager = GridLayoutManager(
                ctx,
                columns,
                LinearLayoutManager.VERTICAL,
                false
            )
            (layoutManager as GridLayoutManager).spanSizeLookup =
                (mPortadaAdapter as PortadaBlockAdapter).spanSizeLookup
        }
        // Without the smooth-scrollbar estimate, which skips the 0-px top row, the list at its top
        // reports it cannot scroll up, so the pull to refresh takes the drag.
        (layoutManager as LinearLayoutManager).isSmoothScrollbarEnabled = false
        // GridLayoutManager extends LinearLayoutManager, so the cast above holds in both branches.
        mPortadaAdapter!!.setReaderMode(readerModeEnabled)
        rcy = rootView.findViewById<RecyclerView>(R.id.Portada_rcy_main)
        rcy?.layoutManager = layoutManager
        adArcoContainer =
            rootView.findViewById(R.id.Portada_lyt_adArco)
        csvArco =
            rootView.findViewById(R.id.Portada_CVS_adArco)
        if (adConfigs != null) {
            if (adConfigs!!.size > 0) fetchAdArco(rootView)
        }
        rcy?.adapter = mPortadaAdapter
        rcy?.addOnScrollListener(scrollListener)
        val ptr = rootView.findViewById<SwipeRefreshLayout>(
            R.id.Portada_swipe_to_refresh
        )
        // A pull to refresh skips the one-minute memory window and goes straight to the checksum
        // check.
        ptr.setOnRefreshListener { fetchFromWeb(view) }
        // false lets an empty disk fall through to the web on the first load.
        fetchFromRam(rootView, false)
        return rootView
    }

    /**
     * Drives both ads from scrolling. Any downward movement requests the banner once, and any
     * other movement hides it once. That includes the (0, 0) call RecyclerView makes after a
     * layout.
     */
    private val scrollListener: OnScrollListener = object : OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0) {
                if (!showAd) {
                    showAd = true
                    Log.i("Ad Emergente", "showing emergente...")
                    downloadAdvertisement(view)
                }
            } else {
                if (showAd) {
                    showAd = false
                    Log.i("Ad Emergente", "not showing emergente...")
                    showAdvertisement(false)
                }
            }
            if (adArcoLoaded) {
                val layoutManager = recyclerView.layoutManager
                // Only linear managers are checked, which includes the grid.
                if (layoutManager is LinearLayoutManager) {
                    // Despite the name, this is the first partly visible row. For example, when
                    // row 1 becomes the top row the arco collapses, and when row 0 shows again it
                    // expands.
                    val firstCompletelyVisible: Int =
                        layoutManager.findFirstVisibleItemPosition()
                    if (archoShown) {
                        if (firstCompletelyVisible > 0) {
                            archoShown = false
                            oaClose!!.start()
                        }
                    } else {
                        if (firstCompletelyVisible < 1) {
                            archoShown = true
                            oaOpen!!.start()
                        }
                    }
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
    }

    /**
     * Saving on stop means a view rebuilt later starts from this state rather than refetching.
     */
    override fun onStop() {
        updateViewModel()
        super.onStop()
    }

    /**
     * Keeps the delivered ad and fits it to the current view width.
     */
    override fun onADSuccess(advertisement: BaseAdvertisement) {
        val rootView = view
        if (rootView != null) {
            ad = advertisement
            resizeAdvertisement(rootView, advertisement)
        }
    }

    /**
     * Resizes the ad stored by onADSuccess, not the one passed in, and does nothing before one
     * arrives.
     */
    override fun refreshView(advertisement: BaseAdvertisement) {
        val rootView = view
        if (rootView != null) {
            if (ad != null) resizeAdvertisement(rootView, ad!!)
        }
    }

    companion object {
        val TAG = "PortadaFragment"
        val KEY_PRINCIPAL = "pfPrincipal"
        val KEY_TOPCINCO = "pfTopCinco"
        val KEY_TV = "pfTV"
        private const val KEY_ID_PORTADA = "idPortada"
        private const val KEY_FEED_URL = "pfFeedUrl"
        private const val KEY_ARTICULOS = "pfArticulos"
        private const val KEY_HEADER = "pfHeader"
        private const val KEY_IS3 = "pfIS3"
        val KEY_PIS3 = "pIS3"
        private const val KEY_TIMESTAMP = "pfTimestamp"
        private const val KEY_CHECKSUM = "pfChecksum"
        private const val KEY_AD_CONFIGS = "pfAdConfigs"
        private const val ON  = "1"
        /**
         * One minute in milliseconds, the time a confirmed load stays fresh for fetchFromRam.
         */
        private const val TIMESTAMP_DELAY = 1000 * 60
        private const val JSON = ".json"
        private const val CHECKSUM_JSON = "_checksum.json"
        private const val CHECKSUM = "checksum"

        /**
         * Sets the id and feed URL both as fields and as arguments. Only the arguments survive
         * when the system recreates the fragment, and initViewModel reads them from there.
         */
        fun getInstance(idSeccion: String?, feedUrl: String?): PortadaFragment {
            val instance = PortadaFragment()
            instance.mId = idSeccion
            instance.mFeedUrl = feedUrl
            val args = Bundle()
            args.putString(KEY_ID_PORTADA, idSeccion)
            args.putString(KEY_FEED_URL, feedUrl)
            instance.arguments = args
            return instance
        }
    }
}
