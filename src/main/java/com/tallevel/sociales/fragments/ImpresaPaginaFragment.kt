/*
 * Shows the pages of a printed-edition section in a swipeable ViewPager2. It uses one page per
 * screen or, when the section joins pages and the device is in landscape, two-page spreads with
 * the first page shown alone. onCreateView reads the section from the arguments, picks the view
 * type and builds the pager, whose adapter turns the page list into single or paired page
 * fragments. The companion's selectedPosition holds the current page index, and
 * generatePositionIfDouble converts it to a spread index for the share dialog, the grid and the
 * pager. Click and page-change listeners are attached only between onResume and onPause, and each
 * page selected while attached sends analytics hits.
 */
package com.tallevel.sociales.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.sociales.R
import com.tallevel.sociales.dialogs.ImpresaShareDialog
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.SeccionImpresa
import com.tallevel.sociales.utils.Utils

class ImpresaPaginaFragment : Fragment() {
    private var mActivity: Activity? = null
    private var articuloGaleria: ArticuloGaleria? = null
    private var ctx: Context? = null
    private var photos: Array<Foto>? = null
    private var mImagePager: ViewPager2? = null
    private var urlFoto: String? = null
    private var detail_text: ImageView? = null
    private lateinit var seccionImpresa: SeccionImpresa
    private var impresaShareDialog: ImpresaShareDialog? = null
    private var idSeccion: String? = null
    private var loadGrid: ImageView? = null
    private var share: ImageView? = null
    /**
     * Holds KEY_IS_VIEW_INDIVIDUAL_IMG or KEY_IS_VIEW_DOBLE_IMG once getViewType has run, and is
     * handed unchanged to the adapter; 0 stays until restoreData runs.
     */
    private var viewType = 0
    /**
     * Spread index of the pager. In single view it is recomputed from selectedPosition so that
     * both modes keep it current.
     */
    private var positionIfDoubleView = 0

