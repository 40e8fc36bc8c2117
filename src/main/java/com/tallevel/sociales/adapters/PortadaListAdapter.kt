/*
 * Binds a front-page list of spacers, headers, articles, ads and horizontal rails into
 * RecyclerView rows, picking each row's layout and bind method from the item's hub style id.
 * swapData rebuilds the inherited lstArticulos through the base class's filter, order, header,
 * rail, style and overscroll steps, records the large-hub position, then notifies. getItemViewType
 * returns the style id, onCreateViewHolder inflates a layout with a preset height for it, and
 * onBindViewHolder dispatches on the same id, often overriding that height. The click listeners
 * are built once in init and find their item through the list position stored in the clicked
 * view's tag, so each bind must set that tag. release empties the list and drops the inflater,
 * after which swapData's inflater!! would throw.
 */
package com.tallevel.sociales.adapters

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.ProgramActivity
import com.tallevel.sociales.objects.Anuncio
import com.tallevel.sociales.objects.ArticuloAir
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloHeader
import com.tallevel.sociales.objects.ArticuloRiel
import com.tallevel.sociales.objects.Header
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso
import java.util.Locale

/**
 * The inflater supplies both the row views and the Context for all sizing in init; nightMode is
 * handed to setNightMode, and idSeccion is stored in the inherited idSeccion and later passed to
 * RielAdapter as text.
 */
