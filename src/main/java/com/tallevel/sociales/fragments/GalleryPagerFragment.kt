/*
 * Shows a swipeable full-screen photo gallery for an article or a standalone gallery, with a
 * horizontal strip of thumbnails kept in step with the big pager. The factory methods put the
 * gallery data on fields. onCreateView passes those fields to a view model, copies its stored
 * state back, builds the photo list, and wires the pager, the thumbnails and the buttons. The host
 * GalleryActivity owns the current page index: the page callback writes it, and onResume and the
 * share and rotate buttons read it. A bitmask info state decides whether the thumbnails and
 * caption show, and a further tap hides the toolbar, bottom menu and system bars.
 */
package com.tallevel.sociales.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grshare.Share
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.adapters.SimpleThumbAdapter
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Extras
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.viewmodels.GalleryPagerFragmentViewModel

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment that pairs a ViewPager2 of photo pages with a RecyclerView thumbnail strip and a bottom
 * menu of actions. Most view fields are filled in onCreateView or onViewCreated, and later
 * lifecycle and click code dereferences them with !!, so it assumes the view has been created.
 */
class GalleryPagerFragment : Fragment() {
    /**
     * Article the gallery belongs to. When set, restoreData reads its stats fields and the share
     * and view-article buttons act on it rather than on galeria.
     */
    var ab: ArticuloBase? = null
    /**
     * Gallery whose photos are shown. It is set by getInstance or restored from the view model in
     * init.
     */
    var galeria: ArticuloGaleria? = null
    private var mActivity: Activity? = null
    private var mImagePager: ViewPager2? = null
    private var txtDetail: TextView? = null
    private var mAdapter: SimpleThumbAdapter? = null
    private var mRecycler: RecyclerView? = null
    private var bottomMenu: LinearLayout? = null
    private var toolbar: Toolbar? = null
    /**
     * When true, onCreateView shows the rotate button.
     */
    private var rotateImage = false
    /**
     * When true and no article is set, the share sheet gets no save-to-folder callback.
     */
    private var isPrime = false
    /**
     * Save-to-folder callback handed to Share. It is rebuilt on each share tap and set to null
     * when there is nothing to save.
     */
    private var mfc: Share.OnMyFolderClick? = null
    /**
     * Bitmask of visible info parts, read by updateInfo: bit INFO_POS_THUMB shows the thumbnails
     * and bit INFO_POS_TEXT shows the caption.
     */
    private var infoState = INFO_STATE_VISIBLE
    private var fullscreen = false
    private var ctx: Context? = null
    /**
     * Stats fields sent with the stats calls. restoreData fills them from the article when it is
     * an Articulo, or from the gallery when there is no article.
     */
    private var is3Fecha: String? = null
    private var is3idfp: String? = null
    private var hasArticle = false
    private var isLibre = false
    /**
     * Page shown when the view is built. It is taken from GalleryActivity when that is the host.
     */
    private var currentItem = 0

    // propiedad fotos inicializada como lista vacía
    private var fotos: List<Foto> = emptyList()
    /**
     * Holds the fragment's state across recreation. It must be created before init reads it.
     */
    private var viewModel: GalleryPagerFragmentViewModel? = null

