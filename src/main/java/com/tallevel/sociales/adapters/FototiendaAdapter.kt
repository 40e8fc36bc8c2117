/*
 * Backs a RecyclerView grid of Fototienda entries, where a null entry is drawn as a progress row
 * and one flagged entry as an advertisement row spanning all columns. swapData copies the list,
 * and addAdvertisementItem inserts the ad marker and starts building the ad, whose listener later
 * sets isDimensSet and rebinds everything. On that rebind getAdvertisement scales the ad to the
 * parent's width and starts the refresh clock. The fields ad, adTimestamp and isDimensSet are
 * shared by these calls. Taps read the row position from the container tag and either fetch and
 * play a video or open the gallery.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.MediaActivity
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Fototienda
import com.tallevel.sociales.parser.VideoFotoTiendaParser
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

class FototiendaAdapter(ctx: Context?, cols: Int, search: String) : RecyclerView.Adapter<FototiendaAdapter.ViewHolder>() {

    private val activity: FragmentActivity
    private var lstFototiendaElements: MutableList<Fototienda?>? = null
    private val columns: Int
    private val itemHeight: Int
    private val mSearch: String
    private var lastIndex = 0
    private var cListener: View.OnClickListener? = null
    private var adListener: ADListener? = null
    private var ad: BaseAdvertisement? = null
    /**
     * Ad settings for this listing; an empty url means no ad slot is ever inserted.
     */
    private val adConfig: AdConfig = Utils.getDataManager(ctx).getAdConfig("fototienda2_listado")
    private val timeAdRefresh = Utils.coarseInt(Utils.getDataManager(ctx).getConfig("tiempo_anuncio_refrescado"), 5000)
    private var adTimestamp: Long = 0
    private var isDimensSet = false
    /**
     * Example: screen width 1080 with 2 columns gives 540 * 0.4 = 216 pixels, the width requested
     * for thumbnail URLs.
     */
    private val thumbWidth = (Screen.getWidth(ctx!!) / cols * 0.4).toInt()
    private val style = Utils.getDataManager(ctx).let {
        it.getSeccionById(it.getConfig("selectedSuburbanaId")).style
    }
    /**
     * One Video object reused by every video tap; the parser fills it before MediaActivity opens
     * it.
     */
    val mVideo = Video()

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var viewType = 0

        // Kept so that ad binding can read the RecyclerView's width later.
        var parent: ViewGroup? = null

        var container: ViewGroup? = v.findViewById(R.id.container)

        var imgThumb: ImageView? = v.findViewById(R.id.foto_img_thumbnail)

        var imgMediaIcon: ImageView? = v.findViewById(R.id.foto_img_play)

        var txtFecha: TextView? = v.findViewById(R.id.foto_txt_fecha)

        var txtCaptions: TextView? = v.findViewById(R.id.foto_txt_captions)

        var txtEvento: TextView? = v.findViewById(R.id.foto_txt_evento)
    }

    /**
     * Returns null rather than throwing when the list is unset or pos is past its end.
     */
    operator fun get(pos: Int): Fototienda? = lstFototiendaElements?.let { if (it.size > pos) it[pos] else null }

    /**
     * Progress and ad rows report SPAN_ALL (-1), and item rows report 1.
     */
    fun getColSpan(pos: Int): Int {
        val type = getItemViewType(pos)
        return if (type == TYPE_PROGRESS || type == TYPE_AD) SPAN_ALL else SPAN_SINGLE
    }

    /**
     * A null or empty list gets no ad row; a null list makes getItemCount return 0.
     */
    fun swapData(lstFototiendaElements: List<Fototienda?>?) {
        this.lstFototiendaElements = lstFototiendaElements?.toMutableList()
        if (!Utils.isNullorEmptyList(lstFototiendaElements)) addAdvertisementItem()
        notifyDataSetChanged()
    }

    private fun initListeners() {
        cListener = View.OnClickListener { view ->
            if (TIPO_VIDEO.equals(lstFototiendaElements!![view.tag as Int]!!.tipoElemento, ignoreCase = true)) {
                val url = Utils.getDataManager(view.context).getConfig("url_ws_articulos") +
                        "videolocal/" + lstFototiendaElements!![view.tag as Int]!!.folio + "/" + view.context.getString(R.string.idgrupo)
                // The video opens only if parsing succeeded and MainActivity.instance is still
                // set; on failure nothing happens.
                Net.downloadJSON(url, null, VideoFotoTiendaParser(mVideo), object : DownloadListener {
                    override fun onXMLReady(success: Boolean) {
                        val mainActivity = MainActivity.instance
                        if (success && mainActivity != null) MediaActivity.openVideo(mainActivity, mVideo)
                    }

                    override fun onImagesReady() {}
                })
            } else GalleryActivity.open(view.context, ArticuloGaleria(Utils.fototiendaToFoto(lstFototiendaElements!!)), view.tag as Int, true, true)
        }
        // refreshView is what moves the ad from unsized to sized: isDimensSet becomes true and a
        // full rebind lets getAdvertisement compute its height.
        adListener = object : ADListener {
            override fun refreshView(ad: BaseAdvertisement) {
                isDimensSet = true
                notifyDataSetChanged()
            }

            override fun onADSuccess(advert: BaseAdvertisement) {}
        }
    }

    /** Inserts the ad slot at a row boundary near the top, depending on the column count. */
    private fun addAdvertisementItem() {
        // Column counts other than 1 to 3 insert no marker, but the ad is still built.
        if (!Utils.isNullorEmpty(adConfig.url) && !Utils.isNullorEmptyList(lstFototiendaElements)) {
            val item = Fototienda().apply { isAdvertisement = true }
            var index = lstFototiendaElements!!.size
            when (columns) {
                // One column: the ad goes at index 3, or at the end of lists shorter than 4.
                1 -> lstFototiendaElements!!.add(if (index >= 4) 3 else index, item)
                2 -> {
                    // Two columns: the index is rounded down to an even row start and capped at 4,
                    // so size 3 gives 2, size 4 gives 4 and size 9 gives 4.
                    lstFototiendaElements!!.add(if (index < 5) (if (index % 2 != 0) index - 1 else index) else 4, item)
                }
                3 -> {
                    // Three columns: the index is rounded down to a multiple of 3 and capped at 6,
                    // so size 5 gives 3 and size 8 gives 6.
                    lstFototiendaElements!!.add(if (index < 7) (if (index % 3 != 0) index - (index % 3) else index) else 6, item)
                }
            }
            buildAdvertisement()
        }
    }

    private fun buildAdvertisement() {
        // Clearing this makes the next bind skip sizing until the new ad calls refreshView.
        isDimensSet = false
        val dataManager = Utils.getDataManager(activity)
        val url = Utils.getAdvertisementUrl(adConfig.url, null, dataManager.getConfig("selectedSuburbanaNombre"))
        if (!Utils.isNullorEmpty(url)) {
            ad = Advertisement.getInstance(activity, url!!, adConfig, adListener!!, dataManager.getConfig("ignore_domains"), false)
        }
    }

    private fun getAdvertisement(parent: ViewGroup?, row: LinearLayout? = null): View {
        // The ad is rebuilt when it doesn't exist yet, or once it has been sized and more than
        // timeAdRefresh ms have passed. adTimestamp stays 0 until sizing, so an unsized ad is
        // never rebuilt by time.
        if (ad == null || adTimestamp != 0L && System.currentTimeMillis() - adTimestamp > timeAdRefresh) {
            adTimestamp = 0
            buildAdvertisement()
        }
        // Reuses the layout that already holds the ad view when there is one.
        var adContainer = ad!!.getViewParent() as LinearLayout?
        if (adContainer == null) {
            // A rebuilt ad replaces the old one in the row being bound, so the row shows it.
            adContainer = (row ?: LinearLayout(activity)).apply {
                removeAllViews()
                // Zero height hides the row until the ad reports its dimensions.
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0)
                addView(ad!!.getView())
            }
        }
        if (isDimensSet && ad!!.getHtmlHeight() > 0) {
            val width = parent!!.width
            // Keeps the ad's aspect ratio at full width: parent width 1080 with a 300x250 ad gives
            // 1080 * 250 / 300 = 900.
            val height = (width * (ad!!.getHtmlHeight().toDouble() / ad!!.getHtmlWidth())).toInt()
            // Height 0 means this is the first sizing, so dimensions are pushed to the ad and the
            // refresh clock starts only once.
            if (adContainer.layoutParams.height == 0) {
                ad!!.setDimens(width, height)
                adTimestamp = System.currentTimeMillis()
            }
            adContainer.layoutParams = AbsListView.LayoutParams(width, height)
        }
        return adContainer
    }

    private fun bindFototienda(vh: ViewHolder, ft: Fototienda, pos: Int) {
        vh.container?.tag = pos
        if (!Utils.isNullorEmpty(ft.thumbnailUrl)) {
            Picasso.get()
                .load(Utils.getTransformedURL(vh.imgThumb?.context, ft.thumbnailUrl, null, thumbWidth, 0))
                .fit().placeholder(R.drawable.dummy_ft).centerCrop()
                .into(vh.imgThumb)
        } else vh.imgThumb?.setImageResource(R.drawable.dummy_ft)
        vh.txtFecha?.text = ft.seccion + " " + Utilities.dateFormatter("", "", ft.fecha)
        vh.txtCaptions?.text = ft.captions
        ft.evento?.let {
            // Keeps the text after the last "/" and trims it, so "a/b/ Fiesta " shows "Fiesta";
            // with no "/" the whole string is kept.
            vh.txtEvento?.text = it.substring(it.lastIndexOf("/") + 1).trim { c -> c <= ' ' }
        } ?: run { vh.txtEvento?.text = "" }
        // The play icon shows only for entries whose tipoElemento equals TIPO_VIDEO exactly, while
        // the click check ignores case.
        vh.imgMediaIcon?.visibility = if (TIPO_VIDEO != ft.tipoElemento) View.GONE else View.VISIBLE
    }

    override fun getItemCount() = lstFototiendaElements?.size ?: 0
    override fun getItemViewType(position: Int) = when {
        // Null entries are placeholders for the loading indicator.
        lstFototiendaElements!![position] == null -> TYPE_PROGRESS
        lstFototiendaElements!![position]!!.isAdvertisement -> TYPE_AD
        else -> TYPE_FOTOTIENDA
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val vh = when (viewType) {
            TYPE_FOTOTIENDA -> ViewHolder(inflater.inflate(R.layout.item_fototienda_list, parent, false)).apply {
                this.viewType = TYPE_FOTOTIENDA
                this.parent = parent
                container?.setOnClickListener(cListener)
                // Every item row gets the same fixed height computed in init.
                container?.layoutParams?.height = itemHeight
            }
            TYPE_PROGRESS -> ViewHolder(inflater.inflate(R.layout.item_search_progressbar, parent, false)).apply {
                this.viewType = TYPE_PROGRESS
                this.parent = parent
            }
            // The ad row's view is the ad container itself rather than an inflated layout.
            TYPE_AD -> ViewHolder(getAdvertisement(parent)).apply {
                this.viewType = TYPE_AD
                this.parent = parent
            }
            else -> null
        }
        return vh!!
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val ft = lstFototiendaElements!![position]
        when (vh.viewType) {
            TYPE_FOTOTIENDA -> bindFototienda(vh, ft!!, position)
            // Passing the bound row lets a refreshed ad replace the stale one in place.
            TYPE_AD -> getAdvertisement(vh.parent, vh.itemView as LinearLayout)
        }
    }

    companion object {
        const val TAG = "FototiendaAdapter"
        const val TIPO_VIDEO = "20"
        private const val TYPE_PROGRESS = 0
        private const val TYPE_FOTOTIENDA = 1
        private const val TYPE_AD = 2
        private const val SPAN_ALL = -1
        private const val SPAN_SINGLE = 1
        private const val ITEM_ASPECT = 0.8
    }

    init {
        activity = ctx as FragmentActivity
        columns = cols
        // Example: width 1080 with 2 columns gives 540 * 0.4 * 0.8 = 172 pixels per row.
        itemHeight = (Screen.getWidth(ctx!!) / columns * 0.4 * ITEM_ASPECT).toInt()
        mSearch = search
        // This must run before any swapData call, because buildAdvertisement dereferences
        // adListener and new item rows attach cListener.
        initListeners()
    }
}
