/*
 * Shows one article in a scrollable detail screen. onCreateView reads the article and its section
 * data from the arguments, inflates the layout that the article type picks and creates the paywall
 * overlay. It then calls buildUI, either at once or, for a partial article, after a JSON download
 * supplies the full article. buildUI measures the screen (init, setupPrime,
 * calcularAnchoArticulo), fills the header views, and setupContent splits the body text around
 * embed WebViews and ads placed at character indices. Listeners on the NestedScrollView drive the
 * FAB, a parallax offset and one paywall check after the first real user scroll. The cover pager
 * callback is registered in onResume and removed in onPause.
 */
package com.tallevel.sociales.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.objects.Indexable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.activities.MediaActivity
import com.tallevel.sociales.adapters.PrimePagerAdapter
import com.tallevel.sociales.adapters.RielAdapter
import com.tallevel.sociales.adapters.SimpleThumbAdapter
import com.tallevel.sociales.interfaces.OnOverScrollChangedListener
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.ArticuloParcial
import com.tallevel.sociales.objects.ArticuloVideo
import com.tallevel.sociales.objects.ArticuloWeb
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.objects.VideoLight
import com.tallevel.sociales.parser.WSNoticiasParser
import com.tallevel.sociales.utils.HtmlStyler
import com.tallevel.sociales.utils.ImageGetter
import com.tallevel.sociales.utils.IncludesComparator
import com.tallevel.sociales.utils.NestedScrollableHost
import com.tallevel.sociales.utils.Prefs
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.utils.Utils.LOCALE_MX
import com.tallevel.sociales.utils.Utils.addUrlParams
import com.tallevel.sociales.utils.Utils.coarseInt
import com.tallevel.sociales.utils.Utils.dpToPx
import com.tallevel.sociales.utils.Utils.fromHtml
import com.tallevel.sociales.utils.Utils.getDataManager
import com.tallevel.sociales.utils.Utils.isNullOrEmpty
import com.tallevel.sociales.utils.Utils.processAdUrl
import com.tallevel.sociales.utils.Utils.showAdsByUserProfile
import com.tallevel.sociales.views.CustomCoordinatorLayout
import com.squareup.picasso.Picasso
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Fragment con el que se muestra la nota seleccionada.
 */
class DetailFragment: CierreFragment() {

    /**
     * The article being shown. It is set by getInstance, then replaced in onCreateView by the
     * value read back from the arguments. Many methods dereference it with !!, so it must be
     * non-null once the view is built.
     */
    var articulo: ArticuloBase? = null
        private set
    /**
     * Set by setupPrime. updatePrimePosition dereferences it with !! only while primeRielVisible
     * is true, and in that case setupPrime has always given it a SimpleThumbAdapter.
     */
    private var recyclerPrime: RecyclerView? = null
    /**
     * Holds the "n/total" counter of the cover pager, filled by setupPrime and
     * updatePrimePosition.
     */
    private var txtCountPrime: TextView? = null

    /**
     * Horizontal space taken around the article text, in pixels, computed by init. buildUI
     * subtracts it from maxWidth and buildAdvertisement subtracts it from the ad width.
     */
    private var mainMarginSize = 0
    /**
     * Fixed card width in pixels, or -1, which equals MATCH_PARENT when calcularAnchoArticulo
     * writes it into the card's layout params.
     */
    private var anchoArticulo = 0
    private var scrMinSide = 0
    /**
     * Ad paddings in pixels, converted by init from dp values in the config. NexusAdListener and
     * the legacy ad listener both add them around the ad.
     */
    private var adPaddingBottom = 0
    private var adPaddingTop = 0

    /**
     * Scroll offset to restore, read from the arguments and applied by PreDrawListener before the
     * first draw.
     */
    private var scrollPosition: Int = 0


    /**
     * Set by setupPrime to a PrimeImageListener built over the current cover items.
     */
    var ipListener: PrimePagerAdapter.ImagePagerListener? = null

    /**
     * Both flags are set by setupPrime. Chevrons and the counter show when there is more than one
     * cover item. The thumbnail strip shows from MIN_ITEMS_TO_SHOW_RIEL (3) items on.
     */
    private var primeChevronVisible = false
    private var primeRielVisible = false
    /**
     * Raw Y of the first touch seen by checkScrollOnTouch, where 0 means not recorded yet. It is
     * not cleared afterwards, so later touches are measured from that first point.
     */
    private var tempY = 0

    /**
     * Height in pixels of the detail_lyt_air spacer. setOverScroll and scrollListener change it,
     * and buildUI applies it.
     */
    private var overScroll = 0
    /**
     * Set to true by a touch on the article scroll. It is cleared once a paywall check has run, so
     * each touch sequence triggers at most one check.
     */
    private var userScroll: Boolean = false
    private var lastY: Int = 0

    private var isTablet = false
    private var isLandscape = false

    /**
     * Part of the screen height kept for the title, in pixels, chosen in onCreateView. setupPrime
     * subtracts it from the screen height to size the cover image.
     */
    private var titleProportion = 0
    /**
     * Width cap for title and text views. onCreateView sets it to 600dp in pixels and buildUI
     * narrows it by mainMarginSize.
     */
    private var maxWidth = 0
    private var scrWidth = 0
    private var scrHeight = 0

    /**
     * Navigation depth passed in the arguments, exposed read-only.
     */
    var currentDepthLevel = 0
        private set
    private var mainPadding = 0
    /**
     * How many related items fit across the short screen side, so buildRiel can size each one.
     */
    private var numRelatedVisible = 0.0
    private var idSeccion: String? = null
    private var nombreSeccion: String? = null
    private var fromGalleryId = 0
    private var cardMargin = 0

    /**
     * Only stores the value. The spacer is resized when buildUI runs next, or at once through
     * scrollListener.
     */
    fun setOverScroll(overScrollAmount: Int) {
        overScroll = overScrollAmount
    }

    /**
     * Refreshes the screen measures and the config-driven sizes that later layout code reads. It
     * must run before setupPrime and buildAdvertisement, which depend on scrMinSide, the ad
     * paddings and mainMarginSize. Example: ad_padding_top "8" at density 2.0 gives adPaddingTop =
     * 16 px.
     */
    private fun init(context: Context, contentParent: ViewGroup?) {
        val densidadPantalla = Screen.getDensidad(context)

        isTablet = Screen.isTablet(context)
        isLandscape = Screen.isLandscape(context)
        scrWidth = Screen.getWidth(context)
        scrHeight = Screen.getHeight(context)
        scrMinSide = min(scrWidth, scrHeight)
        numRelatedVisible = if (isTablet) ARTS_REL_TABLET else ARTS_REL_CEL

        val dm = getDataManager(context)

        adPaddingTop = (coarseInt(dm.getConfig("ad_padding_top"), 0) * densidadPantalla).toInt()
        adPaddingBottom = (coarseInt(dm.getConfig("ad_padding_bottom"), 0) * densidadPantalla).toInt()

        mainPadding = context.resources.getDimensionPixelSize(R.dimen.art_pdn_content)
        cardMargin = context.resources.getDimensionPixelSize(R.dimen.activity_margin)

        mainMarginSize = 0
        if (contentParent != null) {
            // The cast requires the container's parent to be a LinearLayout. Other layout params
            // make this throw ClassCastException.
            mainMarginSize = (contentParent.layoutParams as LinearLayout.LayoutParams).run {
                leftMargin + rightMargin + contentParent.paddingLeft + contentParent.paddingRight
            }
        }
        // Example: container margins and paddings 0, mainPadding 16 and cardMargin 8 give 0 + 32 +
        // 16 = 48 px.
        mainMarginSize += mainPadding * 2 + cardMargin * 2
    }

