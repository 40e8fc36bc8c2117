/*
 * Binds a list of ArticuloBase items to RecyclerView rows for a front-page grid, and gives the
 * concrete adapters shared view helpers to use in their view holders. init reads colors, image
 * sizes, a font floor and feature flags from resources and the data manager. filterArticles,
 * orderArticles, setStyles, insertHeader, insertRieles and addOverscrolls then reshape
 * lstArticulos for a given column count. orderArticles, setStyles and insertRieles dereference
 * each item's hubInfo with !!, so they expect a list already passed through filterArticles, which
 * keeps only items that have a hubInfo. The overscroll setters later resize the ArticuloAir spacer
 * items that addOverscrolls places at both ends, and riel sub-adapters are cached per section id
 * until release.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat.getColor
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.tallevel.grdroid.utilerias.Utilities.Companion.loadImage
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.ArticuloAir
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloHeader
import com.tallevel.sociales.objects.ArticuloRiel
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.GrVideo
import com.tallevel.sociales.objects.Header
import com.tallevel.sociales.objects.HubInfo
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.objects.Style
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.utils.Utils.coarseInt
import com.tallevel.sociales.utils.Utils.dpToPx
import com.tallevel.sociales.utils.Utils.fromHtml
import com.tallevel.sociales.utils.Utils.getDataManager
import com.tallevel.sociales.utils.Utils.getDownloadImageWidth
import com.tallevel.sociales.utils.Utils.getPattern
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class PortadaAdapter<HOLDER : RecyclerView.ViewHolder>
    : RecyclerView.Adapter<HOLDER>() {

    companion object {

        const val TAG = "PortadaAdapter"

        /**
         * View type ids for rows; the values from 90 to 180 match the style ids that getStyleName
         * maps to style names.
         */
        const val TYPE_RIEL_TOPCINCO = 90
        const val TYPE_PRINCIPAL = 100
        const val TYPE_PRINCIPAL_LARGE = 101
        const val TYPE_FOTONOTA = 110
        const val TYPE_SECUNDARIA = 120
        const val TYPE_SECUNDARIA_CARTON = 122
        const val TYPE_OPINION = 130
        const val TYPE_RIEL = 140
        const val TYPE_INCLUDE = 150
        const val TYPE_VIDEO_TV_PRINCIPAL = 160
        const val TYPE_VIDEO_TV_PROGRAMA = 170
        const val TYPE_VIDEO_TV = 180
        const val TYPE_BREAKING = 190
        const val TYPE_BREAKING_MOURNFUL = 191
        const val TYPE_OPINION_RIEL = 132
        const val TYPE_OPINION_PORTADA = 134
        const val TYPE_AIR = 1

        const val TYPE_LIST = 30

        /**
         * Defaults that init uses when the data manager has no value; rpv counts as enabled only
         * when the config string equals "1".
         */
        private const val DEF_RPV_ENABLED = "0"
        private const val DEF_RPV_MAX_ITEMS = 5
        private const val FONT_FLOOR_DEFAULT = 16
        private const val POS_TOP_AIR = 0

        const val TYPE_COMPOUND = 255

        const val TYPE_HEADER = 10

        const val TYPE_HEADER_OPINION = 12

        const val STYLE_PRINCIPAL = "principal"
        const val STYLE_FOTONOTA = "fotonota"
        const val STYLE_SECUNDARIA = "secundaria"
        const val STYLE_OPINION = "opinion"
        const val STYLE_RIEL = "riel"
        const val STYLE_INCLUDE = "include"
        const val STYLE_VIDEOTVPRINCIPAL = "videotvprincipal"
        const val STYLE_VIDEOTVPROGRAMA = "videotvprograma"
        const val STYLE_VIDEOTV = "videotv"

        /**
         * Substring looked for in an image view's tag; when it is present, setImage requests the
         * forced cell size and passes the circle flag to loadImage.
         */
        const val TAG_CIRCLE_IMAGE = "circleImage"

        /**
         * Border width in dp, which init converts to pixels as borderSize.
         */
        const val BORDER_THICKNESS_DP = 2
    }

    var _nightMode = false
    var _readerMode = false
    var existeSuscripcion = false
    var showTopOverscroll = false

    var colorHubDark = 0
    var colorHub = 0
    var colorTitleLight = 0
    var colorTitleDark = 0
    var colorSummaryLight = 0
    var colorSummaryDark = 0
    var colorVeilDark = 0
    var colorVeilLight = 0
    /**
     * Default image request size; init sets the height to 66% of the width, so a width of 1000 px
     * gives 660 px.
     */
    var downloadImageWidth = 0
    var downloadImageHeight = 0
    var borderSize = 0
    /**
     * Smallest text size, in sp, that setText with a Style.Property will apply.
     */
    var fontFloor = 0
    var overScroll = 0
    var idSeccion = 0
    /**
     * Public top margin that init sets to the toolbar height; it is separate from the private
     * topOverscroll used by setTopOverscroll and addOverscrolls.
     */
    var topOverScroll = 0
    var colorBreakingYellow = 0

    /**
     * Sizes and colors are kept so that addOverscrolls can build the end spacer items after the
     * setters have run.
     */
    private var bottomOverscroll = 0
    private var botOverscrollColor = 0
    private var topOverscroll  = 0
    private var topOverscrollColor = 0

    private var rpvEnabled = false
    private var rpvMaxItems = 0
    private var isLoading = false

    var lstArticulos: MutableList<ArticuloBase>? = ArrayList()
    /**
     * Index of the first row that is neither a spacer (tipo 100) nor tipo 5; addOverscrolls sets
     * it and leaves it unchanged if no such row exists.
     */
    var maxIndexToAddToolbarOverscroll = 0
    var toolBarH = 0
    var resizeIcons = false

    /**
     * Queue of section ids waiting for loadRielFromDb; it is a copy-on-write list because the IO
     * coroutine removes entries while callers on other threads may add them.
     */
    private var lstIds: MutableList<String>? = CopyOnWriteArrayList()
    /**
     * Cache of riel adapters keyed by section id, so each section keeps one RielAdapter across
     * rebinds.
     */
    private var hashAdapters: MutableMap<String, RielAdapter>? = HashMap()


    fun setNightMode(dark: Boolean) {
        _nightMode = dark
    }

    fun setReaderMode(reader: Boolean) {
        _readerMode = reader
    }

    /**
     * Stores the bottom spacer settings and, if the list has items, resizes its last item. The
     * list index and the adapter position are taken separately because itemCount comes from the
     * concrete adapter.
     */
    fun setBottomOverscroll(pixels: Int, color: Int) {
        bottomOverscroll = pixels
        botOverscrollColor = color
        if (!isNullorEmptyList(lstArticulos)) {
            val posIndex = lstArticulos!!.size - 1
            val posAdapter = itemCount - 1
            setOverscroll(posIndex, posAdapter, pixels, color)
        }
    }

    /**
     * Only a taller value or zero is accepted: with 56 stored, a call with 40 is ignored, while 0
     * resets the value so a later smaller one can apply. Only the first item is touched.
     */
    fun setTopOverscroll(pixels: Int, color: Int) {
        if (pixels > topOverscroll || pixels == 0) {
            topOverscroll = pixels
            topOverscrollColor = color
            if (!isNullorEmptyList(lstArticulos)) {
                val posIndex = 0
                val posAdapter = 0
                setOverscroll(posIndex, posAdapter, pixels, color)
            }
        }
    }

    /**
     * Changes the item only when its tipo is 100, which is treated here as an ArticuloAir spacer;
     * any other item at that index is left as is and no rebind is posted.
     */
    private fun setOverscroll(posIndex: Int, posAdapter: Int, pixels: Int, color: Int) {
        val a = lstArticulos!![posIndex]
        if (a.tipo == 100) {
            val oa = a as ArticuloAir
            oa.height = pixels
            oa.color = color
            notifyItemChanged(posAdapter)
        }
    }

    fun hasData(): Boolean {
        return !isNullorEmptyList(lstArticulos)
    }

    /**
     * After this call, getRielAdapter, addToLoadList and the id queue cannot be used again,
     * because they dereference these fields with !!.
     */
    open fun release() {
        hashAdapters!!.clear()
        hashAdapters = null
        lstIds!!.clear()
        lstIds = null
    }

    abstract fun swapData(lstArticulos: List<ArticuloBase>, header: Header?, addRieles: Boolean)

    /**
     * Must run before binding, since the colors, image sizes, fontFloor and flags stay zero or
     * false until set here. Stable ids are turned off.
     */
    fun init(ctx: Context) {
        setHasStableIds(false)

        val res = ctx.resources
        val dm = getDataManager(ctx)

        colorHubDark = getColor(res, R.color.black, null)
        colorHub = getColor(res, R.color.white, null)
        colorVeilDark = getColor(res, R.color.hub_veil_dark, null)
        colorVeilLight = getColor(res, R.color.hub_veil_light, null)
        colorTitleDark = getColor(res, R.color.txt_primary_dark, null)
        colorTitleLight = getColor(res, R.color.txt_primary_light, null)
        colorSummaryDark = getColor(res, R.color.txt_secondary_dark, null)
        colorSummaryLight = getColor(res, R.color.txt_secondary_light, null)
        colorBreakingYellow = getColor(res, R.color.breaking_accent, null)

        downloadImageWidth = getDownloadImageWidth(1, ctx)
        downloadImageHeight = (downloadImageWidth * .66f).toInt()

        borderSize = dpToPx(ctx, BORDER_THICKNESS_DP.toDouble())

        fontFloor = coarseInt(dm.getConfig("font_floor"), FONT_FLOOR_DEFAULT)

        val enable = dm.getConfig("rpv_enabled", DEF_RPV_ENABLED)
        rpvEnabled = "1" == enable

        rpvMaxItems = coarseInt(dm.getConfig("rpv_max_items"), DEF_RPV_MAX_ITEMS)

        existeSuscripcion = CierreApp.existeSubscripcion(ctx)

        toolBarH = ctx.resources.getDimension(R.dimen.actionbar_size).toInt()
        topOverScroll = toolBarH
        showTopOverscroll = "1".equals(dm.getConfig("list_show_margin"), ignoreCase = true)
    }

    /**
     * Copies the input and keeps only items whose hubInfo gives a position of 0 or more and a size
     * above 0 for this column count. It also drops tipo 5 items when showAd is false. The result
     * replaces lstArticulos instead of editing the old list.
     */
    fun filterArticles(cols: Int, lstArts: List<ArticuloBase>, showAd: Boolean) {
        val filtrado = ArrayList<ArticuloBase>(lstArts.size)
        val lstArticulos = ArrayList(lstArts)
        for (a in lstArticulos) {
            val hi = a.hubInfo
            val ad = !showAd && a.tipo == 5
            if (hi != null && hi.getPosByCols(cols) >= 0 && hi.getSizeByCols(cols) > 0 && !ad) {
                filtrado.add(a)
            }
        }
        this.lstArticulos = filtrado
    }

    /**
     * Sorts in place by ascending grid position for the column count; positions 3 and 7 compare as
     * -4, so the first one comes first. Items with equal positions keep their relative order,
     * since sortWith is stable.
     */
    fun orderArticles(cols: Int) {
        lstArticulos?.sortWith { a1: ArticuloBase, a2: ArticuloBase ->
            val pos1 = a1.hubInfo!!.getPosByCols(cols)
            val pos2 = a2.hubInfo!!.getPosByCols(cols)
            pos1 - pos2
        }
    }

    /**
     * Puts the header at index 0 only when it has a background URL, and reports whether it did.
     */
    fun insertHeader(header: Header?): Boolean {
        var exitoso = false
        if (header != null &&
                !isNullorEmpty(header.getBkgUrl())) {
            val ah = ArticuloHeader(header)
            lstArticulos!!.add(0, ah)
            exitoso = true
        }
        return exitoso
    }

    /**
     * When rpv is enabled, adds one riel item at the end and gives it the largest position found,
     * with every column variant set to that value; positions 0, 4 and 9 give the riel position 9.
     */
    fun insertRieles(context: Context) {
        if (rpvEnabled) {
            val ar = ArticuloRiel()
            ar.childs = ArrayList()
            ar.titulo = "Programas"

            val hi = HubInfo(ArticuloBase.TIPO_RIEL)
            var pos = 0
            for (a in lstArticulos!!) {
                val hiArt = a.hubInfo
                pos = max(pos, hiArt!!.pos)
            }
            hi.pos = pos
            hi.posA = pos
            hi.posB = pos
            hi.posC = pos
            hi.posD = pos
            ar.hubInfo = hi
            lstArticulos!!.add(ar)
        }
    }

    /**
     * Wraps the list with spacer items built from the stored top and bottom sizes, so it belongs
     * after the other list steps; a second call adds another pair.
     */
    fun addOverscrolls() {
        lstArticulos!!.add(0, ArticuloAir(topOverscroll, topOverscrollColor))
        lstArticulos!!.add(ArticuloAir(bottomOverscroll, botOverscrollColor))

        // Scans from the start, skipping spacers and tipo 5 items; for a list of spacer, tipo 5
        // item, story, it stops at index 2.
        for (i in lstArticulos!!.indices) {
            val tipo = lstArticulos!![i].tipo
            if (!(tipo == 100 || tipo == 5)) {
                maxIndexToAddToolbarOverscroll = i
                break
            }
        }
    }

    fun setTag(v: View?, tag: Any?) {
        v?.tag = tag
    }

    fun setOnClickListener(v: View?, ocListener: View.OnClickListener?) {
        v?.setOnClickListener(ocListener)
    }

    /**
     * Null or empty text leaves the view's previous text in place, which matters when holders are
     * recycled.
     */
    fun setText(textView: TextView?, text: String?) {
        if (textView != null && text != null && "" != text) {
            textView.text = text
        }
    }

    /**
     * Text, text color and background are each applied only when given; the colors go through
     * Color.parseColor, so they must be strings it accepts.
     */
    fun setText(textView: TextView?, text: String?, txtColor: String?, bkgColor: String?) {
        if (textView != null) {
            if (!isNullorEmpty(text)) {
                textView.text = text
            }
            if (!isNullorEmpty(txtColor)) {
                textView.setTextColor(Color.parseColor(txtColor))
            }
            if (!isNullorEmpty(bkgColor)) {
                textView.setBackgroundColor(Color.parseColor(bkgColor))
            }
        }
    }

    /**
     * Renders the text as HTML and raises the style size to at least fontFloor: with a floor of
     * 16, size 12 becomes 16 sp while 20 stays 20 sp.
     */
    fun setText(txtView: TextView?, text: String?, p: Style.Property?) {
        if (txtView != null && !Utils.isNullorEmpty(text)) {
            val span = fromHtml(text!!)
            txtView.text = span

            if (p != null) {
                var size = p.size.toFloat()
                size = if (size < fontFloor) fontFloor.toFloat() else size
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
                txtView.typeface = if (p.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
    }

    fun setTextColor(textView: TextView?, color: Int) {
        textView?.setTextColor(color)
    }

    /**
     * Loads at the default download size; an empty URL clears the image so a recycled view does
     * not keep an old picture.
     */
    fun setImage(imageView: AppCompatImageView?, urlImage: String?) {
        if (imageView != null) {
            if (!isNullorEmpty(urlImage)) {
                loadImage(imageView, urlImage ?: "", null, downloadImageWidth, downloadImageHeight, true)
            } else {
                imageView.setImageDrawable(null)
            }
        }
    }

    /**
     * Uses the exact cell size when the item spans unequal columns and rows, when the view is
     * tagged as a circle, or when its format contains "grande"; otherwise it uses the default
     * download size. With cells of 300 by 200 and spans of 2 by 1, the request is 600 by 200.
     * Needs hubInfo whenever the article has an image URL.
     */
    fun setImage(imageView: AppCompatImageView?, a: ArticuloBase?, cellW: Int, cellH: Int, gridCols: Int) {
        if (imageView != null) {
            imageView.setBackgroundDrawable(getPattern(imageView.context))

            if (a != null &&
                    !isNullorEmpty(a.imagenUrl)) {

                val hi = a.hubInfo
                val colSpan = hi!!.getColSpanByCols(gridCols)
                val rowSpan = hi.getRowSpanByCols(gridCols)

                val tag = imageView.tag
                val stgTag = tag?.toString()
                val tadTag = stgTag?.contains(TAG_CIRCLE_IMAGE) ?: false

                val tipoFormato = a.tipoFormato
                val bigImage = tipoFormato?.contains("grande") ?: false
                val forcedSize = colSpan != rowSpan || tadTag || bigImage
                val width = if (forcedSize) cellW * colSpan else downloadImageWidth
                val height = if (forcedSize) cellH * rowSpan else downloadImageHeight
                loadImage(imageView, a.imagenUrl ?: "", a.it, width, height, !forcedSize, tadTag)

            } else {
                imageView.setImageDrawable(null)
            }
        }
    }

    /**
     * Id 0 means no icon: the view is cleared and hidden, which matches the 0 that getMediaIcon
     * returns for types without an icon.
     */
    fun setVectorImage(imageView: AppCompatImageView?, idRes: Int) {
        if (imageView != null) {
            val draw = if (idRes != 0) VectorDrawableCompat.create(imageView.resources, idRes, null) else null
            imageView.setImageDrawable(draw)
            imageView.visibility = if (idRes != 0) View.VISIBLE else View.GONE
        }
    }

    fun setVisibility(v: View?, visibility: Int) {
        v?.visibility = visibility
    }

    fun setBkgRes(v: View?, resId: Int) {
        v?.setBackgroundResource(resId)
    }

    fun setBkgColor(v: View?, color: Int) {
        v?.setBackgroundColor(color)
    }

    fun setBkgColor(v: View?, color: String?) {
        if (v != null) {
            var col = color
            col = if (Utils.isNullOrEmpty(col)) v.context.resources.getString(R.color.colorPrimary) else col
            v.setBackgroundColor(Color.parseColor(col))
        }
    }

    /**
     * Returns the tag's string form, or null when the view or its tag is missing.
     */
    fun getTag(v: View?): String? {
        var res: String? = null
        if (v != null) {
            val tag = v.tag
            if (tag != null) {
                res = tag.toString()
            }
        }
        return res
    }

    /**
     * Assigns the layout params only when height is positive; it does not request a new layout
     * itself.
     */
    fun resize(v: View?, width: Int, height: Int) {
        if (v != null && height > 0) {
            v.layoutParams.width = width
            v.layoutParams.height = height
        }
    }

    /**
     * Maps each item's styleId to a style name and looks it up among the styles for this column
     * count. Unmapped ids and names missing from the map both get the secundaria style, taken from
     * the map if present or built otherwise.
     */
    fun setStyles(context: Context, cols: Int) {
        val dm = getDataManager(context)

        val styles: Map<String?, Style?> = dm.getStyles(cols)
        val defaultStyle = if (styles.containsKey(STYLE_SECUNDARIA)) styles[STYLE_SECUNDARIA] else Style.getStyle("Secundaria", STYLE_SECUNDARIA)

        for (a in lstArticulos!!) {
            val styleId = a.hubInfo!!.styleId
            val styleName = getStyleName(styleId)
            if (!isNullorEmpty(styleName)) {
                if (styles.containsKey(styleName)) {
                    a.hubInfo!!.style = styles[styleName]
                } else {
                    a.hubInfo!!.style = defaultStyle
                }
            } else {
                Log.e("Style", "No style ! " + a.titulo)
                a.hubInfo!!.style = defaultStyle
            }
        }
    }

    /**
     * Night mode picks the light text colors and day mode the dark ones.
     */
    fun getTitleColor(): Int {
        return if (_nightMode) colorTitleLight else colorTitleDark
    }

    fun getSummaryColor(): Int {
        return if (_nightMode) colorSummaryLight else colorSummaryDark
    }

    fun getBkgResId(): Int {
        return if (_nightMode)
            R.drawable.bkg_item_title
        else
            R.drawable.shadow_bottom_light
    }

    /**
     * Passes the whole list along with the chosen item to Utils.openArticle; nothing happens when
     * ctx is null.
     */
    fun openArticle(ctx: Context?, index: Int) {
        val a = lstArticulos!![index]
        if (ctx != null && a != null) {
            Utils.openArticle(ctx, a, lstArticulos)
        }
    }

    private fun convertToFoto(elements: List<MediaElement>): List<Foto> {
        val fotos: MutableList<Foto> = ArrayList()
        for (me in elements) {
            if (me is Foto) {
                fotos.add(me)
            }
        }
        return fotos
    }

    /**
     * Returns "-1" when the queue is empty, which loadRielFromDb uses as its stop value.
     */
    private fun getNextId(): String {
        return if (!lstIds!!.isEmpty()) lstIds!!.removeAt(0) else "-1"
    }

    private fun addId(id: String) {
        lstIds!!.add(id)
    }

    fun loadRielFromDb(ctx: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            isLoading = true
            var id = getNextId()
            while ("-1" != id) {
                id = getNextId()
            }
            isLoading = false
        }
    }

    /**
     * Queues the id and starts loadRielFromDb only when no load is marked as running.
     */
    fun addToLoadList(context: Context, idSeccion: String) {
        addId(idSeccion)

        if (!isLoading) {
            loadRielFromDb(context)
        }
    }

    /**
     * Builds and caches a RielAdapter the first time a section id is seen, and queues that id for
     * loading. Later calls for the same id return the cached adapter and ignore the other
     * arguments.
     */
    fun getRielAdapter(inflater: LayoutInflater, width: Int, idSeccion: String, headerGrVideo: GrVideo?, headerImg: String?, logoUrl: String?): RielAdapter {
        var ra = hashAdapters!![idSeccion]
        if (ra == null) {
            ra = RielAdapter(inflater, null, width, true, headerGrVideo, headerImg, logoUrl, idSeccion)
            hashAdapters!![idSeccion] = ra
            addToLoadList(inflater.context, idSeccion)
        }
        return ra
    }

    /**
     * Ids 90 and 140 both map to the riel style; any unlisted id yields null, which setStyles
     * treats as having no style.
     */
    private fun getStyleName(styleId: Int): String? {
        return when (styleId) {
            100 -> STYLE_PRINCIPAL
            110 -> STYLE_FOTONOTA
            120 -> STYLE_SECUNDARIA
            130 -> STYLE_OPINION
            90, 140 -> STYLE_RIEL
            150 -> STYLE_INCLUDE
            160 -> STYLE_VIDEOTVPRINCIPAL
            170 -> STYLE_VIDEOTVPROGRAMA
            180 -> STYLE_VIDEOTV
            else -> null
        }
    }

    /**
     * Returns 0 for types with no icon, for use with setVectorImage.
     */
    fun getMediaIcon(articleType: Int): Int {
        return when (articleType) {
            3 -> R.drawable.ic_photo
            2 -> R.drawable.ic_play_video
            7 -> R.drawable.ic_open_url
            else -> 0
        }
    }

}