class PortadaListAdapter(
    inflater: LayoutInflater,
    nightMode: Boolean,
    idSeccion: Int
) : PortadaAdapter<PortadaListAdapter.ViewHolder>() {
    /**
     * Nullable because release sets it to null; every use dereferences it with !!.
     */
    private var inflater: LayoutInflater?

    // ocListener is the listener used in items. Listener for the header is later.
    private var ocListener: OnClickListener? = null

    /**
     * Hides the summary when a touch ends; attached only to article rows whose summary is hidden
     * by default.
     */
    private var otListener: OnTouchListener? = null
    /**
     * Computed once in init from the screen width, so rows keep these pixel sizes until the
     * adapter is rebuilt.
     */
    private val cellWidth: Int
    private val cellHeight: Int
    private val itemWidth: Int
    /**
     * With a 1080 px wide screen: 1080 * 0.66 = 712.8, truncated to 712.
     */
    private val itemHeight: Int
    /**
     * Equals the full screen width, because HEIGHT_FACTOR_LARGE is 1.0.
     */
    private val itemHeightLarge: Int
    /**
     * The same factor as itemHeight; it is used for rail rows (style 90 and 140).
     */
    private val rielHeight: Int
    /**
     * swapData sets this to the first style-110 index, and only when no header was inserted; the
     * default bind branch gives that row itemHeightLarge.
     */
    private var bigHubPos = RecyclerView.NO_POSITION
    /**
     * Set to 0 when resizeIcons is false; the 0 is then passed to resize for the media icon.
     */
    private val iconSize: Int
    private val iconLargeSize: Int
    private val sizeIconFree: Int
    /**
     * Opens the program screen for the GrVideo of the item whose position is in the clicked view's
     * tag.
     */
    private var oclGrVideo: OnClickListener? = null
    private var nombreSeccion: String? = null
    /**
     * The color applied to part of the fixed title in bindRielTopCinco.
     */
    private val topCincoColor: Int
    /**
     * Stays transparent unless the config key list_margin_color holds a parseable color; it is
     * passed to setTopOverscroll when a legacy ad resizes.
     */
    var overScrollColor: Int = Color.TRANSPARENT

    /**
     * One holder type serves every layout, so each lookup is null when the inflated layout lacks
     * that id, and binds must use safe calls.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup
        val containerText: ViewGroup?
        val imgThumb: AppCompatImageView?
        val imgMedia: AppCompatImageView?
        val imgHeader: AppCompatImageView?
        val imgLogo: AppCompatImageView?
        val imgGrVideo: AppCompatImageView?
        val imgFotos: AppCompatImageView?
        val imgVideos: AppCompatImageView?
        val imgMore: AppCompatImageView?
        val imgPlecaVideo: AppCompatImageView?
        val imgFreeAccess: AppCompatImageView?
        val txtAuthor: TextView?
        val txtDescription: TextView?
        val txtTitle: TextView?
        val txtRielTitle: TextView?
        val bkgRielTitle: View?
        val txtSummary: TextView?
        val txtCategory: TextView?
        val txtHour: TextView?
        val txtProgram: TextView?
        val rvRiel: RecyclerView?
        val readerVeil: View?
        val imgRielGrVideo: AppCompatImageView?

        init {
            // The row's root view must be a ViewGroup, or this cast throws ClassCastException.
            this.container = v as ViewGroup
            // Despite its name, this is an inner view with id container; container above is the
            // root.
            this.containerText = v.findViewById(R.id.container)
            this.imgThumb = v.findViewById(R.id.img_item_thumb)
            this.imgMedia = v.findViewById(R.id.img_hub_play)
            this.imgHeader = v.findViewById(R.id.ivPhoto)
            this.imgLogo = v.findViewById(R.id.ivLogoPrograma)
            this.imgGrVideo = v.findViewById(R.id.img_gr_video)
            this.imgFotos = v.findViewById(R.id.img_fotos)
            this.imgVideos = v.findViewById(R.id.img_videos)
            this.imgPlecaVideo = v.findViewById(R.id.img_item_pleca_video)
            this.imgMore = v.findViewById(R.id.img_item_more)
            this.imgFreeAccess = v.findViewById(R.id.img_item_free_access)
            this.txtAuthor = v.findViewById(R.id.txt_item_author)
            this.txtDescription = v.findViewById(R.id.tvProgramDescription)
            this.txtTitle = v.findViewById(R.id.txt_item_title)
            this.txtRielTitle = v.findViewById(R.id.txt_riel_title)
            this.bkgRielTitle = v.findViewById(R.id.bkg_riel_title)
            this.txtSummary = v.findViewById(R.id.txt_item_summary)
            this.txtCategory = v.findViewById(R.id.txt_item_category)
            this.txtHour = v.findViewById(R.id.txt_item_hour)
            this.txtProgram = v.findViewById(R.id.tvNombrePrograma)
            this.rvRiel = v.findViewById(R.id.rv_item)
            this.readerVeil = v.findViewById(R.id.reader_veil)
            // Looks up the same id as imgGrVideo, so both fields refer to the same view.
            this.imgRielGrVideo = v.findViewById(R.id.img_gr_video)
        }
    }

    /**
     * Binds program and opinion headers (styles 10 and 12); the program name is shown when there
     * is no logo or the style is 12.
     */
    private fun bindHeader(header: ArticuloHeader, vh: ViewHolder, position: Int) {
        val existeLogo = !isNullorEmpty(header.logoUrl)

        // set the logo
        if (header.hubInfo!!.styleId == 12) {
            // For style 12 the logo goes through setImage even when the URL is empty; other styles
            // load it with Picasso only when a URL exists.
            setImage(vh.imgLogo, header.logoUrl)
        } else if (vh.imgLogo != null && existeLogo) {
            Picasso.get().load(header.logoUrl).into(vh.imgLogo!!)
        }

        setImage(vh.imgHeader, header.headerUrl)
        setText(vh.txtProgram, header.name)
        setText(vh.txtDescription, header.description)
        setVisibility(
            vh.txtDescription,
            if (isNullorEmpty(header.description)) View.GONE else View.VISIBLE
        )
        setVisibility(vh.imgLogo, if (existeLogo) View.VISIBLE else View.GONE)
        setVisibility(
            vh.txtProgram,
            if (!existeLogo || (header.hubInfo!!.styleId == 12)) View.VISIBLE else View.GONE
        )

        // GRVideo click listener only if it is not the Program Header
        val gravideo = header.grVideo
        // Position 0 is excluded so the header at the top of the list gets no GrVideo click; the
        // tag lets oclGrVideo find this item.
        if (position != 0 && gravideo != null && !isNullorEmpty(gravideo.feedUrl)) {
            vh.container.tag = position
            vh.container.setOnClickListener(oclGrVideo)
        }
    }

    /**
     * Binds article rows for every style without a dedicated branch; hubHeight is the row height
     * that onBindViewHolder just chose and is also used for the thumbnail.
     */
    private fun bindArticulo(
        a: ArticuloBase, vh: ViewHolder,
        position: Int, viewType: Int, hubHeight: Int
    ) {
        val context = vh.container.context
        val hubInfo = a.hubInfo
        val mediaResource = getMediaIcon(a.tipo)
        val style = a.hubInfo!!.style!!
        val properties = style.properties
        // The summary stays visible in reader mode, when the summary view's tag is "always", or
        // when the article has no image to fill the row.
        var showSummary = (_readerMode || ("always" == getTag(vh.txtSummary))
                || isNullorEmpty(a.imagenUrl))
        // The free-access icon appears only for users without a subscription and only on items
        // with libre == 1.
        val showLock = !existeSuscripcion && (a.libre == 1)
        val showMedia = a.getMediaIconRes() != 0
        val showComment = (a.totalComentarios?.toIntOrNull() ?: 0) >= 10
        val esGrVideo = a.grVideo != null
        val borderColor = a.hubInfo!!.borderColor
        val borderSize = this.borderSize
        // The first row uses the larger icon: on a 1080 px screen with resizeIcons, 1080 * 0.24 =
        // 259 px against 1080 * 0.2 = 216 px.
        val imageSize = (if (position == 0) iconLargeSize else iconSize)

        // Child article title by properties
        if (properties.containsKey("title")) {
            // The title properties from the hub style are passed to setText together with the
            // text.
            setText(vh.txtTitle, a.titulo, properties["title"])
        } else {
            setText(vh.txtTitle, a.titulo)
        }
        setTextColor(vh.txtTitle, getTitleColor())

        // Child article summary by properties
        if (properties.containsKey("resume")) {
            setText(vh.txtSummary, a.resumen, properties["resume"])
        } else {
            setText(vh.txtSummary, a.resumen)
        }
        setTextColor(vh.txtSummary, getSummaryColor())

        // Child article author
        setText(vh.txtAuthor, a.autor)
        setVisibility(
            vh.txtAuthor,
            if (!isNullorEmpty(a.autor)) View.VISIBLE else View.GONE
        )

        // Child article date
        setText(vh.txtHour, a.fechaPub)
        setVisibility(vh.txtSummary, if (showSummary) View.VISIBLE else View.GONE)
        setVisibility(vh.imgMedia, if (showMedia) View.VISIBLE else View.GONE)

        // Child article thumbnail
        setImage(vh.imgThumb, a, itemWidth, hubHeight, 1)

        // Child article video icon
        setVectorImage(vh.imgMedia, mediaResource)
        // GrVideo items get a fixed ICON_MEDIA_SIZE dp icon converted to pixels; other items use
        // the position-based size.
        resize(
            vh.imgMedia,
            if (esGrVideo) Utils.dpToPx(context, ICON_MEDIA_SIZE) else imageSize,
            if (esGrVideo) Utils.dpToPx(context, ICON_MEDIA_SIZE) else imageSize
        )

        // Background, colors and color
        if (vh.containerText != null) {
            vh.containerText!!.setBackgroundResource(getBkgResId())
        }
        vh.container.setBackgroundColor(this.colorHub)
        // Vertical padding only, so the hub color shows as a band above and below the row.
        vh.container.setPadding(0, borderSize, 0, borderSize)

        // Click
        vh.container.setOnClickListener(ocListener)

        // Long click shows the summary
        vh.container.setLongClickable(true)
        // Long press reveals the summary only when CierreApp.statusNavegacion is "1"; returning
        // true marks the long press as handled in both cases, so the click listener does not also
        // fire.
        vh.container.setOnLongClickListener(OnLongClickListener { layout ->
            if (CierreApp.statusNavegacion == "1") {
                layout.findViewById<View>(R.id.txt_item_summary).visibility = View.VISIBLE
            }
            true
        })

        // Touch listener hides the summary when the touch ends
        vh.container.setOnTouchListener(if (!showSummary) otListener else null)

        setVisibility(vh.txtHour, if (esGrVideo) View.GONE else View.VISIBLE)
        // The photo-gallery icon shows for one or more galleries or for modoFG == 1, and never on
        // GrVideo items.
        setVisibility(
            vh.imgFotos,
            (if (!esGrVideo && ((a.totalFotogalerias >= 1) || (a.modoFG == 1))) View.VISIBLE else View.GONE)
        )
        setVisibility(
            vh.imgVideos,
            (if (!esGrVideo && (a.totalVideos >= 1)) View.VISIBLE else View.GONE)
        )
        setVisibility(vh.imgMore, if (esGrVideo) View.VISIBLE else View.GONE)
        setVisibility(vh.imgFreeAccess, if (showLock) View.VISIBLE else View.GONE)
        if (a.grVideo != null) Log.i("PortadaAdapter", "GrVideo")

        if (vh.txtCategory != null) {
            // The category label doubles as the GrVideo program name, uppercased with Locale.ROOT
            // and drawn with the hub's text and background colors.
            vh.txtCategory.setVisibility(if (esGrVideo) View.VISIBLE else View.GONE)
            setText(
                vh.txtCategory, (if (esGrVideo) a.grVideo!!.nombre!!
                    .uppercase(Locale.ROOT) else ""), hubInfo!!.textColor, hubInfo.color
            )

            // The position tag is what oclGrVideo reads to look up the item.
            vh.txtCategory.setTag(position)
            vh.txtCategory.setOnClickListener(if (esGrVideo) oclGrVideo else null)
        }

        if (vh.imgMore != null) {
            vh.imgMore.setTag(position)
            vh.imgMore.setVisibility(if (esGrVideo) View.VISIBLE else View.GONE)
            vh.imgMore.setOnClickListener(if (esGrVideo) oclGrVideo else null)
        }

        // This layout's video strip is always hidden here; only bindArticuloList shows it.
        setVisibility(vh.imgPlecaVideo, View.GONE)

        // Reader Mode
        if (vh.readerVeil != null) {
            // The veil shows only in reader mode, and its color follows night mode.
            vh.readerVeil.setVisibility(if (!_readerMode) View.GONE else View.VISIBLE)
            if (_readerMode) {
                vh.readerVeil.setBackgroundColor(if (_nightMode) colorVeilDark else colorVeilLight)
            }
        }
    }

    /**
     * Binds list-style rows (style 30); unlike bindArticulo it sets no tags on child views and no
     * long-press or touch handling.
     */
    private fun bindArticuloList(
        a: ArticuloBase,
        vh: ViewHolder,
        position: Int,
        viewType: Int
    ) {
        val showMedia = a.getMediaIconRes() != 0
        val showComment = (a.totalComentarios?.toIntOrNull() ?: 0) >= 10
        val showLock = !existeSuscripcion && (a.libre == 1)

        // Height wraps its content
        vh.container.layoutParams.height = -2

        // Listeners
        vh.container.setOnClickListener(ocListener)

        setImage(vh.imgThumb, a, itemWidth, itemHeight, 1)
        setText(vh.txtTitle, a.titulo)
        setText(vh.txtCategory, a.categoria)
        setText(vh.txtHour, a.fechaPub)

        // The video strip shows only for tipo == 2.
        setVisibility(vh.imgPlecaVideo, if (a.tipo == 2) View.VISIBLE else View.GONE)
        setVectorImage(vh.imgMedia, a.getMediaIconRes())
        setVisibility(vh.imgMedia, if (showMedia) View.VISIBLE else View.GONE)
        setVisibility(
            vh.imgFotos,
            (if ((a.totalFotogalerias >= 1)) View.VISIBLE else View.GONE)
        )
        setVisibility(
            vh.imgVideos,
            (if ((a.totalVideos >= 1)) View.VISIBLE else View.GONE)
        )

        setVisibility(vh.imgFreeAccess, if (showLock) View.VISIBLE else View.GONE)
    }

    /**
     * Fills an ad row (style 150), either with a legacy Advertisement sized by its own callback or
     * with an AdvertisementNexus view.
     */
    private fun bindAd(a: Anuncio, vh: ViewHolder, position: Int) {
        val context = vh.container.context
        val dataManager = Utils.getDataManager(context)
        val densidad = Screen.getDensidad(context)
        val hubInfo = a.hubInfo!!
        val borderColor = hubInfo.borderColor
        val borderSize = this.borderSize
        // The ad URL is given a size in density-independent units: 1080 x 712 px at density 3
        // becomes 360 x 237.
        val adUrl = Utils.processAdUrl(
            context, a.url, (itemWidth / densidad).toInt(), (itemHeight / densidad).toInt(),
            nombreSeccion, null
        )
        val ignoreDomains = dataManager.getConfig("ignore_domains")

        // A recycled row may still hold an earlier ad, so its children are cleared before a new
        // one is added; with a null adConfig the row stays empty.
        vh.container.removeAllViews()

        val adConfig = dataManager.getAdConfig(a.arrNexusIndex, a.url, a.adType, 0)

        if (adConfig != null) {
            val adUseLegacy = "1" == dataManager.getConfig("ad_use_legacy")
            adConfig.posicion = "portada"

            // The legacy path is used when config ad_use_legacy is "1" or the ad config has no
            // placements.
            if (adUseLegacy || !adConfig.hasPlacements()) {
                val listener: ADListener = object : ADListener {
                    override fun refreshView(advert: BaseAdvertisement) {
                        // The ad reports its HTML size in dp, which is scaled to pixels: 250 at
                        // density 3 gives 750.
                        val realheight = (advert.getHtmlHeight() * densidad).toInt()
                        val realwidth = (advert.getHtmlWidth() * densidad).toInt()
                        if (position < maxIndexToAddToolbarOverscroll) {
                            setTopOverscroll(toolBarH, overScrollColor)
                        }
                        // The row is resized only if this ad is still inside this holder's
                        // container, since the holder may have been rebound to another item by the
                        // time the callback runs.
                        if ((vh.container === advert.getViewParent())) {
                            vh.container.layoutParams.height =
                                vh.container.paddingTop + realheight
                            (advert as Advertisement).layoutParams.height = realheight
                        }
                        vh.container.requestLayout()
                        advert.setDimens(realwidth, realheight)
                    }

                    override fun onADSuccess(advert: BaseAdvertisement) {}
                }

                val nexusAdUrl = adUrl
                val advertisement = Advertisement.getInstance(
                    context,
                    nexusAdUrl, null, listener, ignoreDomains, a.isPromo
                )

                advertisement.getView().setBackgroundColor(Color.WHITE)
                // Both the ad view and the row start at zero height, so nothing shows until
                // refreshView supplies the real size.
                advertisement.getView().layoutParams.height = 0
                vh.container.layoutParams.height = 0
                vh.container.addView(advertisement)
                if (!isNullorEmpty(borderColor)) {
                    // parseColor accepts strings such as #RRGGBB; here the color shows through the
                    // padding on all four sides as a border.
                    vh.container.setBackgroundColor(Color.parseColor(borderColor))
                    vh.container.setPadding(
                        borderSize,
                        borderSize,
                        borderSize,
                        borderSize
                    )
                }
            } else {
                // Nexus path: the view fills its parent, and the row height is taken from the
                // nexus for the full screen width.
                adConfig.setOpenExBrowser(dataManager.getConfig("ad_open_browser"))
                adConfig.useRandomDelay = true
                val nexus = AdvertisementNexus.Companion.getInstance(context, adConfig)
                nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(nexusAd: AdvertisementNexus?) {
                    }

                    override fun onAdFailed() {
                    }
                })

                // Ajustar el tamaño de Nexus al padre
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                nexus.setLayoutParams(params)

                // Try to ensure the parent is the full ad width & height
                vh.container.layoutParams.height = nexus.getAdHeight(Screen.getWidth(context))
                // Any nexus left in this recycled container is destroyed before the new one is
                // added; onViewRecycled does the same.
                AdvertisementNexus.Companion.destroyNexus(vh.container)
                vh.container.addView(nexus)
            }
        }
    }

    /**
     * Binds a horizontal rail (style 140) with a new inner adapter and layout manager on every
     * bind.
     */
    private fun bindRiel(
        riel: ArticuloRiel,
        vh: ViewHolder, position: Int
    ) {
        val hubInfo = riel.hubInfo!!
        val childs = riel.childs
        val borderColor = riel.hubInfo!!.borderColor
        val hasCustomBackground = !isNullorEmpty(borderColor)
        val isInjected = riel.isInjected
        // Top and bottom padding appears only when the hub has a border color, which also serves
        // as the background color.
        val borderSize = (if (hasCustomBackground) this.borderSize else 0)

        // Paint hub info and padding
        vh.container.setBackgroundColor(if (riel.hubInfo?.hasCustomBkgColor() == true) Color.parseColor(
            borderColor
        ) else colorHub)
        vh.container.setPadding(0, borderSize, 0, borderSize)

        // Inner cell height: 712 / 0.8 = 890 px on a 1080 px screen.
        val c_height = (rielHeight / ASPECT_HUB_RIEL).toInt()

        // Injected rails build their adapter from the GrVideo program id and images; other rails
        // get a copy of their child list and the section id.
        val adapter = if (riel.isInjected) {
            getRielAdapter(
                inflater!!, c_height, riel.grVideo!!.idPrograma.toString(), riel.grVideo,
                riel.imagenUrl, riel.logoUrl
            )
        } else RielAdapter(
            inflater!!, childs?.toMutableList(),
            c_height, resizeIcons, idSeccion.toInt().toString()
        )

        setText(vh.txtRielTitle, riel.titulo, hubInfo.textColor, hubInfo.color)
        setBkgColor(vh.bkgRielTitle, hubInfo.color)

        vh.rvRiel?.setAdapter(adapter)
        vh.rvRiel?.let {
            it.setLayoutManager(LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false))

        }

        // Program link for GrVideo rails
        val esGrVideo = riel.grVideo != null && !isNullorEmpty(riel.grVideo!!.feedUrl)
        // The program link icon and the title click work only for rails that are not injected and
        // whose GrVideo has a feed URL.
        vh.imgGrVideo?.visibility = if (!isInjected && esGrVideo) View.VISIBLE else View.GONE
        vh.imgGrVideo?.tag = position
        vh.imgGrVideo?.setOnClickListener(if (!isInjected && esGrVideo) oclGrVideo else null)

        vh.txtRielTitle?.tag = position
        vh.txtRielTitle?.setOnClickListener(if (!isInjected && esGrVideo) oclGrVideo else null)

        // Injected rails show no title.
        vh.txtRielTitle?.visibility = if (isInjected) View.GONE else View.VISIBLE
    }

    /**
     * Binds the style-90 rail, whose title is fixed and whose inner items come from a.topCinco.
     */
    private fun bindRielTopCinco(vh: ViewHolder, a: ArticuloRiel) {
        val hubInfo = a.hubInfo
        val esGrVideo = (a.grVideo != null && !isNullorEmpty(a.grVideo!!.feedUrl))
        val isInjected = a.isInjected

        val adapter = TopCincoAdapter(inflater, a.topCinco)

        // Colorear parte de este titulo
        val title: CharSequence = "TOP CINCO FOTOTIENDA"
        // Aplica el color al texto
        val spannable: Spannable = SpannableString(title)
        // The exclusive range 4 to 9 covers characters 4 through 8, the second word of the title.
        spannable.setSpan(ForegroundColorSpan(topCincoColor), 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Asigna el texto con el color aplicado al TextView
        vh.txtRielTitle?.setText(spannable)
        (vh.txtRielTitle?.parent as ViewGroup).setBackgroundColor(Color.BLACK)
        vh.rvRiel?.setBackgroundColor(Color.WHITE)
        // The title's width is set to the cell height.
        vh.txtRielTitle?.setWidth(cellHeight)
        vh.rvRiel?.setAdapter(adapter)
        vh.rvRiel?.let {
            it.setLayoutManager(LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false))

        }
        vh.rvRiel?.setHasFixedSize(true);

        // Program link for GrVideo rails
        vh.imgRielGrVideo?.visibility =  if (!isInjected && esGrVideo) View.VISIBLE else View.GONE
        // The tag is the item's own index instead of the adapter position, so oclGrVideo finds the
        // right item only if that index matches its place in lstArticulos.
        vh.imgRielGrVideo?.tag = a.index
        vh.imgRielGrVideo?.setOnClickListener(if (!isInjected && esGrVideo) oclGrVideo else null)

        vh.txtRielTitle?.tag = a.index
        vh.txtRielTitle?.setOnClickListener(if (!isInjected && esGrVideo) oclGrVideo else null)

        vh.txtRielTitle?.visibility = if (isInjected) View.GONE else View.VISIBLE
    }

    /**
     * Reports 0 after release, when the list is null.
     */
    override fun getItemCount(): Int {
        return this.lstArticulos?.size ?: 0
    }

    /**
     * Destroys any nexus ad in the row before it is reused.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        AdvertisementNexus.Companion.destroyNexus(holder.container)
        super.onViewRecycled(holder)
    }

    /**
     * The hub style id is the view type; every item and its hubInfo must be non-null by now.
     */
    override fun getItemViewType(position: Int): Int {
        val item = lstArticulos!![position]!!
        return item.hubInfo!!.styleId
    }

    /**
     * Maps style ids to layouts, with unknown ids falling back to hub_style_secundaria; 90 and 140
     * start at rielHeight and all others at itemHeight.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var layout = -1
        var height = itemHeight


        Log.v("PortadaListA", "Going to inflate " + viewType)
        when (viewType) {
            1 -> layout = R.layout.hub_style_air
            10 -> layout = R.layout.item_header_programa
            12 -> layout = R.layout.item_opinion_header
            30 -> layout = R.layout.hub_style_list
            90, 140 -> {
                height = rielHeight; layout = R.layout.hub_style_riel
            }

            100 -> layout = R.layout.list_style_principal
            110 -> layout = R.layout.hub_style_fotonota
            130 -> layout = R.layout.hub_style_opinion_list
            134 -> layout = R.layout.item_opinion_hub
            150 -> layout = R.layout.hub_style_promo
            160 -> layout = R.layout.hub_style_video_ppal
            190, 191 -> layout = R.layout.hub_style_breaking_news_list
            122 -> layout = R.layout.hub_style_secundaria_carton
            else -> layout = R.layout.hub_style_secundaria
        }

        val v = inflater!!.inflate(layout, parent, false)
        val vh = ViewHolder(v)

        vh.container.layoutParams.height = height

        return vh
    }

    /**
     * The position tag is set before binding because ocListener and the long-press code depend on
     * it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        Log.i("PortadaAdapter", "onBindViewHolder() pos:" + position + " " + "viewType:" + viewType)

        holder.container.setTag(position)

        when (viewType) {
            // Style 1 is a spacer whose height and color come from the item itself.
            1 -> {
                val air = lstArticulos!![position] as ArticuloAir

                // Establecer tamaño de respiro por articulo o padding
                val heightAir = air.height

                holder.container.layoutParams.height = heightAir

                holder.container.setBackgroundColor(air.color)
            }

            10, 12 -> bindHeader(lstArticulos!![position] as ArticuloHeader, holder, position)
            30 -> bindArticuloList(lstArticulos!![position]!!, holder, position, viewType)
            90 -> bindRielTopCinco(holder, lstArticulos!![position] as ArticuloRiel)
            // A style-140 item that is not a rail is collapsed to zero height and logged with its
            // id, so it takes no space.
            140 -> if (lstArticulos!![position] is ArticuloRiel) {
                holder.container.layoutParams.height = rielHeight
                bindRiel(lstArticulos!![position] as ArticuloRiel, holder, position)
            } else {
                holder.container.layoutParams.height = 0
                val a = lstArticulos!![position]!!
                Log.e("PortadaAdapter", "id colision: " + a.id)
            }

            150 -> bindAd(lstArticulos!![position] as Anuncio, holder, position)
            else ->

            {
                // Default branch: a row is large when it is the big-hub position, when its
                // tipoFormato contains "grande", or when it sits at
                // maxIndexToAddToolbarOverscroll.
                val a = lstArticulos!![position]!!

                val hasImg = if (a.tipoFormato != null)
                    a.tipoFormato!!.contains("grande") else false

                val hasToolbar =
                    if (maxIndexToAddToolbarOverscroll == position) true else false

                val h =
                    if (position == bigHubPos || hasImg || hasToolbar) itemHeightLarge else itemHeight

                holder.container.layoutParams.height = h
                bindArticulo(
                    lstArticulos!![position]!!, holder, position,
                    viewType, h
                )
            }
        }
    }

    /**
     * Runs the base release, empties and drops the list, and notifies so the RecyclerView shows no
     * rows before the inflater is released.
     */
    override fun release() {
        super.release()
        if (lstArticulos != null) {
            lstArticulos!!.clear()
            lstArticulos = null
        }
        notifyDataSetChanged()
        this.inflater = null
    }

    init {
        this.idSeccion = idSeccion
        // All sizes below come from this Context and the data manager's config.
        val context = inflater.getContext()
        val dataManager = Utils.getDataManager(context)

        this.inflater = inflater
        topCincoColor = ContextCompat.getColor(context, R.color.FotoTienda_txt_riel)
        // SINGLE_COLUMN is 1, so a cell is as wide as the screen; cellHeight uses the config
        // aspecto_celda, or 0.66 when it can't be parsed.
        cellWidth = Screen.getWidth(context) / SINGLE_COLUMN
        cellHeight = (cellWidth * Utils.parseFloat(
            dataManager.getConfig("aspecto_celda"),
            CELL_ASPECT
        )).toInt()
        // init(context) runs before the item and icon sizes below are computed.
        init(context)
        itemWidth = Screen.getWidth(context)
        itemHeight = (itemWidth * HEIGHT_FACTOR).toInt()
        itemHeightLarge = (itemWidth * HEIGHT_FACTOR_LARGE).toInt()
        rielHeight = (itemWidth * HEIGHT_FACTOR_RIEL).toInt()
        iconSize = (if (resizeIcons) (itemWidth * 0.2).toInt() else 0)
        iconLargeSize = (if (resizeIcons) (itemWidth * 0.24).toInt() else 0)
        sizeIconFree = (itemWidth * 0.3).toInt()
        this.colorVeilLight = (
            ResourcesCompat.getColor(
                context.resources,
                R.color.hub_veil_light, null
            )
        )
        this.colorVeilDark = (
            ResourcesCompat.getColor(
                context.resources,
                R.color.hub_veil_dark, null
            )
        )

        // SET OVERSCROLL COLOR
        try {
            val ovColorStr = dataManager.getConfig("list_margin_color")
            if (!Utils.isNullOrEmpty(
                    ovColorStr
                )
            ) {
                this.overScrollColor = Color.parseColor(ovColorStr)
            }
        } catch (iae: IllegalArgumentException) {
            Log.w("PortadaListAdapter", "IAE parsing overscroll color " + iae.message)
        }

        // Listeners
        setupListeners()

        setNightMode(nightMode)
    }

    /**
     * Rebuilds the whole list; the steps run in order, each working on the list the previous one
     * left.
     */
    override fun swapData(
        articulos: List<ArticuloBase>, header: Header?,
        addRieles: Boolean
    ) {
        val context = inflater!!.getContext()
        // A new list replaces the old one before it is filled.
        lstArticulos = mutableListOf<ArticuloBase>()

        // The third argument tells the base class whether this user profile should see ads.
        filterArticles(
            1,
            articulos,
            Utils.showAdsByUserProfile(context, 2)
        )
        orderArticles(1)


        val addedHeader = insertHeader(header)

        if (addRieles) {
            insertRieles(context)
        }

        this.setStyles(context, 1)

        addOverscrolls()

        // Get the biggest hub position
        if (!addedHeader) {
            for (i in 0..<lstArticulos!!.size) {
                val hubInfo = lstArticulos?.get(i)?.hubInfo
                if (hubInfo != null && hubInfo.styleId == 110) {
                    bigHubPos = i
                    break
                }
            }
        }

        notifyDataSetChanged()
    }

    private fun setupListeners() {
        // Opens the article at the tagged position; negative tags are ignored.
        ocListener = OnClickListener { v ->
            val i = v.getTag() as Int

            if (i >= 0) {
                openArticle(v.getContext(), i)
            }
        }

        oclGrVideo = OnClickListener { v ->
            val i = v.getTag() as Int
            // The tag must be a valid index into lstArticulos, or this lookup throws.
            val a = lstArticulos!![i]!!
            val grVideo = a.grVideo

            if (grVideo != null && !Utilities.isNullorEmpty(grVideo.feedUrl)) {
                ProgramActivity.open(
                    v.getContext(), grVideo.idPrograma.toString(),
                    grVideo.feedUrl
                )
            }
        }

        // Forwards each event to the view's own onTouchEvent first so clicks and long presses
        // still work, then hides the summary on ACTION_UP or ACTION_CANCEL.
        otListener = object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                v?.onTouchEvent(event)

                val summary = v?.findViewById<TextView?>(R.id.txt_item_summary)
                if ((event != null && event.getAction() == MotionEvent.ACTION_UP) || (event != null && event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    if (summary != null) {
                        summary.setVisibility(View.GONE)
                    }
                    // Returning true marks the up or cancel event as handled; every other action
                    // returns false.
                    return true
                }
                return false
            }
        }
    }

    companion object {
        /**
         * The default cell aspect used when the config value aspecto_celda can't be parsed.
         */
        private const val CELL_ASPECT = 0.66f
        private const val HEIGHT_FACTOR = 0.66
        private const val HEIGHT_FACTOR_LARGE = 1.0
        /**
         * Rails use the same height factor as regular items.
         */
        private const val HEIGHT_FACTOR_RIEL = HEIGHT_FACTOR
        /**
         * Dividing by 0.8 makes the inner rail cells 1.25 times the rail height.
         */
        private const val ASPECT_HUB_RIEL = 0.8

        private const val SINGLE_COLUMN = 1

        // Size in circular image media by default
        private const val ICON_MEDIA_SIZE = 60
    }
}
