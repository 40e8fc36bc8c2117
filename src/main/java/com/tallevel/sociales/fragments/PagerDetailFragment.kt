/*
 * Pages through a list of articles with a ViewPager2 whose inner FragmentStateAdapter builds one
 * DetailFragment per position, and manages an ad banner in a container at the bottom. getInstance
 * writes the list, index, section id and gallery id straight into fields. onCreateView passes them
 * to a fragment-scoped view model and reads them back, and onStop saves the current index into it.
 * Selecting a page notifies DetailActivity and sends stats hits. Menu and switch events decide
 * when the ad is loaded, shown or hidden, and each show or hide pushes a bottom over-scroll value
 * through the adapter to every live page. onResume registers the page callback and the menu
 * listener, and onPause and onDestroyView remove them.
 */
package com.tallevel.sociales.fragments

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.interfaces.SwitchViewListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.interfaces.OnOverScrollChangedListener
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.viewmodels.PagerDetailFragmentViewModel
import com.tallevel.sociales.viewmodels.ViewModelOnPageChanged
import java.util.ArrayList
import kotlin.math.hypot

/**
 * Fragment que muestra los articulos de una seccion en un ViewPager2.
 */
class PagerDetailFragment : Fragment() {

    /**
     * Filled by getInstance and then replaced by the view model's list in restoreData; the
     * adapter, currentArticle and the page callback all index into it.
     */
    private var lstArticulos: List<ArticuloBase>? = null
    private var pagerAdapter: PagerDetailAdapter? = null
    /**
     * Position of the current page, kept in sync by onPageSelected and onResume and written back
     * to the view model in onStop.
     */
    private var index : Int = 0
    private var nombreSeccion: String? = null
    private var idSeccion: String? = null
    private var fromGalleryId = 0
    /**
     * Last state reported by menuListener; ad callbacks show the ad only while this is false.
     */
    private var menuVisible = false
    /**
     * Set to false while the switch listener reports onTop, and showAdvertisement hides the ad
     * whenever it is false.
     */
    private var couldShowAd = true
    /**
     * Whether the ad is meant to be visible; switchView keeps it across a hide so the ad can be
     * restored afterwards.
     */
    private var adShowing = false
    private var mAlreadyLoaded = false
    private var opcListener: ViewPager2.OnPageChangeCallback? = null
    private var adc: AdConfig? = null
    private var pager: ViewPager2? = null
    /**
     * Set when the user closes the ad; from then on showAdvertisement returns at once for this
     * fragment instance.
     */
    private var noAd = false
    /**
     * Set in refreshView; when the menu closes within 3000 ms of it, the existing ad is shown
     * again instead of being downloaded.
     */
    private var lastAdTimestamp: Long = 0
    private var viewModel: PagerDetailFragmentViewModel? = null

    /**
     * Scoped to the activity, so it is shared with other fragments; updatePagerStatus observes it.
     */
    val viewModelOnPageChanged by activityViewModels<ViewModelOnPageChanged>()

    val currentArticle: ArticuloBase?
        get() {
            // Returns null when index is past the end of the list; it throws if the list is null.
            return if (index < lstArticulos!!.size) lstArticulos!![index] else null
        }

    /**
     * Listener para cuando se abre el menu de la barra
     */
    private val menuListener = ActionBar.OnMenuVisibilityListener { isVisible ->
        if (view == null) return@OnMenuVisibilityListener

        menuVisible = isVisible
        if (!isVisible) {
            // Example: refreshed at t=10000 and menu closed at t=12000 gives 2000, so the current
            // ad is re-shown; closed at t=14000 gives 4000 > 3000, so a new ad is loaded.
            if (System.currentTimeMillis() - lastAdTimestamp > 3000) {
                if (couldShowAd && Utils.showAdsByUserProfile(activity, 2)) {
                    downloadAdvertisement(view)
                }
            } else {
                showAdvertisement(true)
            }
        } else {
            // An open menu always hides the ad.
            showAdvertisement(false)
        }
    }

    /**
     * Registered on DetailActivity in onCreate.
     */
    private val switchListener: SwitchViewListener = object : SwitchViewListener {
        override fun switchView(onTop: Boolean) {
            //Indica si se puede mostrar o no el anuncio antes de que muestre o desaparezca
            couldShowAd = !onTop
            if (onTop) {
                // showAdvertisement(false) clears adShowing, so the earlier value is saved and put
                // back; switching back then restores the ad's previous visibility.
                val wasShowing = adShowing
                showAdvertisement(false)
                adShowing = wasShowing
            } else {
                showAdvertisement(adShowing)
            }
        }
    }