    /**
     * Resource id 0 clears the image and hides the view; any other id loads that vector drawable
     * and shows it.
     */
    private fun setVectorDrawable(imageView: ImageView?, id: Int) {
        imageView?.run {
            val vectorDrawable = if (id == 0) null else VectorDrawableCompat.create(this@DetailFragment.resources, id, null)
            setImageDrawable(vectorDrawable)
            visibility = if (id == 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * Null or empty text hides the view with empty text. Otherwise the text is shown, upper-cased
     * in the default locale when asked.
     */
    private fun setText(textView: TextView?, text: String?, upperCase: Boolean) {
        val visibility = !Utilities.isNullorEmpty(text)
        val txt = if (visibility) { if(upperCase) {text!!.uppercase(Locale.getDefault())} else {text} } else ""
        textView?.run {
            this.text = txt
            this.visibility = if (visibility) View.VISIBLE else View.GONE
        }
    }

    /**
     * A font size of 0 or less keeps the view's current size, and null text becomes empty.
     */
    private fun setText(txtView: TextView?, text: String?, fontSize: Float) {
        txtView?.run {
            this.text = text?:""
            if (fontSize > 0f) setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
        }
    }

    /**
     * Renders HTML into the view and makes its links tappable. Empty text leaves the view exactly
     * as it was. Highlighter spans become mark tags prefixed with a marker string, and every
     * closing span becomes a closing mark. width is passed to ImageGetter for sizing inline
     * images, where 0 is the default used by buildText.
     */
    private fun setTextAsHtml(textView: TextView?, text: String, width: Int = 0) {

        if( textView != null && !Utilities.isNullorEmpty(text) ) {
            var txtTemporal = text.replace("<span class=\"highlighter\">", "@gr@<mark class=\"highlighter\">").replace("</span>", "</mark>")
            var tagStyler: HtmlStyler? = null

            // One exact separator image tag is wrapped in a right-aligned div. Any difference in
            // attributes or spacing leaves the tag unchanged.
            txtTemporal = txtTemporal.replace("<img style=\"text-align:center;border: none;display: block;margin: 0 auto;\" src=\"https://www.editorial.example/opinion/Autor/441_separadorEditorial.jpg \"/>", "<div align=right ><img src=\"https://www.editorial.example/opinion/Autor/441_separadorEditorial.jpg \"/></div>")

            // An HtmlStyler is created only when highlight marks or that separator image are
            // present. Otherwise fromHtml gets a null styler.
            if(txtTemporal.contains("<mark class") || txtTemporal.contains("441_separadorEditorial.jpg")) {
                tagStyler = HtmlStyler(textView.context)
            }

            // requireActivity throws if the fragment is not attached at this point.
            textView.text = fromHtml(txtTemporal, ImageGetter(requireActivity(), width), tagStyler)
            textView.isClickable = true
            textView.movementMethod = LinkMovementMethod.getInstance()
       }

    }

    private fun setTextSizeDp(tv: TextView?, size: Float) {
        tv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
    }

    private fun updateFontSize(rootView: View?, textSize: Float) {
        rootView?.run {
            setTextSizeDp(findViewById(R.id.txt_detail_title), textSize * FACTOR_SIZE_TXT_TITLE)
            setTextSizeDp(findViewById(R.id.txt_detail_summary), textSize * FACTOR_SIZE_TXT_SUMMARY)
            setTextSizeDp(findViewById(R.id.txt_detail_date_time), textSize * FACTOR_SIZE_TXT_AUTHOR)
            setTextSizeDp(findViewById(R.id.txt_detail_author), textSize * FACTOR_SIZE_TXT_AUTHOR)
            setTextSizeDp(findViewById(R.id.txt_detail_extra_summary), textSize * FACTOR_SIZE_TXT_EXTRA_SUMMARY)
            setTextSizeDp(findViewById(R.id.copyright), textSize * FACTOR_SIZE_TXT_COPYRIGHT)
        }
    }

    /**
     * Does nothing before the view exists or after it is destroyed.
     */
    fun updateFontSize(textSize: Float) {
        updateFontSize(view, textSize)
    }

    /**
     * Syncs the chevrons, counter and thumbnail strip with the pager page. It acts only for a full
     * Articulo with cover items. Example with 5 items: position 0 hides the left chevron, shows
     * the right one and sets the counter to "1/5"; position 4 hides the right chevron. The chevron
     * slide animations play only for user-driven page changes.
     */
    private fun updatePrimePosition(position: Int, isUserAction: Boolean) {

        view?.let {
            if (articulo is Articulo) {
                (articulo as Articulo).run {
                    if (prime != null) {
                        val primeSize = prime!!.size

                        val visibilityLeft = if (primeChevronVisible && position != 0  ) {  View.VISIBLE  } else { View.GONE  }
                        val visibilityRight = if (primeChevronVisible && position != primeSize - 1) {  View.VISIBLE } else { View.GONE  }

                        val chevronLeft = it.findViewById<View>(R.id.prime_chevron_left)
                        val chevronRight = it.findViewById<View>(R.id.prime_chevron_right)

                        chevronLeft.visibility = visibilityLeft
                        chevronRight.visibility = visibilityRight

                        if (isUserAction && visibilityLeft == View.VISIBLE) {
                            chevronLeft.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.translate_left))
                        }

                        if (isUserAction && visibilityRight == View.VISIBLE) {
                            chevronRight.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.translate_right))
                        }

                        if (primeRielVisible) {
                            with(recyclerPrime!!.adapter as SimpleThumbAdapter) {
                                setItemSelected(position)
                            }
                            recyclerPrime!!.scrollToPosition(position)
                        }

                        if (primeChevronVisible) {
                            txtCountPrime!!.text = "${position + 1}/$primeSize"
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a fixed card width only when the screen is wide. The card is first 67% of the screen
     * width; if that reaches the screen height it becomes 70% of the height, and then the article
     * width is that value divided by 0.55. Example: 2160x1080 landscape gives 1447 ≥ 1080, so the
     * card is 756 and anchoArticulo is 1374. For 1080x2160 portrait, 723 < 2160, so anchoArticulo
     * stays -1 and the card matches its parent.
     */
    private fun calcularAnchoArticulo(rootView: View) {
        rootView.apply {
            var anchoCard = (scrWidth * 0.67).toInt()
            val altoCard = (scrHeight * 0.7).toInt()

            anchoCard = if (anchoCard < scrHeight) anchoCard else altoCard

            anchoArticulo = -1
            val maxAnchoArticulo = (600 * Screen.getDensidad(context)).toInt()

            if (anchoCard == altoCard) {
                anchoArticulo = (anchoCard / 0.55).toInt()
            } else if (anchoArticulo > maxAnchoArticulo && Screen.isLandscape(context)) {
                anchoArticulo = maxAnchoArticulo
            }

            findViewById<View>(R.id.card_detail).layoutParams.width = anchoArticulo
        }

    }

    /**
     * Sizes and fills the cover pager and its thumbnail strip. The image height starts from the
     * short screen side and is capped by the space left above the title. Example, 1080x2160 phone
     * in portrait: titleProportion 475 gives spaceTop 1685, so the image is 1080x1080. With no
     * cover items the container is collapsed instead.
     */
    private fun setupPrime(inflater: LayoutInflater, v: View, lstMediaElement: List<MediaElement>?) {

        val context = v.context

        txtCountPrime = v.findViewById(R.id.prime_txt_count)
        recyclerPrime = v.findViewById(R.id.prime_recycler)

        val primePager = v.findViewById<ViewPager2>(R.id.prime_pager)
        val primeContainer = v.findViewById<ViewGroup>(R.id.prime_main_container)
        val primeImageContainer = v.findViewById<ViewGroup>(R.id.prime_image_container)
        val primeRightContainer = v.findViewById<ViewGroup>(R.id.prime_thumb_container)

        val nestedScrollableHost = v.findViewById<NestedScrollableHost>(R.id.nestedscrollToScrollViewPagerChild)
        nestedScrollableHost.lockParentIfHaveZoom = false

        val spaceTop = Screen.getHeight(context) - titleProportion
        var imageHeight = Screen.getWidth(context).coerceAtMost(Screen.getHeight(context))

        if (imageHeight > spaceTop) {
            imageHeight = spaceTop
        }

        var imageWidth = if (isLandscape) Screen.getWidth(context) else imageHeight

        if (!Utilities.isNullorEmptyList(lstMediaElement)) {
            val primeItems = lstMediaElement!!

            // Example for scrMinSide 1080 at density 2: thumbnail size 432, its display width 285,
            // margin 8 px.
            val imageSize = (scrMinSide / 2.5).toInt()
            val desiredWidth = (imageSize* 0.66f).toInt()
            val margin = (4 * Screen.getDensidad(context)).toInt()

            // Only the first item decides whether the layout is treated as vertical.
            val imgVertical = primeItems[0].isImgVertical

            primeChevronVisible = primeItems.size > 1
            primeRielVisible = primeItems.size >= MIN_ITEMS_TO_SHOW_RIEL

            txtCountPrime?.text = "1/${primeItems.size}"

            // In landscape the strip sits beside the image, so the image loses the strip width
            // plus the margin. Example: 2160 - 432 - 8 = 1720.
            if (primeRielVisible && isLandscape) {
                imageWidth = imageWidth - imageSize -margin
            }

            // A vertical image takes the whole space above the title. In portrait it gives up the
            // strip's height when the strip is shown.
            if (imgVertical) {
                imageHeight = spaceTop - if (primeRielVisible && !isLandscape) desiredWidth else 0
            }

            val primeImageContainerParams: ViewGroup.LayoutParams = primeImageContainer.layoutParams
            primeImageContainerParams.width = if (isLandscape && !primeRielVisible) ViewGroup.LayoutParams.WRAP_CONTENT else imageWidth
            primeImageContainerParams.height = imageHeight

            ipListener =  PrimeImageListener(primeItems, this)
            primePager.adapter = PrimePagerAdapter(this, context, primeItems, imageWidth, imageHeight)
            primePager.visibility = View.VISIBLE

            // A thumbnail tap moves the pager to the page stored in the tapped view's tag. The
            // page callback, registered between onResume and onPause, then updates the chevrons
            // and the strip.
            recyclerPrime?.adapter = SimpleThumbAdapter(inflater, primeItems, imageSize, desiredWidth, { view ->
                this.view?.run { (findViewById<View>(R.id.prime_pager) as ViewPager2).currentItem = view.tag as Int }
            }, isLandscape)
            // The strip scrolls vertically beside the image in landscape and horizontally below it
            // in portrait.
            recyclerPrime?.layoutManager = LinearLayoutManager(context, if (isLandscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false)
            recyclerPrime?.setHorizontalFadingEdgeEnabled(true)
            recyclerPrime?.visibility = if (primeRielVisible) View.VISIBLE else View.GONE
            recyclerPrime?.layoutParams?.width = if (isLandscape) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            recyclerPrime?.layoutParams?.height = if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT

            // A new touch listener is added on every setupPrime call for this strip.
            recyclerPrime?.addOnItemTouchListener(PrimeTouchListener())

            val primeRightContainerParams = primeRightContainer.layoutParams

            if (isLandscape) {
                primeRightContainerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                primeRightContainerParams.height = imageHeight
            }

            txtCountPrime?.visibility = if (primeChevronVisible) View.VISIBLE else View.GONE

            //Utilizado para ajustar los tamaños de los linearLayouts cuando se utiliza un coordinatorLayout
           if (isLandscape && primeRielVisible) {

                dpToPx(context, 7.0)
                // Example for a 2160 px wide screen, thumbnail 432 and margin 8: fullScrollRange
                // 1720 and offsetStart 2160, which is the full screen width.
                val fullScrollRange: Int = Screen.getWidth(context) - imageSize - margin
                val offsetStart: Int = imageSize + fullScrollRange + margin

               val customCoordinatorLayout =
                   v.findViewById<CustomCoordinatorLayout>(R.id.detail_coordinator)
               customCoordinatorLayout.setup(
                   fullScrollRange,
                   offsetStart
               )
           }

        } else {
            // With no cover items the container keeps a gap as tall as the action bar but shows
            // nothing.
            primeContainer?.run {
                visibility = View.INVISIBLE
                layoutParams.height = context.applicationContext.resources.getDimension(R.dimen.actionbar_size).toInt()
            }
        }
    }

    /**
     * The tapped view's tag must hold an ArticuloBase. tipo 3 opens the gallery, 2 the video
     * player and 7 the web viewer, and other values do nothing. Each cast requires the tipo to
     * match that subclass, or it throws ClassCastException. The web viewer gets the title of this
     * fragment's article, not the tapped one's.
     */
    private val ocListener = View.OnClickListener { v: View ->
        val articuloBase = v.tag as ArticuloBase
        when (articuloBase.tipo) {
            3 -> {
                GalleryActivity.open(v.context, articuloBase as ArticuloGaleria, 0, false, false)
            }
            2 -> {
                MediaActivity.openVideo(context, (articuloBase as ArticuloVideo).video)
            }
            7 -> {
                val url = addUrlParams(v.context, (articuloBase as ArticuloWeb).clickUrl)
                WebviewActivity.openWeb(url, v.context, articulo!!.titulo, true)
            }
            else -> {
                return@OnClickListener
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so page changes update the cover controls
     * only while the fragment is resumed.
     */
    private val opcListener = object : ViewPager2.OnPageChangeCallback() {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            if (view != null && articulo is Articulo) {
                updatePrimePosition(position, true)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Cached so that scrollListener returns the same instance on every read.
     */
    private var scrollChangeListener: OnOverScrollChangedListener? = null

    /**
     * Created on first read. Each call stores the new spacer height and, if the view exists,
     * resizes detail_lyt_air at once. The local overScroll inside the listener is the spacer view,
     * not the field.
     */
    val scrollListener: OnOverScrollChangedListener get() {
        if (scrollChangeListener == null) scrollChangeListener = object : OnOverScrollChangedListener { override fun onOverScrollChanged(x: Int) {
            overScroll = x
            view?.run {
                val overScroll = findViewById<View>(R.id.detail_lyt_air)
                overScroll!!.layoutParams.height = x
                overScroll.requestLayout()
            }
        } }
        return scrollChangeListener!!
    }

    /**
     * Builds the container for one in-article ad. The width is 600dp minus mainMarginSize, capped
     * at the screen width. Example: density 2 and a 48 px margin give 1152, capped to 1080 on a
     * 1080 px screen. anchoMaxPx holds that width divided by density, 540, which goes into the ad
     * URL.
     */
    private fun buildAdvertisement(c: Context, adConfig: AdConfig): RelativeLayout {
        var anchoMax = (600 * Screen.getDensidad(c)).toInt() - mainMarginSize
        val scrWidth = Screen.getWidth(c)

        if (scrWidth <= anchoMax) anchoMax = scrWidth

        val anchoMaxPx = (anchoMax / Screen.getDensidad(c)).toInt()
        val finalUrl = processAdUrl(c, adConfig.url, anchoMaxPx, 0, nombreSeccion, articulo!!.categoria)
        val newAdConfig = getDataManager(c).getAdConfig(adConfig.arrNexusIndex, finalUrl, adConfig.adType, 0)

        newAdConfig.posicion = "adinclude"

        // A config value of "1", in any case, selects the second branch below instead of the
        // placement-based one.
        val useAdmobSDK = "1".equals(getDataManager(c).getConfig("ad_use_legacy"), ignoreCase = true)

        val rl = RelativeLayout(c)
        val rlParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        rlParams.gravity = Gravity.CENTER_HORIZONTAL

        rl.layoutParams = rlParams

        if (!useAdmobSDK) {
            // Without placements the container is returned empty and wrap-content sized.
            if (newAdConfig.hasPlacements()) {
                val dataManager = getDataManager(c)
                newAdConfig.openExBrowser = "1" == dataManager.getConfig("ad_open_browser")
                val adn = AdvertisementNexus.getInstance(c, newAdConfig)
                adn.tag = "adnexus"
                adn.setAdvertisementListener(NexusAdListener(adn, this))
                adn.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                val pl = newAdConfig.getPlacement(c)
                // Scales the container width to the placement's aspect ratio, including the
                // paddings. Example: a 300x250 placement at density 2 with 16 px paddings gives
                // (500 + 32) × 1.2 = 638, so a 1080 width drops to 638.
                val proporcional = ((((pl!!.height * Screen.getDensidad(c)).toInt()) + adPaddingTop + adPaddingBottom) * (pl.width.toDouble() / pl.height)).toInt()
                if (anchoMax > proporcional) anchoMax = proporcional
                rl.layoutParams.width = anchoMax
                rl.layoutParams.height = adn.getAdHeight(anchoMax) + adPaddingTop + adPaddingBottom
                rl.addView(adn)
            }
        } else {
            // The ignore_domains config entry must exist, or !! throws here.
            val ignoredDomains = getDataManager(c).getConfig("ignore_domains")!!
            val al: ADListener = object : ADListener {
                // Resizes the ad once its HTML size is known, multiplying the HTML dimensions by
                // density. A positive height makes the view wrap its content and pads the parent.
                // A zero height removes the padding so an empty ad takes no space.
                override fun refreshView(adv: BaseAdvertisement) {
                    val adView = adv.getView()
                    val context = adView.context
                    val densidad = Screen.getDensidad(context).toDouble()
                    val height = (adv.getHtmlHeight() * densidad).toInt()
                    if (height > 0 )
                        adv.getView().layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

                    adv.setDimens((adv.getHtmlWidth() * densidad).toInt(),  height)
                    adView.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    adView.parent.requestLayout()

                    val rl = adv.getViewParent() as ViewGroup?
                    if (rl != null) {
                        if (height > 0 ) {
                            rl.setPadding(0, adPaddingTop, 0, adPaddingBottom)
                        } else {
                            rl.setPadding(0,0,0,0)
                        }
                    }
                }

                override fun onADSuccess(adv: BaseAdvertisement) {
                }

            }
            val adv = Advertisement.getInstance(c, finalUrl, adConfig, al, ignoredDomains, false)
            rl.addView(adv)
            // Starts at height 0 so nothing shows until refreshView reports a size.
            adv.getView().layoutParams.height = 0
            (adv.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP)
            (adv.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        return rl
    }

    /**
     * Rebuilds the article body as text pieces with embeds and ads placed between them at their
     * character indices. Example: text length 100, an include at 30 and an ad at 120. The ad is
     * clamped to 100, so the container gets text[0,30), the include, text[30,100), the ad, then an
     * empty text view for text[100,100).
     */
    private fun setupContent(inflater: LayoutInflater, mainView: View, a: Articulo) {

        val container = mainView.findViewById<LinearLayout>(R.id.detail_lyt_articleContainer)
        val context = mainView.context

        if (container != null) {
            container.removeAllViews()

            val indexables = mutableListOf<Indexable>()
            // Views are keyed by each item's toString(), so every include and ad needs a distinct
            // string to keep its own view.
            val viewsMap = mutableMapOf<String, View>()

            val includes = a.lstIncludeRS

            if (!Utils.isNullorEmptyList(includes)) {
                for (i  in includes!!.indices) {
                    val widget = includes[i]
                    // position records the item's order within its own list.
                    widget.position = i
                    indexables.add(widget)
                    viewsMap[widget.toString()] = buildWebView(context, widget.html!!, widget.dominio)
                }
            }


            if (showAdsByUserProfile(context, 2 ) ) {

                val lstAdConfig = a.lstAnuncios

                if (!Utils.isNullorEmptyList(lstAdConfig)) {
                    for (i in lstAdConfig!!.indices) {

                        val ad = lstAdConfig[i]!!
                        ad.position = i
                        indexables.add(ad)
                        viewsMap[ad.toString()] = buildAdvertisement(context, ad)
                    }
                }
            }

            // A missing body text counts as empty, so the slicing below still works.
            val texto = if (a.texto == null) ""  else a.texto

            var index = 0

            if (indexables.size > 0 ) {

                val indexablesArray = indexables.toTypedArray()

                for ( i in  indexablesArray.indices) {
                    val indexable =  indexablesArray[i]

                    // An index past the end is moved to the end of the text, so the item is placed
                    // after the last character and substring cannot overrun.
                    if (indexable.index >= texto!!.length) {
                        indexable.index = texto.length + 0
                    }
                }

                // The slicing below needs the array in ascending index order, because substring
                // throws when an end index comes before its start.
                Arrays.sort(indexablesArray, IncludesComparator())

                val cad =  texto!!.substring(0, indexablesArray[0].index)

                container.addView(
                    buildText(context, cad)
                )

                container.addView(viewsMap[indexablesArray[0].toString()])

                index = indexablesArray[0].index

                var i  = 1
                while ( i < indexablesArray.size ) {

                    val newIndex = if (texto.length > indexablesArray[i].index) { indexablesArray[i].index } else {     texto.length  }
                    val cadNew = texto.substring(index, newIndex)

                    container.addView(
                        buildText(context, cadNew)
                    )

                    container.addView(viewsMap[indexablesArray[i].toString()])
                    index = indexablesArray[i].index

                    ++i
                }
            }

            // Adds the remaining tail. With no includes or ads this is the whole text in one view.
            container.addView(buildText(context, texto!!.substring(index)))
        }
    }

    /**
     * Builds the horizontal strip of related articles. Each item is the short side divided by
     * numRelatedVisible, for example 1080 / 1.5 = 720 px wide and 576 px tall. A single related
     * item narrows the strip to one item. The extras list must not be empty, since extras[0] is
     * read.
     */
    private fun buildRiel(inflater: LayoutInflater, container: ViewGroup?, extras: List<ArticuloBase>): View {

        val itemContainerSize = (scrMinSide / numRelatedVisible).toInt()
        val needLayoutExtra = extras.size == 1
        val needCenter = needLayoutExtra && (isLandscape || isTablet)
        val riel = inflater.inflate(R.layout.layout_article_extras, container, false) as RelativeLayout
        val recyclerExtras = riel.findViewById<RecyclerView>(R.id.recycler_extras)
        val adapter = RielAdapter(inflater, extras.toMutableList(), itemContainerSize, false, idSeccion)
        val txtExtraSummary = riel.findViewById<TextView>(R.id.txt_detail_extra_summary)

        recyclerExtras.run {
            layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.HORIZONTAL, false)
            layoutParams.width = if (needLayoutExtra) itemContainerSize else ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = (itemContainerSize * 0.8).toInt()
            this.adapter = adapter

        }
        val resumenExtras = extras[0].resumen

        if (isNullOrEmpty(resumenExtras)) {
            txtExtraSummary!!.visibility = View.GONE
        } else {
            // The summary text is shown only when a single item is centered (landscape or tablet).
            // Otherwise the view gets width 0 and empty text.
            txtExtraSummary!!.layoutParams.width = if (needCenter) itemContainerSize else 0
            txtExtraSummary.text = if (needCenter) resumenExtras else ""
        }
        return riel
    }

    /**
     * Creates a WebView for one embed, with JavaScript, DOM storage and cookies enabled. The width
     * is 90% of the short screen side, capped at 600dp. Example: 1080 px short side at density 2
     * gives 972, under the 1200 cap. The top margin of 20 is in raw pixels.
     */
    private fun buildWebView(ctx: Context, script: String, dominio: String?): WebView {
        CookieManager.getInstance().setAcceptCookie(true)
        val wv = WebView(ctx)
        wv.webChromeClient = WebChromeClient()
        val ws = wv.settings

        wv.settings.domStorageEnabled = true

        ws.javaScriptEnabled = true
        ws.javaScriptCanOpenWindowsAutomatically = true

        var anchoMax = (Math.min(Screen.getWidth(ctx), Screen.getHeight(ctx)) * 0.9).toInt()
        val maxAnchoArticulo = (600 * Screen.getDensidad(ctx)).toInt()

        if (anchoMax > maxAnchoArticulo) anchoMax = maxAnchoArticulo

        val wvLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        wvLayoutParams.run {
            gravity = Gravity.CENTER_HORIZONTAL
            width = anchoMax
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            setMargins( 0, 20, 0, 0)
        }

        wv.layoutParams = wvLayoutParams
        wv.setBackgroundColor(ContextCompat.getColor(ctx, R.color.detail_grey))
        wv.webViewClient = WebClient(script)

        // Without a domain the HTML is loaded as base64 data. With a domain, that domain becomes
        // the base URL for relative links and requests in the embed.
        if (isNullOrEmpty(dominio)) {
            wv.loadData(Base64.encodeToString(script.toByteArray(Charsets.UTF_8), Base64.NO_PADDING),"text/html", "base64")
        } else {
            wv.loadDataWithBaseURL(dominio, script, "text/html", "UTF-8", null)
        }
        return wv
    }

    // region UI building tools
    private fun buildText(context: Context, text: String?): TextView {

        // Creates one body text view. The text is capped at maxWidth, rendered through
        // setTextAsHtml and sized from the saved font preference; null text leaves the view empty.
        val tv = TextView(context)
        val tvParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        tvParams.gravity = Gravity.CENTER

        tv.layoutParams = tvParams
        tv.setTextColor(ContextCompat.getColor(context, R.color.detail_txt_primary))
        tv.maxWidth = maxWidth
        if (text != null) setTextAsHtml(tv,text)
        tv.isClickable = true
        tv.movementMethod = LinkMovementMethod.getInstance()
        setTextSizeDp(tv, Prefs.getFontSize(context))
        return tv
    }

    /**
     * Scrolling waits until just before drawing, when the content has been measured, so the saved
     * offset is not clamped by an unmeasured scroll range.
     */
    private fun restoreScrollPosition(nsv: NestedScrollView) {
        val vto = nsv.viewTreeObserver
        vto.addOnPreDrawListener(PreDrawListener(nsv, this))
    }

    /**
     * Strips characters up to the space character from both ends, the same way String.trim does,
     * and then removes every pair of consecutive newlines. Example: " a\n\nb " becomes "ab". Null
     * or empty input returns "".
     */
    private fun trim(text: String?): String {
        if (text == null) return ""

        val sb = StringBuilder(text)
        var len = sb.length - 1
        var st = 0
        var right = false

        while (st <= len) {
            val ch = if (!right) sb[st] else sb[len]

            if (ch <= ' ') {
                if (!right) st++ else len--
            } else if (!right) {
                right = true
            } else {
                break
            }
        }
        var response = sb.subSequence(st, len + 1).toString()
        response = response.replace("\\n\\n".toRegex(), "")

        return response
    }

    /**
     * Flattens the card by removing its elevation and giving it the plain detail background
     * colour.
     */
    private fun hideCardView(view: View) {
        ViewCompat.setElevation(view.findViewById(R.id.card_detail), 0f)
        view.findViewById<View>(R.id.card_detail).setBackgroundColor(ContextCompat.getColor(view.context, R.color.detail_bkg))
    }

    // endregion
    @SuppressLint("ClickableViewAccessibility")
    fun buildUI(rootView: View, a: ArticuloBase?) {

        // Fills every part of the article layout for article a. It runs once from onCreateView, or
        // after the deferred download for a partial article.
        val context = rootView.context
        val inflater = LayoutInflater.from(context)

        val lstMediaElement: List<MediaElement>?

        init(context, rootView.findViewById(R.id.detail_lyt_articleContainer))

        // maxWidth is reset only in onCreateView, so each buildUI call narrows it again. Example:
        // 1200 - 48 = 1152.
        maxWidth -= mainMarginSize

        // region setup Prime If present (Coverflow)
        val primeContainer = rootView.findViewById<View>(R.id.prime_pager)
        // Only layouts that contain a cover pager get one. Articles other than Articulo pass null
        // and the cover area collapses.
        if (primeContainer != null) {
            lstMediaElement = if (a is Articulo) { a.prime } else { null }
            setupPrime(inflater, rootView, lstMediaElement )
        }

        // endregion

        // region decide card width
        calcularAnchoArticulo(rootView)
        // endregion

        // region setup title
        val detailTitleLayout = rootView.findViewById<View>(R.id.Detail_lyt_title)

        // When the screen is wider than maxWidth and the card has no fixed width or is wider than
        // maxWidth, the title is capped and centered. Otherwise it stays at the start with its own
        // width.
        if ( detailTitleLayout != null) {
            val params = detailTitleLayout.layoutParams as LinearLayout.LayoutParams
            if (Screen.getWidth(context) > maxWidth) {
                if (anchoArticulo < 0 || maxWidth < anchoArticulo) {
                    params.width = maxWidth
                    params.gravity = Gravity.CENTER_HORIZONTAL
                } else {
                    params.gravity = Gravity.START
                }
            } else {
                params.gravity = Gravity.START
            }
        }

        val rootTitle = rootView.findViewById<TextView>(R.id.txt_detail_title)
        val rootAuthor = rootView.findViewById<TextView>(R.id.txt_detail_author)
        // a, its titulo, its resumen and the chosen date must all be non-null here, since each is
        // read with !!.
        setTextAsHtml(rootTitle, a?.titulo!!)
        setText(rootView.findViewById(R.id.txt_detail_summary), a?.resumen!!, false)
        if (a?.autor != null) {
            setTextAsHtml(rootAuthor, a.autor!!)
        }
        // The date line uses fechaHora, or fechaPub when that is empty, upper-cased. For an
        // Articulo it is rewritten below with the city in front and without upper-casing.
        setText(rootView.findViewById(R.id.txt_detail_date_time), (if (isNullOrEmpty(a?.fechaHora)) a?.fechaPub else a?.fechaHora)!!, true)
        setVectorDrawable(rootView.findViewById(R.id.img_detail_play), a!!.getMediaIcon())

        // endregion

        // region copyright
        val year = Calendar.getInstance(LOCALE_MX)[Calendar.YEAR].toString()
        val copyright = context.resources.getString(R.string.copyright) + " " + year + " " + context.resources.getString(R.string.company)

        rootView.findViewById<TextView>(R.id.copyright)?.run {
            text = copyright
        }
        // endregion

        updateFontSize(rootView, Prefs.getFontSize(context))

        // A cardview_visible value of 0 flattens the card into the page background.
        if (coarseInt(getDataManager(context).getConfig("cardview_visible"), 0) == 0) {
            hideCardView(rootView)
        }

        // region setup content
        if (a is Articulo) {
            val al = a

            setupContent(inflater, rootView, al)
            val ciudad = if (isNullOrEmpty(al.ciudad)) "" else al.ciudad
            setText(rootView.findViewById(R.id.txt_detail_date_time), "$ciudad ${if (isNullOrEmpty(al.fechaHora)) al.fechaPub else al.fechaHora}", false)

        }
        // endregion
        // region loadImage (cuadrada)
        val imgSingle = rootView.findViewById<ImageView>(R.id.img_detail_single)

        if (imgSingle != null && !Utilities.isNullorEmpty(a.imagenUrl)) {
            // The square image is 70% of the screen width minus 20dp. Example: 1080 px at density
            // 2 gives (1080 - 40) × 0.7 = 728.
            val alto = ((Screen.getWidth(context) - dpToPx(context, 20.0)) * 0.7).toInt()

            imgSingle.layoutParams.height = alto

            Picasso.get().load(a.imagenUrl).fit().centerCrop().into(imgSingle)

            imgSingle.tag = a
            imgSingle.setOnClickListener(ocListener)
        }
        // endregion
        //region click info
        val clickInfo = rootView.findViewById<TextView>(R.id.txt_detail_click_info)
        // The hint text follows the article type: gallery for 3, video for 2, empty otherwise. A
        // tap goes through ocListener in every case.
        if (clickInfo != null) {
            when (a.tipo) {
                3 -> {
                    clickInfo.setText(R.string.toca_galeria)
                }
                2 -> {
                    clickInfo.setText(R.string.toca_video)
                }
                else -> {
                    clickInfo.text = ""
                }
            }
            clickInfo.tag = a
            clickInfo.setOnClickListener(ocListener)
        }
        // endregion
       //region FAB al scrollear
        val nsv = rootView.findViewById<NestedScrollView>(R.id.nestedscroll)
        // Shows the FAB when scrolling up. When the navigation status is not 1, this listener is
        // replaced below by one that also runs the paywall check.
        nsv.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            (activity as? DetailActivity)?.showFAB(scrollY < oldScrollY)
        })
        //endregion

        // region Restore scroll position
       if (CierreApp.getStatusNav(requireContext()) != 1) {

            // region cierre al scrollear
            nsv.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                if (userScroll && abs(scrollY - oldScrollY) > 1) {
                    Log.i(TAG,"checkCierre() : nsv.setOnScrollChangeListener() oldScrollY: $oldScrollY ,scrollY: $scrollY")
                    // Runs the paywall check once, on the first scroll of more than one pixel
                    // after a touch, then clears the flag so later scrolls only drive the FAB.
                    if (userScroll) {
                        val statusNav = CierreApp.getStatusNav(this.context)
                        checkCierre(statusNav)

                        userScroll = false
                        Log.e(TAG,"checkCierre() : nsv.setOnScrollChangeListen userScroll: $userScroll")
                    }
                }
                (activity as? DetailActivity)?.showFAB(scrollY < oldScrollY)
            })
            //endregion

            restoreScrollPosition(nsv)

            // Returning false leaves the touch to the scroll view, so scrolling still works while
            // the drag distance is checked.
            nsv.setOnTouchListener { v, event ->
                userScroll = true
                checkScrollOnTouch(v, event )
                false
            }
        // endregion
        }
        // efecto paralaxis
        nsv.viewTreeObserver.addOnScrollChangedListener {
            // Moves the top overlay at half the scroll speed. Example: scrollY 400 gives
            // translationY 200.
            val overlay = rootView.findViewById<LinearLayout>(R.id.top_view)
            overlay?.run {
                translationY = nsv.scrollY / 2f
            }
        }

        // Applies the spacer height stored by setOverScroll or scrollListener.
        rootView.findViewById<View>(R.id.detail_lyt_air).layoutParams.height = overScroll

        // region disable scroll on cierre
        setDisableSwipeIfCierreListener { isCierreOpened ->
            nsv.setOnTouchListener(null)
            // When the paywall reports its state, the touch check is removed and the scroll
            // listener drives only the FAB. userScroll is true only while the paywall is closed.
            nsv.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY -> (activity as? DetailActivity)?.showFAB(scrollY < oldScrollY) })
            userScroll = !isCierreOpened
        }

        // endregion
    }

    /**
     * Reads the arguments, inflates the article-specific layout, sets up the paywall overlay and
     * builds the content, possibly after a download.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val context = inflater.context

        var view: View

        // Starting text width cap of 600dp in pixels; buildUI narrows it by the margins.
        maxWidth = (600 * Screen.getDensidad(context)).toInt()
        setHasOptionsMenu(true)

        isTablet = Screen.isTablet(context)
        isLandscape = Screen.isLandscape(context)
        // Example: a phone in portrait with a 2160 px height keeps 2160 × 0.22 = 475 px for the
        // title.
        titleProportion = when {
            isTablet && isLandscape -> (Screen.getHeight(context) * TITLE_PROP_TAB_LAND).toInt()
            isTablet -> (Screen.getHeight(context) * TITLE_PROP_TAB_PORT).toInt()
            isLandscape -> (Screen.getHeight(context) * TITLE_PROP_LAND).toInt()
            else -> (Screen.getHeight(context) * TITLE_PRO_PORT).toInt()
        }

        val bundle = arguments
        if (bundle != null) {
            try {
                // A value that is not an ArticuloBase throws here. The catch finishes the activity
                // and puts in an empty Articulo so the layout below can still inflate.
                articulo = bundle.getSerializable(KEY_NOTA) as ArticuloBase?
                nombreSeccion = bundle.getString(KEY_NOMBRE)
                currentDepthLevel = bundle.getInt(KEY_DEPTH_LEVEL)
                scrollPosition = bundle.getInt(KEY_SCROLL_POSITION, scrollPosition)
                idSeccion = bundle.getString(KEY_ID_SECCION, idSeccion)
                fromGalleryId = bundle.getInt(KEY_FROM_GALLERY_ID)
            } catch (ex: RuntimeException) {
                Log.e(TAG, "onCreateView() RuntimeException " + ex.message)
                requireActivity().finish()
                articulo = Articulo()
            }
        }

        // The article type supplies its own layout id.
        view = inflater.inflate(articulo!!.getLayoutId(), container, false)

        createWebviewCierre(view, true)
        // The paywall overlay exists now, so credentialsUpdated broadcasts are handled here
        // instead of being forwarded again.
        loaded = true


        // A partial article with its full content already present is built at once. Otherwise the
        // full article is fetched. A URL starting with "https:" is used as is, and any other URL
        // is appended to the url_ws_articulos config value.
        if (articulo is ArticuloParcial) {
            val parcial = articulo as ArticuloParcial

            if (parcial.articulo == null) {
                if (!Utilities.isNullorEmpty(parcial.urlArticulo)) {


                    var url: String
                    if (parcial.urlArticulo!!.startsWith("https:")) {
                        url = parcial.urlArticulo!!
                    } else {
                        url = getDataManager(this.context).getConfig("url_ws_articulos") + parcial.urlArticulo
                    }

                    Log.i(TAG, "onCreateView() [Cxense] opening: $url")
                    JsonDownloader().parser(WSNoticiasParser()).async(url, { success, data: Map<String, Any?>? ->
                        val aAux = data!!["articulo"] as ArticuloBase?
                        val v = this.view
                        // The result is used only when the download succeeded, an article came
                        // back and the fragment still has a view. The full layout is inflated into
                        // the deferred frame before buildUI fills it, then the progress bar is
                        // hidden. A null data map makes the !! above throw.
                        if (success && aAux != null && v != null) {
                            parcial.articulo = aAux
                            val container = v.findViewById<FrameLayout>(R.id.frame_deferred_container)
                            container.addView(LayoutInflater.from(v.context).inflate(parcial.getLayoutId(), container, false))
                            buildUI(v, aAux)
                            v.findViewById<View>(R.id.detail_deferred_pbr).visibility = View.GONE
                            articuloId = parcial.articulo!!.id
                        }
                    })
                }
            } else {
                buildUI(view, parcial.articulo)
            }
        } else {
            buildUI(view, articulo)
        }

        return view
    }

    /**
     * Runs the paywall check once the finger has moved more than 50 px from the first recorded
     * touch. Example: first touch at Y 800 and a move to 740 gives 60 > 50, so the check runs, the
     * touch listener is removed and userScroll is cleared.
     */
    private fun checkScrollOnTouch(view: View, event: MotionEvent ){

        if (tempY == 0) tempY = event.rawY.toInt()
        lastY = event.rawY.toInt()

        Log.i(TAG, "nsv.setOnTouchListener() tempY: $tempY , lastY: $lastY")

        if (abs(lastY - tempY) > 50) {

            Log.w(
                TAG,  "checkCierreByScrollListener showCierreIfScroll() (${lastY} - ${tempY}) > 25 ? => checkCierre()"
            )

            if (userScroll) {
                checkCierre(CierreApp.getStatusNav(context))
                view.setOnTouchListener(null)
                userScroll = false
                Log.e(TAG, "nsv.setOnTouchListener userScroll: $userScroll")
            }

        }
    }

    /**
     * Only the first view tagged "adnexus" is found, and its parent container is handed to
     * destroyNexus before the view goes away.
     */
    override fun onDestroyView() {
        val v = view
        if (v != null) {
            val adnView = v.findViewWithTag<View>("adnexus")
            if (adnView != null) {
                Log.i(TAG, "Encontro adnexus, realiza destroyNexus() ")
                AdvertisementNexus.destroyNexus(adnView.parent as ViewGroup)
            }
        }
        super.onDestroyView()
    }

    /**
     * Re-registers the page callback and syncs the chevrons and strip with the current page
     * without animating them.
     */
    override fun onResume() {
        super.onResume()

        val v = view

        if (v != null) {
            val primePager = v.findViewById<ViewPager2>(R.id.prime_pager)
            if (primePager != null) {
                primePager.registerOnPageChangeCallback(opcListener)
                updatePrimePosition(primePager.currentItem, false)
            }
        }
    }

    /**
     * Removes the page callback so a paused fragment does not react to page changes.
     */
    override fun onPause() {
        super.onPause()

        val v = view

        if (v != null) {
            val primePager = v.findViewById<ViewPager2>(R.id.prime_pager)
            if (primePager != null) {
                primePager.unregisterOnPageChangeCallback(opcListener)
            }
        }
    }

    /** The meter's answer comes off the main thread; an article it counts is checked again and opens. */
    private val trialListener = object : TrialMgr.TrialListener {
        override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) {
            // Any response other than 1 leaves the paywall state unchanged.
            if (trialResponse == 1) activity?.runOnUiThread { validateCierre() }
        }
    }

    /**
     * Content counts as free when a registered user reads an article marked free for registered
     * users, when the article is free, or when the navigation status is "1". tipo 8 is reported as
     * type 1 and every other tipo as itself; for example tipo 3 is reported as "3".
     */
    override fun getCloseBehavior(): CloseBehavior {
        val closeBehavior = CloseBehavior.build(1)
        val contenidoLibre = (CloseBehavior.isRegistered(context) && articulo!!.isLibreReg()) ||
                articulo!!.isLibre() || CierreApp.statusNavegacion == "1"
        val contentTypeNumber = if (articulo!!.tipo == 8) { 1 } else { articulo!!.tipo }
        closeBehavior.contentExperience(contenidoLibre, contentTypeNumber.toString(), articulo!!.id.toString(), trialListener)
            .notifyActivity("DetailActivity", articulo!!.id.toString())
        return closeBehavior
    }

    /**
     * Example: article id 42 gives "Article:42". There is no id before the article is set.
     */
    override fun trialContentId(): String? {
        return if (articulo != null) "Article:" + articulo!!.id else null
    }

    /**
     * Taps on the cover carousel: an image opens the carousel photos in the gallery at that photo,
     * a video (its image or its play icon) opens the player.
     */
    private class PrimeImageListener(private val primeItems: List<MediaElement>, private val fragment: DetailFragment) :
        PrimePagerAdapter.ImagePagerListener {

        override fun onIconClick(position: Int) {
            // Out-of-range positions give null, and only video items react to a tap on the icon.
            val element = primeItems.getOrNull(position)
            if (element is VideoLight) MediaActivity.openVideo(fragment.context, element)
        }

        override fun onImageClick(position: Int) {
            val ctx = fragment.context ?: return
            val element = primeItems.getOrNull(position) ?: return
            if (element is VideoLight) {
                MediaActivity.openVideo(ctx, element)
                return
            }
            // The gallery holds only the photos, so the index skips the videos before this item.
            val fotos = primeItems.filterIsInstance<Foto>()
            val galeria = ArticuloGaleria(fotos.toTypedArray())
            fragment.articulo?.let {
                galeria.id = it.id
                galeria.titulo = it.titulo
                galeria.libre = it.libre
                galeria.libreReg = it.libreReg
            }
            // Example: items [photo A, video, photo B], tapping position 2 gives the photo list
            // [A, B] and opens at index 1. An item not found gives -1, which becomes 0.
            GalleryActivity.open(ctx, galeria, fotos.indexOfFirst { it === element }.coerceAtLeast(0), false, true)
        }
    }

    /**
     * Keeps the gestures on the thumbnail strip for the strip, so it scrolls without the article
     * scroll or the article pager taking the touch. It never consumes the events itself.
     */
    private class PrimeTouchListener : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> rv.parent?.requestDisallowInterceptTouchEvent(true)
                // Releasing on up or cancel lets the parents intercept again on the next gesture.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> rv.parent?.requestDisallowInterceptTouchEvent(false)
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /**
     * Sizes the ad container of an in-article Nexus ad once the ad is loaded (ad height plus the
     * configured paddings) and collapses it when the ad fails.
     */
    private class NexusAdListener(private val adn: AdvertisementNexus, private val fragment: DetailFragment) :
        AdvertisementNexus.AdvertisementListener {

        override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
            val container = adn.parent as? ViewGroup ?: return
            // Before the container is measured its width is 0, so the width from its layout params
            // is used instead.
            val width = if (container.width > 0) container.width else container.layoutParams.width
            container.setPadding(0, fragment.adPaddingTop, 0, fragment.adPaddingBottom)
            container.layoutParams.height = adn.getAdHeight(width) + fragment.adPaddingTop + fragment.adPaddingBottom
            container.visibility = View.VISIBLE
            container.requestLayout()
        }

        override fun onAdFailed() {
            val container = adn.parent as? ViewGroup ?: return
            container.layoutParams.height = 0
            container.visibility = View.GONE
            container.requestLayout()
        }
    }

    /**
     * Client of the WebViews built for the include embeds. The embed stays in place: a link the
     * user taps in it opens in the app's web viewer, and a navigation the embed starts by itself is
     * not followed. Once a page finishes, the WebView is laid out again so its height fits the
     * content.
     *
     * @param script the embed HTML loaded in the WebView.
     */
    private class WebClient(private val script: String) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Loads in subframes go ahead unchanged.
            if (!request.isForMainFrame) return false
            if (request.hasGesture()) {
                WebviewActivity.openWeb(request.url.toString(), view.context, null, true)
            } else {
                Log.w(TAG, "WebClient blocked navigation out of the embed (${script.length} chars)")
            }
            // Returning true stops the WebView from navigating in both cases, so the embed page
            // itself stays loaded.
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            view.requestLayout()
        }
    }

    /**
     * Scrolls the article to the saved position just before the first draw, then removes itself.
     */
    private class PreDrawListener(private val nsv: NestedScrollView, private val fragment: DetailFragment) :
        ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Removed first, so later draws do not scroll back to the saved position.
            nsv.viewTreeObserver.removeOnPreDrawListener(this)
            nsv.scrollTo(0, fragment.scrollPosition)
            return true
        }
    }