    /**
     * Keeps the host activity, the caption and the thumbnail strip in step with the big pager. It
     * is registered in onResume and removed in onPause.
     */
    private val opcListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageSelected(position: Int) {
            mActivity?.let { activity ->
                if (activity is GalleryActivity) {

                    // Store the page on the activity so share, rotate and onResume find the same
                    // photo. The counter text for position 2 of 12 photos is "03 de 12".
                    activity.currentItem = position

                    (activity as GalleryActivity).updatePageText(
                        String.format("%02d de %02d", (position + 1), (fotos).size)
                    )
                    // The caption goes through Utils.fromHtml here. It also needs the fragment's
                    // view to exist, which holds while the callback is registered between onResume
                    // and onPause.
                    requireView().findViewById<TextView>(R.id.txt_gallery_detail).text =
                        Utils.fromHtml(fotos[position].pie)
                }
            }
            // Scroll the thumbnail strip to the new page and mark it selected.
            mRecycler!!.smoothScrollToPosition(position)
            mAdapter!!.setItemSelected(position)
        }
    }

    /**
     * Shared click listener that sends every bottom-menu button to onClick.
     */
    private val ocListener = View.OnClickListener { v -> onClick(v) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keep the host as an Activity for window, toolbar and GalleryActivity access. The cast
        // fails if the context is not an Activity.
        mActivity = context as Activity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_gallery_pager, container, false)
        // initViewModel must run before init, which reads the view model. restoreData must run
        // after init, because it depends on ab and galeria, which init may have replaced with the
        // view model's copies.
        initViewModel()
        init()
        ctx = inflater.context

        // Restore object
        restoreData(inflater.context)

        val screenWidth = Screen.getWidth(inflater.context).toDouble()
        val screenHeight = Screen.getHeight(inflater.context).toDouble()
        val darea = Math.min(screenWidth, screenHeight)
        // Thumbnails are sized so about 3.5 fit across the shorter screen side. For a 1080 x 2340
        // screen: 1080 / 3.5 = 308.57, giving thSize 308, and 308 * 0.67 = 206.36, giving thHeight
        // 206.
        val thSize = (darea / THUMBS_SHOWN).toInt()
        val thHeight = (thSize * IMG_FACTOR).toInt()

        // Start on the page the activity last recorded, and show the counter, for example "01 de
        // 08" for the first of 8 photos.
        if (activity is GalleryActivity) {
            currentItem = ((activity as GalleryActivity?)!!).currentItem
            ((activity as GalleryActivity?)!!).updatePageText(
                String.format("%02d de %02d", (currentItem + 1), (fotos).size)
            )
        }
        // Get the pager and set its adapter
        var keyIsViewIndividualImg = GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG
        mImagePager = v.findViewById(R.id.galleryBig)

        // One page on each side stays created off screen.
        mImagePager?.offscreenPageLimit = 1

        // Touch events are forwarded to the pager by hand. An IllegalArgumentException thrown by
        // the pager's own handling is logged and the event is reported as not consumed.
        mImagePager?.setOnTouchListener { _, event ->

            var eventConsumed = false

            try {
                if (mImagePager?.onTouchEvent(event) == true) {
                    eventConsumed = true
                }
            } catch (iae: IllegalArgumentException) {
                Log.w("GalleryPager","IAE on touch event ${iae.message}")
            }
            eventConsumed
        }
        // The view type passed here is always the single-image key, so each page shows one photo.
        mImagePager?.adapter =
            ZoomImagePagerAdapter(this, fotos, screenHeight.toInt(), keyIsViewIndividualImg)
        mImagePager?.setCurrentItem(currentItem, false)

        txtDetail = v.findViewById(R.id.txt_gallery_detail)
        // Skip the caption when there are no photos, because indexing an empty list would throw.
        if (fotos.isNotEmpty())
            txtDetail?.text = fotos[currentItem].pie
        bottomMenu = v.findViewById(R.id.bottom_menu)
        val styles = Utils.getDataManager(activity)
            .getStyles(5)

        // The caption style "pieGaleria" may be missing. In that case the layout's default text
        // size stays.
        val galStyle = if (styles.containsKey("pieGaleria")) {
            styles["pieGaleria"] // Style of the gallery caption
        } else {
            null
        }
        if (galStyle != null) {
            val textSize = galStyle.getProperty("textSize")
            // The textSize property's size is the configured point size, already scaled to the
            // screen by StyleContentHandler.
            if (textSize.size > 0) {
                val s = textSize.size
                v.findViewById<TextView>(R.id.txt_gallery_detail).setTextSize(s.toFloat())
            }
        }

        // The thumbnail adapter gets its own copy of the photo list.
        val list = ArrayList<Foto>().apply { addAll(fotos) }
        mRecycler = v.findViewById(R.id.recycler_gallery)
        mRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Tapping a thumbnail jumps the pager to the index stored in the clicked view's tag, which
        // must be an Int.
        val tocListener = View.OnClickListener { v2 ->
            if (mImagePager != null) {
                mImagePager?.currentItem = v2.tag as Int
            }
        }
        mAdapter = SimpleThumbAdapter(inflater, list, thSize, thHeight, tocListener, false)
        mRecycler?.adapter = mAdapter
        mAdapter?.setItemSelected(currentItem)
        mRecycler?.scrollToPosition(currentItem)

        // Set the button listeners
        v.findViewById<View>(R.id.btn_info_gallery).setOnClickListener(ocListener)
        v.findViewById<View>(R.id.btn_view_type).setOnClickListener(ocListener)
        // The share button is wired only when the gallery exists and has photos. Otherwise it is
        // hidden.
        if (galeria != null)
        {
            if (galeria?.fotos?.isNotEmpty() == true)
                v.findViewById<View>(R.id.btn_gallery_share).setOnClickListener(ocListener)
            else
                v.findViewById<View>(R.id.btn_gallery_share).visibility = View.GONE

        } else
        {
            v.findViewById<View>(R.id.btn_gallery_share).visibility = View.GONE
        }

        // hasArticle is set in restoreData only when the article is an Articulo.
        if (hasArticle) {
            v.findViewById<View>(R.id.btn_view_article).setOnClickListener(ocListener)
            v.findViewById<View>(R.id.btn_view_article).visibility = View.VISIBLE
        }

        if (rotateImage) {
            v.findViewById<View>(R.id.btn_rotate_90).apply {
                visibility = View.VISIBLE
                setOnClickListener(ocListener)
            }
        }

        // Send the stats call for this gallery view with the article or gallery fields set in
        // restoreData.
        Utils.sendInfostats(
            activity,
            "71",
            is3idfp,
            is3Fecha,
            isLibre,
            InfoStats3.getEdicion(ctx!!)
        )

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar lives in the activity layout. nextInfoState and onResume dereference it, so
        // this must run before either.
        toolbar = mActivity!!.findViewById(R.id.main_toolbar)
    }

    override fun onResume() {
        super.onResume()
        if (mImagePager != null) {
            // Register the callback only while resumed, paired with the removal in onPause so it
            // is never added twice. Then move to the page the activity holds, without animation.
            mImagePager?.registerOnPageChangeCallback(opcListener)
            if (mActivity is GalleryActivity)
                mImagePager?.setCurrentItem((mActivity as GalleryActivity).currentItem, false)

        }
        updateInfo()
        // restoreData resets fullscreen to false after init copies it from the view model, so this
        // branch depends on the value at that point.
        if (fullscreen) {
            toolbar!!.visibility = View.GONE
            bottomMenu!!.visibility = View.GONE
            enterFullscreen()
        }
    }

    override fun onPause() {
        mImagePager?.unregisterOnPageChangeCallback(opcListener)
        super.onPause()
    }

    /**
     * When the article has no extras, wrap the current gallery in a new Extras holding a one-item
     * list with the gallery's title. This way the saved or opened article carries the gallery.
     * Existing extras are left untouched.
     */
    private fun setGaleria(ab: ArticuloBase) {
        if (ab.extras == null && galeria != null) {
            val ext = Extras()
            val lstExtras = ArrayList<ArticuloGaleria>()
            ext.titulo = galeria!!.titulo
            lstExtras.add(galeria!!)
            ext.lstExtras = lstExtras
            ab.extras = ext
        }
    }

    private fun onClick(v: View) {

        // Clicks are handled only while CierreApp.statusNavegacion is "1". Otherwise every button
        // does nothing.
        if (CierreApp.statusNavegacion == "1") {
            when (v.id) {
                R.id.btn_info_gallery -> {
                    nextInfoState()
                    updateInfo()
                }

                // Switch the host GalleryActivity to grid view and send a stats event.
                R.id.btn_view_type -> {
                    (mActivity as GalleryActivity?)!!.loadGrid()
                    Utils.sendInfostats(
                        activity, "06",
                        "DesarrolloMovil_381", is3Fecha, isLibre, null
                    )
                }

                R.id.detail_btn_back -> {
                    mActivity!!.onBackPressed()
                }

                R.id.btn_gallery_share -> {

                    // Choose what the save-to-folder option saves: the article if present,
                    // otherwise the gallery for non-prime users, otherwise no option.
                    if (ab != null) {
                        setGaleria(ab!!)
                        mfc = Share.OnMyFolderClick { _ ->
                            val msg: String = when (Utils.getDataManager(context)
                                .saveToMyFolder(ab!!)) {
                                // Map the saveToMyFolder result to a message: 0 means already
                                // saved, 1 means saved, and any other value shows the error text.
                                0 -> "El elemento ya existe"
                                1 -> "El elemento ha sido guardado"
                                else -> "Ocurrió un error, inténtalo más tarde"
                            }
                            // The toast is posted on the main thread. The toast and the stats
                            // call check activity because the fragment may have detached by the
                            // time the folder callback runs.
                            CoroutineScope(Dispatchers.Main).launch {
                                if (activity != null) {
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                                    Utils.sendInfostats(
                                        mActivity,
                                        "23",
                                        ab!!.is3idfp(),
                                        ab!!.is3fechapub(),
                                        ab!!.isLibre(),
                                        InfoStats3.getEdicion(requireActivity().applicationContext)
                                    )
                                }

                            }
                        }
                    }
                    else if ((galeria != null) && !isPrime) {
                        mfc = Share.OnMyFolderClick { _ ->
                            val msg: String = when (Utils.getDataManager(context)
                                .saveToMyFolder(galeria as ArticuloBase?)) {
                                0 -> "El elemento ya existe"
                                1 -> "El elemento ha sido guardado"
                                else -> "Ocurrió un error, inténtalo más tarde"
                            }
                            CoroutineScope(Dispatchers.Main).launch {
                                if (activity != null) {
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                                    Utils.sendInfostats(
                                        mActivity,
                                        "23",
                                        galeria!!.is3idfp(),
                                        galeria!!.is3fechapub(),
                                        galeria!!.isLibre(),
                                        InfoStats3.getEdicion(
                                            requireActivity().applicationContext
                                        )
                                    )
                                }
                            }
                        }
                    }
                    else {
                        mfc = null
                    }

                    // Share the photo at the activity's current page, not the one built in
                    // onCreateView.
                    val selectedFoto = fotos[(mActivity as GalleryActivity).currentItem]
                    val sc: Bundle =
                        Utils.getShareContent(mActivity!!, selectedFoto)
                    val sharer: Share =
                        Share.getInstance(
                            Utils.getShareConfigs(mActivity),
                            Utils.getShareKeys(
                                mActivity,
                                Utils.coarseInt(
                                    (Utils.getDataManager(mActivity)
                                        .getConfig("selectedSuburbanaId")), 0
                                ).toString()
                            )
                        )
                    sharer.share(
                        mActivity!!, sc, 0,
                        object : Share.OnShareListener { override fun onShare(shXenseMedium: Int) {
                            // Each share medium except 6 is reported to stats with its module from
                            // Utils.getSharedModule.
                            if (shXenseMedium != 6) {
                                Utils.sendInfostats(
                                    mActivity,
                                    Utils.getSharedModule(shXenseMedium),
                                    is3idfp,
                                    is3Fecha,
                                    isLibre,
                                    InfoStats3.getEdicion(ctx!!)
                                )
                            }
                        } },
                        mfc
                    )
                }

                R.id.btn_rotate_90 -> {
                    // Find the shown page's root through its tag, the page index as a string, then
                    // the image inside it.
                    val current: Int = (mActivity as GalleryActivity).currentItem

                    val iv: ImageView? =
                        mImagePager!!.findViewWithTag<View>(current.toString()).findViewById(
                            R.id.PhotoDetail_tiv_main
                        )
                    val m = iv!!.imageMatrix
                    // setRotate replaces the matrix with a 90 degree counterclockwise turn. A new
                    // rotated bitmap is built from the current one, so each tap turns the photo a
                    // further quarter.
                    m.setRotate(-90f)
                    val bd = iv.drawable as BitmapDrawable?
                    if (bd != null) {
                        val b = bd.bitmap
                        val newB =
                            Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
                        iv.setImageBitmap(newB)
                    }
                }

                R.id.btn_view_article -> {
                    // Open the article in DetailActivity as a one-item list, after attaching the
                    // gallery as its extras. Without an article, the host activity is closed
                    // instead.
                    if (ab != null) {
                        setGaleria(ab!!)
                        val pref = Utils.getDataManager(context)
                            .getConfig("selectedSuburbanaId")
                        val abs = ArrayList<ArticuloBase>()
                        abs.add(ab!!)
                        DetailActivity.open(
                            context!!, abs, ab!!, pref, ab!!.id,
                            false
                        )
                    } else {
                        activity?.finish()
                    }
                }

                else -> {
                    Log.e(TAG, "onClick(): unknown view")
                }
            }
        }
    }

    /**
     * Steps the info state through visible (7), text only (5) and hidden (0). From hidden, taps
     * toggle fullscreen: if the toolbar shows, it and the bottom menu are hidden and the system
     * bars go away, while the state stays 0. The next tap restores them and returns to 7. The
     * caller then applies the state with updateInfo.
     */
    private fun nextInfoState() {
        when (infoState) {
            INFO_STATE_HIDDEN -> {
                if (toolbar!!.visibility == View.VISIBLE) {
                    toolbar!!.visibility = View.GONE
                    bottomMenu!!.visibility = View.GONE
                    viewModel!!.isFullscreen = true
                    enterFullscreen()
                } else {
                    toolbar!!.visibility = View.VISIBLE
                    bottomMenu!!.visibility = View.VISIBLE
                    infoState = INFO_STATE_VISIBLE
                    viewModel!!.isFullscreen = false
                    viewModel!!.infostate = infoState
                    exitFullscreen()
                }
            }
            INFO_STATE_TEXT_ONLY -> {
                infoState = INFO_STATE_HIDDEN
            }
            INFO_STATE_VISIBLE -> {
                infoState = INFO_STATE_TEXT_ONLY
                viewModel!!.infostate = infoState
            }
            else -> {
                infoState = INFO_STATE_HIDDEN
                viewModel!!.infostate = infoState
            }
        }
    }

    private fun checkBit(value: Int, pos: Int): Boolean {
        // Tests one bit. For value 5 (101): pos 2 gives 5 and 4 = 4, which is true; pos 1 gives 5
        // and 2 = 0, which is false.
        return value and (1 shl pos) > 0
    }

    /**
     * With state 7 both the thumbnails and the caption show, with 5 only the caption shows, and
     * with 0 both are hidden.
     */
    private fun updateInfo() {
        mRecycler!!.visibility =
            if (checkBit(
                    infoState,
                    INFO_POS_THUMB
                )
            ) View.VISIBLE else View.GONE
        txtDetail!!.visibility =
            if (checkBit(
                    infoState,
                    INFO_POS_TEXT
                )
            ) View.VISIBLE else View.GONE
    }

    /**
     * Restores the fragment data
     */
    private fun restoreData(context: Context) {
        fullscreen = false
        val fTmp: MutableList<Foto> = ArrayList()

        // Get the data
        if (ab != null) {
            // Every time an article is present, a Cxense hit is sent for its canonical URL.
            GRCxense.sendCXenseHit(
                Utils.getDataManager(activity)
                    .getConfig("CX_USER"), "api&user&oXO56Bj4qpGg+NP6k1NoJA==",
                Utils.getSiteGroupId(context), ab?.getUrlCanonica(), Utils.getReffpUser(context),
                Utils.getDataManager(context).getConfig("idgrupo")
            )
            // Only an Articulo enables the view-article button and supplies the stats fields.
            if (ab as? Articulo != null) {
                hasArticle = true
                val a: Articulo = ab as Articulo
                is3Fecha = a.is3fechapub()
                is3idfp = a.is3idfp()
                isLibre = a.isLibre()
            }
        }

        // With both an article and a gallery, the gallery's photos are used.
        if (ab != null && galeria != null) {
            fTmp.addAll(galeria!!.fotos)
        }

        // If that list is empty, but a gallery exists, the gallery branch still runs. It sends its
        // own hit, takes its possibly empty photo list and overwrites the stats fields with the
        // gallery's. If there is no gallery, fotos keeps its current value.
        if (!Utils.isNullorEmptyList(fTmp)) {
            fotos = fTmp
        } else if (galeria != null) {
            GRCxense.sendCXenseHit(
                Utils.getDataManager(activity)
                    .getConfig("CX_USER"), "api&user&oXO56Bj4qpGg+NP6k1NoJA==",
                Utils.getSiteGroupId(context), galeria!!.getUrlCanonica(),
                Utils.getReffpUser(context),
                Utils.getDataManager(context).getConfig("idgrupo")
            )
            fotos = galeria!!.fotos.toList()
            is3Fecha = galeria!!.is3fechapub()
            is3idfp = galeria!!.is3idfp()
            isLibre = galeria!!.isLibre()
        }
    }

    /**
     * Copies the view model's state onto the fragment. Once the view model already exists, this
     * replaces the values given to the factory.
     */
    private fun init() {
        viewModel?.run {
            infoState = infostate
            rotateImage = isRotateImage
            fullscreen = isFullscreen
            galeria = articuloGaleria
            // Qualified because the view model also has a property named isPrime.
            this@GalleryPagerFragment.isPrime = this.isPrime
            ab = articuloBase
        }
    }

    private fun enterFullscreen() {
        val win = mActivity?.window

        // API 30 and up hide both status and navigation bars, and a swipe shows them briefly.
        // Older versions hide only the status bar through the fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 or higher
            win?.setDecorFitsSystemWindows(false)
            win?.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Lower than Android 11
            @Suppress("DEPRECATION")
            win?.decorView?.systemUiVisibility = (
                    // Keep in minds View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY also exists
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    ) // older APIs
        }
    }


    private fun exitFullscreen() {
        val win = mActivity?.window

        // Reverses enterFullscreen: content fits the system windows again and the bars are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 or higher
            win?.setDecorFitsSystemWindows(true)
            win?.insetsController?.apply {
                show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            // Lower than Android 11

            @Suppress("DEPRECATION")
            win?.decorView?.systemUiVisibility = (
                    // Keep in minds View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY also exists
                    View.SYSTEM_UI_FLAG_VISIBLE
                    ) // older APIs
        }
    }

    private fun initViewModel() {
        // The factory builds a view model from the current fields only when none is stored for
        // this fragment yet. Otherwise the stored one is returned with its saved state.
        viewModel =
            ViewModelProvider(
                this,
                GalleryPagerFragmentViewModel.Factory(
                    ab, galeria, rotateImage, INFO_STATE_VISIBLE, isPrime
                )
            ).get(GalleryPagerFragmentViewModel::class.java)

    }

    /**
     * Nested class that uses the GalleryPageFragment objects
     */
    private inner class ZoomImagePagerAdapter(
        fragment: Fragment,
        f: List<Foto>,
        maxSize: Int,
        private val viewType: Int,
    ) : FragmentStateAdapter(fragment) {

        /**
         * URLs for single-photo pages. fotosL holds the odd-indexed photos and fotosR the
         * even-indexed ones for paired pages.
         */
        private val fotosUrls: ArrayList<String> = ArrayList()
        private val fotosL: ArrayList<String> = ArrayList()
        private val fotosR: ArrayList<String> = ArrayList()
        private var total = 0

        override fun getItemCount(): Int {
            return total
        }

        override fun createFragment(position: Int): Fragment {
            val fragment: Fragment

            // In pair mode, page 0 has only a right image. Page p takes fotosL[p - 1] as its left
            // image and fotosR[p] as its right one, when that index exists.
            if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) {
                fragment = GalleryPageFragment.getInstance(
                    fotosUrls[position], position, 0.0f, viewType, null,
                    fotos[position].ftVidFolio
                )
            } else {
                var l: String? = null
                var r: String? = null
                if (position > 0)
                    l = fotosL[position - 1]
                if (position < fotosR.size)
                    r = fotosR[position]
                fragment = GalleryPageFragment.getInstance(l, r, position, 0.0f, viewType, null)
            }

            return fragment
        }

        /**
         * Create a pager adapter with a given fragment handler and pair of images sorted
         * from two parts into two list
         *
         * @param fragment              Fragment where this adapter will be assigned to
         * @param f                     List of images
         * @param maxSize               Height of the current device screen
         * @param viewType              Type of content view
         */
        init {
            // Photos without an imageUrl are skipped, so the page count is the number of URLs.
            if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) {
                for (fo in f) {
                    fo.imageUrl?.let { fotosUrls.add(it) }
                }
                total = fotosUrls.size
            } else {
                var i = 0
                var j = 1
                // Splits photos into pairs. For 5 photos: fotosL = [f1, f3] and fotosR = [f0, f2,
                // f4], so total = 3, giving the pages (none, f0), (f1, f2) and (f3, f4). For 4
                // photos, the last page is (f3, none).
                while (i <= f.size) {
                    if (j < f.size) {
                        f[j].imageUrl?.let { fotosL.add(it) }
                    }
                    if (i < f.size) {
                        f[i].imageUrl?.let { fotosR.add(it) }
                    }
                    i += 2
                    j += 2
                }
                total = fotosL.size + 1
            }
        }
    }

    companion object {
        val TAG = "GalleryPagerFragment"
        val KEY_GALLERY = "keyGallery"
        val KEY_ARTICULO_BASE_GPF = "key_articulo_base_GPF"
        val KEY_CURRENT_ITEM = "keyCurrentItem"
        val KEY_ROTATE_IMAGE = "rotateImage"
        val KEY_IS_PRIME = "is_prime"
        /**
         * Info states are bitmasks checked by updateInfo. INFO_POS_THUMB tests the value 2 and
         * INFO_POS_TEXT tests 4, so 7 shows both, 5 shows only the text, and 0 shows neither.
         */
        private const val INFO_STATE_HIDDEN = 0
        private const val IMG_FACTOR = 0.67
        private const val THUMBS_SHOWN = 3.5
        private const val INFO_POS_THUMB = 1
        private const val INFO_POS_TEXT = 2
        private const val INFO_STATE_TEXT_ONLY = 5
        private const val INFO_STATE_VISIBLE = 7

        /**
         * Create a new instance of the fragment that will show the entire articule
         * gallery.
         *
         * @param gallery       Article gallery
         * @param rotateImage   Rotated view
         * @param isPrime       is prime user
         * @return Fragment this fragment
         */
        fun getInstance(
            gallery: ArticuloGaleria?,
            rotateImage: Boolean,
            isPrime: Boolean
        ): GalleryPagerFragment {
            // Data is set straight on the fields, and onCreateView passes it to the view model.
            // Without an article, saving uses the gallery unless isPrime is true.
            val fragment = GalleryPagerFragment()
            fragment.galeria = gallery
            fragment.rotateImage = rotateImage
            fragment.isPrime = isPrime
            return fragment
        }

        /**
         * Create a new instance of the fragment that will show the entire articule
         * gallery.
         *
         * @param articuloBase  Articulo base
         * @param gallery       Article gallery
         * @param rotateImage   Rotated view
         * @return Fragment this fragment
         */
        fun getInstance(
            articuloBase: ArticuloBase?, gallery: ArticuloGaleria?,
            rotateImage: Boolean
        ): GalleryPagerFragment {
            // Used when the gallery belongs to an article. isPrime keeps its default of false.
            val fragment = GalleryPagerFragment()
            fragment.galeria = gallery
            fragment.ab = articuloBase
            fragment.rotateImage = rotateImage
            return fragment
        }
    }
}