    private val onClickListener = View.OnClickListener { v: View ->
        if (CierreApp.statusNavegacion == "1") {
            when (v.id) {
                R.id.MainMenu_img_impresaThumbnail -> loadGrid()
                // Shares at once when only one page is on screen: single view, the opening spread
                // (page 0 alone), or, with an even page count, the last spread. With 6 pages,
                // spread 3 equals 6/2, so page 3*2-1 = 5 is shared.
                R.id.MainMenu_img_impresaShare -> if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG ||
                        mImagePager!!.currentItem == 0 ||
                        (articuloGaleria!!.fotos.size % 2 == 0 && mImagePager!!.currentItem == articuloGaleria!!.fotos.size / 2)
                ) {
                    // The last double spread only holds a left page
                    shareDialog(if (viewType != GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG && mImagePager!!.currentItem == articuloGaleria!!.fotos.size / 2) mImagePager!!.currentItem * 2 - 1 else mImagePager!!.currentItem)
                } else {
                    // Any other spread shows two pages, so the user picks one in
                    // ImpresaShareDialog.
                    createDialog()
                }
            }
        }
    }

    /**
     * Keeps selectedPosition and positionIfDoubleView matched to the visible page and reports each
     * selection to Infostats and Cxense.
     */
    private val opcListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) {
                selectedPosition = position
                positionIfDoubleView = generatePositionIfDouble()
            } else {
                positionIfDoubleView = position
                // Spread p starts at page 2p-1, so spread 2 gives page 3 and spread 0 gives -1,
                // which the clamp below turns into page 0.
                selectedPosition = position * 2 - 1
            }
            // Reads fotos by page index; in double view that is the left page of the spread, or
            // page 0 for the opening spread.
            val pagina = if (selectedPosition < 0) 0 else selectedPosition
            urlFoto = (articuloGaleria!!.fotos[pagina] as Foto).imageUrl
            // The query carries the page caption, section name, publication date passed through
            // Utilities.dateFormatter with the two patterns, and the section thumbnail URL.
            val OPC = "grcd1=eipagina:${(articuloGaleria!!.fotos[pagina] as Foto).pie}&grcd2=eiseccion:${seccionImpresa.nombre}&grcd3=eidate:${Utilities.dateFormatter("yyyyMMdd", "yyyy-MM-dd hh:mm:ss", seccionImpresa.fechaPub)}&grcd4=eipdf:${seccionImpresa.thumbnailUrl}"
            Utils.sendInfostats(ctx, "68", "CMSEI_159_1", null, false, OPC)
            // Registers a Cxense hit for the section's canonical URL using the user and site-group
            // values from the data manager config.
            GRCxense.sendCXenseHit(Utils.getDataManager(activity).getConfig("CX_USER"), "CXENSE_API_KEY_PLACEHOLDER", Utils.getDataManager(activity).getConfig("CX_SITEGROUP_ID"), seccionImpresa.urlCanonica, Utils.getReffpUser(activity), getString(R.string.idgrupo))
        }

        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    }

    private val onImpresaShareDialogListener: ImpresaShareDialog.ImpresaShareDialogListener = object : ImpresaShareDialog.ImpresaShareDialogListener {
        override fun onLeftPageSelected() {
            // The left page of spread p is 2p-1 and the right page is 2p, so spread 2 gives pages
            // 3 and 4. selectedPosition must still point at the spread shown when the dialog
            // opened.
            shareDialog(if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) selectedPosition else generatePositionIfDouble() * 2 - 1)
        }

        override fun onRightPageSelected() {
            shareDialog(if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) selectedPosition else generatePositionIfDouble() * 2)
        }
    }

    fun createDialog() {
        // For spread 2 the arguments are 4 and 5, one above the indices 3 and 4 of its left and
        // right pages.
        impresaShareDialog = ImpresaShareDialog.getInstance(generatePositionIfDouble() * 2, generatePositionIfDouble() * 2 + 1)
        impresaShareDialog!!.setImpresaShareDialogListener(onImpresaShareDialogListener)
        impresaShareDialog!!.show(childFragmentManager, "ImpresaShareDialog")
    }

    /**
     * Takes an index into fotos, which must be a valid page index. It builds share content from
     * that page and opens sharing through Share with the configured networks and keys.
     */
    fun shareDialog(pageSelected: Int) {
        val e = articuloGaleria!!.fotos[pageSelected]
        val shareContent = Utils.getShareContent(mActivity!!, e)
        val share = Share.getInstance(
            Utils.getShareConfigs(mActivity),
            Utils.getShareKeys(mActivity, Utils.getDataManager(mActivity).getConfig("tw_id"))
        )
        // The callback forwards the chosen holder to Utils.getSharedModule.
        share.share(mActivity!!, shareContent, 0, object : Share.OnShareListener { override fun onShare(holder: Int) { Utils.getSharedModule(holder) } }, null)
    }

    /**
     * Arguments must be present; without them seccionImpresa, a lateinit, is never set and its
     * later reads in onCreateView throw.
     */
    fun restoreData() {
        val data = arguments
        if (data != null) {
            seccionImpresa = data.getSerializable("IPA.key_seccion_impresa") as SeccionImpresa
            idSeccion = data.getString("IPA.key_id_seccion")
            // getViewType reads seccionImpresa and mActivity, so it must run after the assignment
            // above and after onAttach.
            getViewType(idSeccion)
            photos = seccionImpresa.paginas!!.toTypedArray()
            articuloGaleria = ArticuloGaleria(photos!!)
        }
    }

    /**
     * Swaps the page view for a GalleryGridFragment opened at the current page, then sends an
     * Infostats event.
     */
    fun loadGrid() {
        if (activity != null) {
            val fm = requireActivity().supportFragmentManager
            val fragment = fm.findFragmentById(R.id.gallery_main_frame)
            // Skips the swap when gallery_main_frame already holds a grid, so repeated taps don't
            // stack grids.
            if (fragment !is GalleryGridFragment) {
                val ft = fm.beginTransaction()
                val posicion =
                    if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) mImagePager!!.currentItem else positionIfDoubleView * 2
                ft.replace(
                    R.id.impresa_container,
                    GalleryGridFragment.Companion.getInstance(articuloGaleria, posicion),
                    GalleryGridFragment.TAG
                )
                // Adding to the back stack lets Back return from the grid to the pages.
                ft.addToBackStack(GalleryGridFragment.TAG)
                ft.commit()
                Utils.sendInfostats(
                    context,
                    "81",
                    "Desarrollomovil_4",
                    null,
                    false,
                    "grcd2=eiseccion:${seccionImpresa.nombre}&grcd3=\u2019eidate:${Utilities.dateFormatter("yyyyMMdd", "yyyy-MM-dd hh:mm:ss", seccionImpresa.fechaPub)}"
                )
            }
        }
    }

    /**
     * Double view needs a non-empty section id, paginasunidas equal to "1" and landscape; each
     * other combination gives single view. Rotating the device therefore changes the mode when the
     * view is rebuilt.
     */
    fun getViewType(idSeccion: String?) {
        if (Utils.isNullOrEmpty(idSeccion)) {
            viewType = GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG
            return
        }
        viewType = if (!Utils.isNullOrEmpty(idSeccion)) {
            if ("1" == seccionImpresa.paginasunidas) {
                if (!Screen.isPortrait(mActivity!!)) {
                    GalleryPageFragment.KEY_IS_VIEW_DOBLE_IMG
                } else {
                    GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG
                }
            } else {
                GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG
            }
        } else {
            GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG
        }
    }

    /**
     * Sets the shared page index that configurePager reads when the pager is next built.
     */
    fun setPositionFromGrid(position: Int) {
        selectedPosition = position
    }

    // Quadruples the pager's touch slop through reflection so swipes start less easily
    fun reduceDragSensitivity(viewPager: ViewPager2) {
        val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.isAccessible = true
        val recyclerView = recyclerViewField[viewPager] as RecyclerView
        val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopField.isAccessible = true
        val touchSlop: Int = touchSlopField[recyclerView] as Int
        // A slop of 8 px, for example, becomes 32 px before RecyclerView treats a move as a drag.
        touchSlopField[recyclerView] = touchSlop * 4
    }

    /**
     * Builds the pager for the current viewType and jumps, without animation, to the page or
     * spread held in selectedPosition.
     */
    fun configurePager(v: View) {
        mImagePager = v.findViewById(R.id.galleryBig)
        if (mImagePager != null) {
            // With its own state saving off, the pager takes its position after recreation only
            // from selectedPosition below.
            mImagePager!!.isSaveEnabled = false
            // Keeps one neighbouring page built on each side of the visible one.
            mImagePager!!.offscreenPageLimit = 1
            reduceDragSensitivity(mImagePager!!)
            // photos comes from restoreData, so this needs restoreData to have run first.
            mImagePager!!.adapter = ZoomImagePagerAdapter(this, photos!!, Screen.getHeight(ctx!!), viewType)
        }
        if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) {
            mImagePager!!.setCurrentItem(selectedPosition, false)
        } else {
            // Converts the page index to its spread: page 3 opens spread 2.
            positionIfDoubleView = generatePositionIfDouble()
            mImagePager!!.setCurrentItem(positionIfDoubleView, false)
        }
    }

    // The first page is shown alone, the following ones in pairs
    fun generatePositionIfDouble(): Int {
        // Pages 1 and 2 map to spread 1 and pages 3 and 4 to spread 2. The -1 set for the opening
        // spread gives (-2)/2+1 = 0.
        return if (selectedPosition == 0) 0 else (selectedPosition - 1) / 2 + 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_impresa_pagina, container, false)
        if (activity != null) {
            // ctx must be set before configurePager, which measures the screen height through it.
            ctx = requireActivity().applicationContext
        }
        // restoreData must precede configurePager, which needs photos and viewType.
        restoreData()
        val backBtn = v.findViewById<ImageButton>(R.id.back_button)
        backBtn.setOnClickListener { if (activity != null) requireActivity().finish() }
        loadGrid = v.findViewById(R.id.MainMenu_img_impresaThumbnail)
        share = v.findViewById(R.id.MainMenu_img_impresaShare)
        detail_text = v.findViewById(R.id.MainMenu_img_impresaText)
        // The text button is shown disabled at half opacity.
        detail_text?.setEnabled(false)
        detail_text?.setAlpha(0.5f)
        configurePager(v)
        if (savedInstanceState != null) {
            urlFoto = savedInstanceState.getString(KEY_URL)
        }
        // A dialog restored by the child fragment manager after recreation has lost its listener,
        // so it is looked up by tag and reattached.
        impresaShareDialog = childFragmentManager.findFragmentByTag("ImpresaShareDialog") as ImpresaShareDialog?
        impresaShareDialog?.setImpresaShareDialogListener(onImpresaShareDialogListener)
        // Reports the opening page as selectedPosition+1, a one-based page number.
        Utils.sendInfostats(
            context,
            "68",
            "CMSEI_159_1",
            null,
            false,
            java.lang.StringBuilder()
                .append("grcd1=eipagina:").append(selectedPosition + 1)
                .append("&grcd2=eiseccion:").append(seccionImpresa.nombre)
                .append("&grcd3=eidate:")
                .append(Utilities.dateFormatter("yyyyMMdd", "yyyy-MM-dd hh:mm:ss", seccionImpresa.fechaPub))
                .append("&grcd4=eipdf:").append(seccionImpresa.thumbnailUrl)
                .toString()
        )
        GRCxense.sendCXenseHit(Utils.getDataManager(activity).getConfig("CX_USER"), "CXENSE_API_KEY_PLACEHOLDER", Utils.getDataManager(activity).getConfig("CX_SITEGROUP_ID"), seccionImpresa.urlCanonica, Utils.getReffpUser(activity), getString(R.string.idgrupo))
        return v
    }

    override fun onResume() {
        super.onResume()
        // Clicks are handled only while resumed; onPause removes these listeners again.
        loadGrid!!.setOnClickListener(onClickListener)
        share!!.setOnClickListener(onClickListener)
        // The callback is registered on each resume and unregistered on pause.
        mImagePager?.registerOnPageChangeCallback(opcListener)
    }

    override fun onPause() {
        super.onPause()
        loadGrid!!.setOnClickListener(null)
        share!!.setOnClickListener(null)
        // Unregistering here balances the registration in onResume, so the callback is never added
        // twice.
        mImagePager?.unregisterOnPageChangeCallback(opcListener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, or this cast throws.
        mActivity = context as Activity
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the page index and current image URL; onCreateView reads KEY_URL back.
        outState.putInt(KEY_CURRENT_POSITION, selectedPosition)
        outState.putString(KEY_URL, urlFoto)
        super.onSaveInstanceState(outState)
    }

    /**
     * Supplies one GalleryPageFragment per pager item: a single page, or a spread with an optional
     * left and right page.
     */
    private inner class ZoomImagePagerAdapter(
        fm: Fragment,
        f: Array<Foto>,
        h: Int,
        private val viewType: Int
    ) : FragmentStateAdapter(fm) {
        private var total = 0
        private val fotosUrls = ArrayList<String>()
        private val fotosL = ArrayList<String>()
        private val fotosR = ArrayList<String>()
        override fun getItemCount(): Int {
            return total
        }

        override fun createFragment(position: Int): Fragment {
            return if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) {
                GalleryPageFragment.getInstance(fotosUrls[position], position, 0f, viewType, null)
            } else {
                // Spread p>0 shows fotosL[p-1], page 2p-1, on the left and fotosR[p], page 2p, on
                // the right when that page exists; spread 0 has only page 0 on the right.
                val foolocalUrlL = if (position > 0) fotosL[position - 1] else null
                val foolocalUrl2: String? = if (position < fotosR.size) fotosR[position] else null
                GalleryPageFragment.getInstance(foolocalUrl2, foolocalUrlL, position, 0f, viewType, null)
            }
        }

        init {
            if (viewType == GalleryPageFragment.KEY_IS_VIEW_INDIVIDUAL_IMG) {
                var i = 0
                while (i < f.size) {
                    fotosUrls.add(f[i].imageUrl!!)
                    i++
                }
                total = fotosUrls.size
            } else {
                // Odd pages go on the left, even pages on the right; the first spread has no left page
                var i = 0
                // With 5 pages, fotosL gets pages 1 and 3 and fotosR gets pages 0, 2 and 4, giving
                // 3 spreads. With 4 pages, fotosR gets 0 and 2, so the last spread has no right
                // page.
                var x = 1
                while (i <= f.size) {
                    if (x < f.size) {
                        fotosL.add(f[x].imageUrl!!)
                    }
                    if (i < f.size) {
                        fotosR.add(f[i].imageUrl!!)
                    }
                    i += 2
                    x += 2
                }
                // One spread per left page plus the opening spread: 5 pages give 2+1 = 3.
                total = fotosL.size + 1
            }
        }
    }

    companion object {
        private const val TAG = "ImpresaPaginaFragment"
        private const val KEY_CURRENT_POSITION = "IMP.key_current_position"
        private const val KEY_URL = "IMP.key_url"
        /**
         * Lives in the companion, so every instance shares it and it outlives a recreated fragment
         * within the same process.
         */
        var selectedPosition = 0
        /**
         * Packs the section, position and section id into the arguments under the keys restoreData
         * reads.
         */
        fun getInstance(
            seccionImpresa: SeccionImpresa?,
            position: Int,
            idSeccion: String?
        ): ImpresaPaginaFragment {
            val f = ImpresaPaginaFragment()
            val b = Bundle()
            b.putSerializable("IPA.key_seccion_impresa", seccionImpresa)
            b.putInt("IPA.key_position", position)
            b.putString("IPA.key_id_seccion", idSeccion)
            f.arguments = b
            return f
        }
    }
}