    companion object {
        /**
         * Argument keys written by getInstance and read in onCreateView.
         */
        const val KEY_NOMBRE = "DFseccionNombre"
        const val KEY_NOTA = "keyNota"
        const val KEY_DEPTH_LEVEL = "depthLevel"
        const val KEY_SCROLL_POSITION = "scrollPosition"
        const val KEY_ID_SECCION = "idSeccion"
        const val KEY_FROM_GALLERY_ID = "DFFGid"

        /**
         * Number of related items visible across the short screen side, on tablets and phones;
         * buildRiel divides by these.
         */
        const val ARTS_REL_TABLET = 2.5
        const val ARTS_REL_CEL = 1.5

        private const val counter = 0
        /**
         * Minimum number of cover items that shows the thumbnail strip.
         */
        private const val MIN_ITEMS_TO_SHOW_RIEL = 3

        val TAG = "DetailFragment"
        /**
         * Parts of the screen height kept for the title by device and orientation, chosen in
         * onCreateView.
         */
        const val TITLE_PRO_PORT = 0.22f
        const val TITLE_PROP_TAB_LAND = 0.15f
        const val TITLE_PROP_TAB_PORT = 0.10f
        const val TITLE_PROP_LAND = 0.27f

        /**
         * Multipliers applied to the saved base font size by updateFontSize.
         */
        const val FACTOR_SIZE_TXT_AUTHOR = 0.9f
        const val FACTOR_SIZE_TXT_EXTRA_SUMMARY = 0.8f
        const val FACTOR_SIZE_TXT_SUMMARY = 1.1f
        const val FACTOR_SIZE_TXT_TITLE = 1.4f
        const val FACTOR_SIZE_TXT_COPYRIGHT = 0.8f
        const val KEY_SHOW_COMMENTS = "showComments"
        private const val MAX_COMMENTS_DETAIL = 10

        /**
         * Sets the article on the instance and also puts it in the arguments, where onCreateView
         * reads it back and replaces the field. Scroll position, depth level, section id and name,
         * and gallery id travel only through the arguments.
         */
        fun getInstance(a: ArticuloBase?, scrollPosition: Int, nivel: Int, idSeccion: String?, nombreSeccion: String?, fromGalleryId: Int): DetailFragment {
            val fragment = DetailFragment()
            val bundle = Bundle()

            fragment.articulo = a
            bundle.putInt(KEY_SCROLL_POSITION, scrollPosition)
            bundle.putString(KEY_NOMBRE, nombreSeccion)
            bundle.putString(KEY_ID_SECCION, idSeccion)
            bundle.putInt(KEY_DEPTH_LEVEL, nivel)
            bundle.putInt(KEY_FROM_GALLERY_ID, fromGalleryId)
            bundle.putSerializable(KEY_NOTA, a)
            fragment.arguments = bundle
            return fragment
        }
    }
}