    /**
     * Carga los custom anuncio y avisos portada
     *
     * @param mView Vista principal del fragment
     */
    private fun downloadAdvertisement(mView: View?) {
        // No view means nothing is loaded.
        if (mView == null) return
        adc = Utils.getDataManager(mView.context).getAdConfig("articulos")
        val ad_use_legacy: String? = Utils.getDataManager(mView.context).getConfig("ad_use_legacy")
        // Any value other than "1", null included, selects the Nexus path.
        val useNexus = ad_use_legacy != "1"
        // When there is no config or shouldShowAd refuses, nothing is loaded and the container is
        // left as it is.
        if (adc != null && adc!!.shouldShowAd(adc!!.getPlacement(mView.context), useNexus)) {
            // Closing hides the ad, stores the close time for the "articulos" config and sets
            // noAd, so this fragment shows no more ads.
            val listener = View.OnClickListener { view1: View ->
                showAdvertisement(false)
                Utils.getDataManager(view1.context)
                    .saveAdConfigTimestamp("articulos", System.currentTimeMillis())
                noAd = true
            }
            val mAdContainer = mView.findViewById<ViewGroup>(R.id.detail_lyt_adContainer)

            if (useNexus) {
                if (adc!!.hasPlacements()) {
                    adc!!.openExBrowser = Utils.getDataManager(mView.context)
                      .getConfig("ad_open_browser") == "1"
                    val adNexus = AdvertisementNexus.getInstance(mView.context, adc!!)
                    adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                        override fun onAdLoaded(an: AdvertisementNexus?) {
                            // Reads the fragment's current view, since the callback may arrive
                            // after the view was destroyed; in that case nothing happens.
                            val root = view
                            if (root != null) {
                                val adc =
                                  root.findViewById<RelativeLayout>(R.id.detail_lyt_adContainer)

                                // Sizes the container from the ad's height for the root's measured
                                // width, then shows the ad unless the menu is open.
                                val params = adc.layoutParams
                                val density = root.measuredWidth
                                params.height = adNexus.getAdHeight(density)
                                adc.requestLayout()
                                showAdvertisement(!menuVisible)
                            }
                        }

                        override fun onAdFailed() {
                            Log.w("AdvertisementNexus", "On portada emergente Ad Failed")
                        }
                    })
                    adNexus.setCloseListener(listener)
                    // The container gets an initial height before the ad reports it has loaded.
                    mAdContainer.layoutParams.height = adNexus.getAdHeight(mAdContainer.measuredWidth)

                    AdvertisementNexus.destroyNexus(mAdContainer)
                    mAdContainer.addView(adNexus as View)
                }
            } else {
                // Captured here so the callbacks below use the config value from load time.
                val alwaysVisibleAds = adc!!.isSiempreVisible

                @Suppress("NAME_SHADOWING")
                val mContext = mView.context
                val densidad = Screen.getDensidad(mContext)
                // Screen size in density-independent units; for example, 1080 px at density 3.0
                // gives 360.
                val dWidth: Int = (Screen.getWidth(mView.context) / densidad).toInt()
                val dHeight: Int = (Screen.getHeight(mView.context) / densidad).toInt()
                val mSource =
                  Utils.processAdUrl(mContext, adc!!.url, dWidth, dHeight, nombreSeccion, null)
                val domains = Utils.getDataManager(mView.context)
                  .getConfig("ignore_domains")
                val adv = Advertisement.getInstance(
                  mView.context,
                  mSource,
                  adc!!,
                  object : ADListener {
                      override fun onADSuccess(v: BaseAdvertisement) {
                          val root = view
                          if (root != null) {
                              val adc =
                                root.findViewById<RelativeLayout>(R.id.detail_lyt_adContainer)
                              // Clears the container and detaches the ad from any previous parent,
                              // because Android throws when a view that still has a parent is
                              // added to another group.
                              adc.removeAllViews()
                              val vp = v.getViewParent()
                              vp?.let {
                                  (vp as ViewGroup).removeAllViews()
                              }
                              adc.addView(v.getView())

                              // Always-visible ads are centred in their parent; the cast expects
                              // the ad view to be a RelativeLayout.
                              if (alwaysVisibleAds) {
                                  val rvp =
                                    (v as RelativeLayout).layoutParams as RelativeLayout.LayoutParams
                                  rvp.addRule(RelativeLayout.CENTER_IN_PARENT)
                              }
                          }
                      }

                      override fun refreshView(v: BaseAdvertisement) {
                          val root = view
                          if (root != null) {
                              val adc =
                                root.findViewById<RelativeLayout>(R.id.detail_lyt_adContainer)
                              // Only acts when the container's first child is an Advertisement,
                              // and records the refresh time that menuListener compares against.
                              if (adc.childCount > 0 && adc.getChildAt(0) is Advertisement) {
                                  lastAdTimestamp = System.currentTimeMillis()
                                  // The HTML size is scaled by the screen density; for example, 90
                                  // × 2.0 gives 180 px.
                                  val height = (v.getHtmlHeight() * densidad).toInt()
                                  // A height of zero or less leaves the sizes untouched, but the
                                  // layout is still requested and the ad is still shown.
                                  if (v.getHtmlHeight() > 0) {
                                      (v as Advertisement).layoutParams.height =
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                      v.setDimens((v.getHtmlWidth() * densidad).toInt(), height)
                                      // Always-visible ads keep the fixed container height set at
                                      // load time; other containers wrap their content.
                                      if (!alwaysVisibleAds) {
                                          (adc.layoutParams as RelativeLayout.LayoutParams).height =
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                      }
                                  }
                                  adc.requestLayout()
                              }
                              showAdvertisement(!menuVisible)
                          }
                      }
                  }, domains, false
              )
                adv.setCloseListener(listener)
                // Always-visible ads reserve a fixed height at once; otherwise the container stays
                // at 0 until refreshView sizes it. The ad view itself is added to the container
                // only in onADSuccess.
                if (adc!!.isSiempreVisible) {
                    mAdContainer.layoutParams.height =
                      adc!!.getAdContainerHeight(mView.context)
                } else mAdContainer.layoutParams.height = 0
                adv.layoutParams.height = 0
            }
        }
    }

    /**
     * Copies the view model's values over the fields; after recreation the view model, not
     * getInstance, supplies the list and index.
     */
    private fun restoreData() {
        index = viewModel!!.index
        idSeccion = viewModel!!.idSeccion
        fromGalleryId = viewModel!!.fromGallery
        lstArticulos = viewModel!!.articulos
        Utilities.isNullorEmptyList(lstArticulos)
    }

    private fun initViewModel() {
        // The factory arguments are used only when the view model is first created; later calls
        // return the existing instance with its saved values.
        viewModel = ViewModelProvider(
          this,
          PagerDetailFragmentViewModel.Factory(
            lstArticulos,
            index,
            idSeccion,
            fromGalleryId
          )
        ).get(PagerDetailFragmentViewModel::class.java)
    }

    /**
     * Muestra/Oculta el anuncio
     *
     * @param adShowing true para mostrar el anuncio, false para ocultarlo
     */
    private fun showAdvertisement(adShowing: Boolean) {
        // Does nothing once the view is gone or the user has closed the ad.
        if (view == null || noAd) return

        val mAdContainer = view!!.findViewById<View>(R.id.detail_lyt_adContainer)

        // The result is the bottom over-scroll sent to the pages: the ad's height while shown,
        // otherwise 1.
        val paddingBot = if (adShowing && couldShowAd) {
            this.adShowing = true
            mAdContainer.animation =
              AnimationUtils.loadAnimation(view!!.context, R.anim.slide_up_menu)
            mAdContainer.visibility = View.VISIBLE
            val vgcont = mAdContainer as ViewGroup
            val ad = vgcont.getChildAt(0)
            when (ad) {
                is Advertisement -> {
                    // Always-visible ads use the configured container height; others use the HTML
                    // height times density, for example 50 × 3.0 = 150 px.
                    if (adc!!.isSiempreVisible) {
                        adc!!.getAdContainerHeight(ad.context)
                    } else {
                        val density = Screen.getDensidad(view!!.context)
                        (ad.getHtmlHeight() * density).toInt()
                    }
                }
                is AdvertisementNexus -> {
                    // Nexus ads subtract the part of their close button that overlaps the page.
                    ad.getAdHeight(mAdContainer.measuredWidth) - ad.buttonOverlap
                }
                else -> 1
            }
        } else {
            this.adShowing = false
            // Only animates when the container is not already invisible, so repeated hides don't
            // replay the slide-down.
            if (mAdContainer.visibility != View.INVISIBLE) {
                mAdContainer.animation =
                  AnimationUtils.loadAnimation(view!!.context, R.anim.slide_down_media_menu)
                mAdContainer.visibility = View.INVISIBLE
            }
            1
        }
        // The adapter stores the value and forwards it to every live page.
        pagerAdapter?.setOverScroll(paddingBot)
    }

    /**
     * Sends an infostats hit of type "3" and a Cxense hit for the article; the article must not be
     * null.
     */
    private fun setHitIS3Article(a: ArticuloBase?) {
        val ctx = activity
        if ("-1" == idSeccion) {
            Utils.sendInfostats(
              ctx, "3", a!!.is3idfp(),
              a.is3fechapub(), a.libre == 1, null
            )
        } else {
            Utils.sendInfostats(
              ctx, "3", a!!.is3idfp(),
              a.is3fechapub(), a.libre == 1, null
            )
        }
        GRCxense.sendCXenseHit(
          Utils.getDataManager(ctx).getConfig("CX_USER"), "api&user&CXENSE_API_KEY_PLACEHOLDER",
          Utils.getSiteGroupId(ctx), a.getUrlCanonica(), Utils.getReffpUser(ctx),
          Utils.getDataManager(ctx).getConfig("idgrupo")
        )
    }

    /**
     * Reads "margen_pager" as whole dp, with 0 as the default, and converts it to pixels; for
     * example, 8 dp at density 2.75 rounds to 22 px. Zero or negative values and any exception
     * give 0.
     */
    private fun getMargen(c: Context): Int {
        var esp = 0
        try {
            var nesp = Utils.getDataManager(c).getConfig("margen_pager")
            //Si no existe la propiedad el default es 0.
            nesp = Utils.coarseInt(nesp, 0).toString()
            val metrics = c.applicationContext.resources.displayMetrics
            //Primero se verifica que nesp sea mayor a 0
            if (nesp.toInt() > 0) {
                esp = Math.round(
                  TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    nesp.toFloat(),
                    metrics
                  )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return esp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment, registered in onResume, unregistered in onPause and cleared
        // in onDestroy.
        opcListener = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val activity = activity
                if (activity is DetailActivity) {
                    activity.onPageChanged(lstArticulos!![position], position)
                }
                // Tracks the selected page so onStop can store it.
                index = position
                setHitIS3Article(lstArticulos!![position])
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Shows the activity's FAB as soon as the user starts dragging.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    val activity = activity
                    if (activity is DetailActivity) {
                        activity.showFAB(true)
                    }
                }
            }
        }
        val activity = activity
        if (activity is DetailActivity) {
            activity.setSwitchListener(switchListener)
        }
    }

    /**
     * Runs only while the shared flag is set and clears it, so only one view animates until the
     * flag is set again. It waits for the first layout so that width and height are known.
     */
    fun circleReveal(rootView: View) {
        if (showRevealCircle) {
            showRevealCircle = false
            rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                  v: View, left: Int, top: Int, right: Int, bottom: Int,
                  oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    // Revela la vista con un circulo que crece desde el centro
                    val cx = v.width / 2
                    val cy = v.height / 2
                    // The radius reaches the corners; for example, 1080×1920 gives cx 540 and cy
                    // 960, so hypot is about 1101.
                    val radius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
                    ViewAnimationUtils.createCircularReveal(v, cx, cy, 0f, radius).start()
                }
            })
        }
    }

    fun enableScrollViewPager(active: Boolean) {
        pager?.isUserInputEnabled = active
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view model must exist before restoreData, and restoreData must run before index and
        // the list are used.
        val view = inflater.inflate(R.layout.fragment_pager_detail, container, false)
        initViewModel()
        restoreData()
        circleReveal(view)
        pager = view.findViewById(R.id.detail_pager)
        val s = Utils.getDataManager(inflater.context).getSeccionById(idSeccion)
        // An unknown section gives an empty name.
        nombreSeccion = if (s != null) s.nombre else ""
        // The initial page is reported here because the page callback is registered only in
        // onResume; an empty list or an out-of-range index finishes the activity instead.
        if (!Utils.isNullorEmptyList(lstArticulos) && index < lstArticulos!!.size) {
            val a = activity
            if (a is DetailActivity) {
                a.onPageChanged(lstArticulos!![index], index)
            }
            setHitIS3Article(lstArticulos!![index])
        } else {
            val a = activity
            a?.finish()
        }
        pagerAdapter = PagerDetailAdapter(this, fromGalleryId)
        if (pager != null) {
            // Page spacing comes from getMargen.
            val margen = getMargen(inflater.context)
            pager!!.setPageTransformer(MarginPageTransformer(margen))
        }
        pager?.adapter = pagerAdapter
        // False jumps straight to the page without a smooth-scroll animation.
        pager?.setCurrentItem(index, false)
        updatePagerStatus()
        return view
    }

    fun updatePagerStatus() {
        // Tied to viewLifecycleOwner, so the observer goes away with the view; each call adds
        // another observer.
        viewModelOnPageChanged.onStatusChangedViewPager().observe(
          viewLifecycleOwner,
          { status: Boolean -> pager?.isUserInputEnabled = status })
    }

    override fun onResume() {
        super.onResume()

        val view = view
        if (view != null) {
            val viewPager = view.findViewById<ViewPager2>(R.id.detail_pager)
            // The callback is registered only while resumed, and index is re-read from the pager
            // in case the page changed while it was not registered.
            viewPager.registerOnPageChangeCallback(opcListener!!)
            index = viewPager.currentItem
        }
        (activity as? DetailActivity)?.setOnMenuVisibilityListener(menuListener)
    }

    override fun onPause() {
        val view = view
        if (view != null) {
            val viewPager = view.findViewById<ViewPager2>(R.id.detail_pager)
            viewPager.unregisterOnPageChangeCallback(opcListener!!)
        }
        super.onPause()
    }

    override fun onStop() {
        // Saves the page so restoreData returns to it when the view is recreated.
        viewModel!!.index = index
        super.onStop()
    }

    override fun onDestroyView() {
        val a = activity
        if (a is DetailActivity) {
            // The activity must stop calling menuListener once this view is gone.
            a.setOnMenuVisibilityListener(null)
        }
        view?.let {
            AdvertisementNexus.destroyNexus(it.findViewById<ViewGroup?>(R.id.detail_lyt_adContainer))
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dropped so it is not kept after destruction.
        opcListener = null
        super.onDestroy()
    }


    //region Static Members
    companion object {

        /**
         * Set from outside this class and cleared by circleReveal, so it affects every instance.
         */
        var showRevealCircle = false

        val TAG = PagerDetailFragment::class.java.simpleName
        /**
         * Shared by all instances and passed to each new page; within this class it is only ever
         * assigned 0.
         */
        private var scrollPosition = 0
        /**
         * Sets the fields directly rather than through an arguments bundle; onCreateView hands
         * them to the view model on first creation.
         */
        fun getInstance(lstArticulos: List<ArticuloBase>?, index: Int, idSeccion: String?, fromGalleryId: Int): PagerDetailFragment {
            val fragment = PagerDetailFragment()
            fragment.index = index
            fragment.idSeccion = idSeccion
            fragment.fromGalleryId = fromGalleryId
            fragment.lstArticulos = lstArticulos
            return fragment
        }

        val KEY_LST_ARTICULOS = "lstArticulos"
        val KEY_INDEX = "index"
        val KEY_ID_SECCION = "idSeccion"
        val KEY_ALREADY_LOADED = "alreadyLoaded"
        val KEY_FROM_GALLERY_ID = "PDFFgid"

    }

    /**
     * Inner class, so it reads the fragment's list, index and section name directly.
     */
    private inner class PagerDetailAdapter internal constructor(fm: Fragment, private val fromGalleryId: Int) :
      FragmentStateAdapter(fm) {

        /**
         * One over-scroll listener per page that has been created and not yet destroyed.
         */
        private val listeners = ArrayList<OnOverScrollChangedListener?>()
        private var overScroll = 0

        /**
         * Stores the value so that pages created later start with it, and pushes it to existing
         * pages.
         */
        fun setOverScroll(overScroll: Int) {
            this.overScroll = overScroll
            for (listener in listeners) {
                listener!!.onOverScrollChanged(overScroll)
            }
        }

        override fun getItemCount(): Int {
            // No list means no pages.
            return lstArticulos?.size ?: 0
        }

        override fun createFragment(position: Int): Fragment {
            //Al cambiar de articulo el scroll regresa al 0.
            if (position == index) scrollPosition = 0
            val frg = DetailFragment.getInstance(
              lstArticulos!![position],
              scrollPosition, 0, idSeccion, nombreSeccion, fromGalleryId
            )
            // A new page starts with the current over-scroll, so it matches the ad's present
            // state.
            frg.setOverScroll(overScroll)
            // Each page's listener is removed when that page is destroyed.
            val scrollListener = frg.scrollListener
            // Registered so later setOverScroll calls reach this page.
            listeners.add(scrollListener)
            frg.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(scrollListener)
            })
            return frg
        }
    }
}
