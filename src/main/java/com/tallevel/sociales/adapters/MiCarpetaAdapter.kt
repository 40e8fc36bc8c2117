/*
 * Shows saved articles as a RecyclerView grid and splices one advertisement row into the list. The
 * constructor copies the articles, inserts a placeholder item at a position that depends on the
 * column count, and starts loading the ad. getItemViewType then sends that placeholder to an ad
 * wrapper and every other item to an article card. The ad row keeps height 0 until the ad's
 * listener reports its size; a rebind then scales it to the grid's width and starts a refresh
 * timer. In editing mode, taps toggle each card's checkbox, and the checked states live in a
 * BooleanArray indexed by adapter position.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

@Suppress("unused")
class MiCarpetaAdapter(
    private val context: Context,
    lstArticulos: List<Articulo>,
    private val cols: Int,
    private val editListener: View.OnLongClickListener
) : RecyclerView.Adapter<MiCarpetaAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Checked state per adapter position, written by chkListener through the checkbox tag. The
     * initial length is the article count plus one, so the inserted ad slot has an entry too.
     */
    private var selection: BooleanArray
    /**
     * When true, bound cards show their checkbox, and a tap toggles it instead of opening the
     * article.
     */
    private var editing = false
    private val chkListener: CompoundButton.OnCheckedChangeListener
    private val dummy: Drawable?
    private var lstArticulos: MutableList<Articulo>? = ArrayList()
    /**
     * Fixed card height: screen width divided by cols, times ITEM_ASPECT. With a width of 1080 and
     * 2 columns that gives 540 × 0.8 = 432.
     */
    private val itemHeight: Int
    private val adConfig: AdConfig

    /**
     * Stays null until buildAdvertisement gets a non-empty URL. It is replaced on each rebuild.
     */
    private var ad: BaseAdvertisement? = null
    private val adListener: ADListener

    /**
     * Set by the listener once the ad knows its size. Until then getAdvertisement leaves the row
     * at height 0.
     */
    private var isDimensSet = false
    /**
     * Time the current ad was first sized. 0 means not sized yet, so the refresh timer is not
     * running.
     */
    private var adTimestamp: Long = 0
    /**
     * Milliseconds a sized ad is kept before the next bind rebuilds it.
     */
    private val timeAdRefresh: Int

    init {
        this.lstArticulos = ArrayList(lstArticulos)
        selection = BooleanArray(lstArticulos.size + 1)
        chkListener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            selection[buttonView.tag as Int] = isChecked
        }
        dummy = ContextCompat.getDrawable(context, R.drawable.dummy_ft)
        itemHeight = (Screen.getWidth(context) / cols * ITEM_ASPECT).toInt()
        adConfig = Utils.getDataManager(context).getAdConfig("micarpeta2_listado")
        timeAdRefresh = Utils.coarseInt(
            Utils.getDataManager(context).getConfig("tiempo_anuncio_refrescado"), 5000
        )
        adListener = object : ADListener {
            override fun onADSuccess(advert: BaseAdvertisement) {}
            // Rebinding every row lets the ad row pick up its reported size.
            override fun refreshView(ad: BaseAdvertisement) {
                isDimensSet = true
                notifyDataSetChanged()
            }
        }
        // Runs last, because it needs lstArticulos, adConfig and adListener to be set already.
        addAdvertisementItem()
    }

    /**
     * Returns null for positions past the end. The ad position returns the placeholder item.
     */
    operator fun get(pos: Int): Articulo? {
        return if (lstArticulos != null
            && lstArticulos!!.size > pos
        ) lstArticulos!![pos] else null
    }

    fun getColSpan(pos: Int): Int {
        return if (getItemViewType(pos) == TYPE_AD) SPAN_ALL else SPAN_SINGLE
    }

    fun setEditing(enabled: Boolean) {
        editing = enabled
        notifyDataSetChanged()
    }

    fun getSelection(): BooleanArray {
        return selection
    }

    /**
     * A null array or one of the wrong length is replaced by an all-false array sized to the
     * current list, which includes the ad placeholder.
     */
    fun setSelection(checks: BooleanArray?) {
        selection = if (checks != null && checks.size == lstArticulos!!.size) checks else BooleanArray(
            lstArticulos!!.size
        )
    }

    private fun addAdvertisementItem() {
        // No ad row is added for an empty list or a missing ad URL.
        if (!Utils.isNullorEmpty(adConfig.url) && !Utils.isNullorEmptyList(lstArticulos)) {
            // The ad type marks the placeholder, so getItemViewType shows it as the ad row.
            val addView = Articulo().apply { tipo = ArticuloBase.TIPO_ANUNCIO }
            val s = lstArticulos!!.size
            var p = s
            // The ad slot goes after the first complete rows of the grid
            when (cols) {
                1 -> {
                    // With 10 articles the ad goes to index 3. With fewer than 4 it goes at the
                    // end.
                    p = if (s >= 4) 3 else s
                    lstArticulos!!.add(p, addView)
                }

                2 -> {
                    if (s < 5) {
                        // With 3 articles, p = 2, so the lone third article comes after the ad.
                        if (s % 2 != 0) {
                            p = s - 1
                        }
                    } else {
                        p = 4
                    }
                    lstArticulos!!.add(p, addView)
                }

                3 -> {
                    if (s < 7) {
                        if (s % 3 != 0) {
                            // With 5 articles, p = 5 − 2 = 3, which puts the ad after the first
                            // full row.
                            p = s - s % 3
                        }
                    } else {
                        p = 6
                    }
                    lstArticulos!!.add(p, addView)
                }

                4 -> {
                    if (s < 9) {
                        if (s % 4 != 0) {
                            p = s - s % 4
                        }
                    } else {
                        p = 8
                    }
                    lstArticulos!!.add(p, addView)
                }

                else -> {}
            }
            // Also runs for column counts above 4, even though no placeholder was inserted for
            // them.
            buildAdvertisement()
        }
    }

    private fun buildAdvertisement() {
        // A new ad stays hidden until its own refreshView call.
        isDimensSet = false

        val url = Utils.getAdvertisementUrl(
            adConfig.url, null,
            Utils.getDataManager(context).getConfig("selectedSuburbanaNombre")
        )

        if (!Utils.isNullorEmpty(url)) {
            ad = Advertisement.getInstance(context, url!!, adConfig, adListener, Utils.getDataManager(context).getConfig("ignore_domains"), false)
        }
    }

    private fun getAdvertisement(parent: ViewGroup?, row: LinearLayout? = null): View {
        // The timer only runs after a first sizing. With timeAdRefresh 5000, a bind 6000 ms after
        // sizing rebuilds the ad. Resetting adTimestamp first means the new ad restarts the timer
        // only once it is sized.
        if (ad == null || adTimestamp != 0L && System.currentTimeMillis() - adTimestamp > timeAdRefresh) {
            adTimestamp = 0
            buildAdvertisement()
        }
        val adLayout: LinearLayout
        // If the ad view is already inside a wrapper, that wrapper is reused instead of adding the
        // view a second time.
        val border = ad!!.getViewParent() as ViewGroup?
        if (border != null) {
            adLayout = border as LinearLayout
        } else {
            // The wrapper starts with height 0, which stays hidden until refreshView reports the
            // ad's size. A rebuilt ad replaces the old one in the row being bound.
            adLayout = row ?: LinearLayout(context)
            adLayout.removeAllViews()
            adLayout.setLayoutParams(
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    0
                )
            )
            adLayout.addView(ad!!.getView())
        }
        if (isDimensSet && ad!!.getHtmlHeight() > 0) {
            val itemWidth = parent!!.width
            // The height keeps the ad's HTML aspect ratio at the grid's width. A width of 1080
            // with 300×250 HTML gives 1080 × 250 / 300 = 900.
            val itemHeight =
                (itemWidth.toDouble() * (ad!!.getHtmlHeight().toDouble() / ad!!.getHtmlWidth())).toInt()
            // setDimens and the timestamp are applied only on the first sizing, while the wrapper
            // is still at height 0.
            if (adLayout.getLayoutParams().height == 0) {
                ad!!.setDimens(itemWidth, itemHeight)
                adTimestamp = System.currentTimeMillis()
            }
            adLayout.setLayoutParams(
                AbsListView.LayoutParams(
                    itemWidth,
                    itemHeight
                )
            )
        }
        return adLayout
    }

    private fun bindArticulo(vh: ViewHolder?, a: Articulo?, pos: Int) {
        vh!!.tvTituloArticulo.setText(a!!.titulo)
        // An article with no image URL shows the placeholder drawable. Otherwise Picasso loads the
        // image, cropped to fill the thumbnail.
        if (Utils.isNullOrEmpty(a.imagenUrl)) {
            vh.imageArticulo.setImageDrawable(dummy)
        } else if (!Utils.isNullorEmpty(a.imagenUrl)) {
            Picasso.get().load(a.imagenUrl).placeholder(R.drawable.dummy_ft).fit().centerCrop()
                .into(vh.imageArticulo)
        } else {
            vh.imageArticulo.setImageResource(R.drawable.dummy_ft)
        }
        // onClick reads the position back from this tag.
        vh.cvContainer.tag = pos
        vh.cvContainer.setOnClickListener(this)
        vh.cvContainer.setOnLongClickListener(editListener)

        vh.btnEliminar.setVisibility(if (editing) View.VISIBLE else View.GONE)
        // The listener is detached while the recycled checkbox is restored. Otherwise setChecked
        // would fire chkListener with the previous binding's tag and overwrite that position's
        // selection.
        vh.btnEliminar.setOnCheckedChangeListener(null)
        vh.btnEliminar.setChecked(selection[pos])
        vh.btnEliminar.setOnCheckedChangeListener(chkListener)
        vh.btnEliminar.tag = pos
    }

    override fun getItemCount(): Int {
        return if (Utilities.isNullorEmptyList(lstArticulos)) 0 else lstArticulos!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (lstArticulos!![position].tipo == ArticuloBase.TIPO_ANUNCIO) TYPE_AD else TYPE_ARTICULO
    }

    /**
     * Article cards get their fixed height here. The ad row wraps whatever getAdvertisement
     * returns.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var vh: ViewHolder? = null
        when (viewType) {
            TYPE_ARTICULO -> {
                val view = inflater.inflate(R.layout.item_articulo_micarpeta, parent, false)
                vh = ViewHolder(view)
                vh.viewType = TYPE_ARTICULO
                vh.parent = parent
                vh.cvContainer.layoutParams.height = itemHeight
            }

            TYPE_AD -> {
                val adv = getAdvertisement(parent)
                vh = ViewHolder(adv)
                vh.viewType = TYPE_AD
                // The RecyclerView is kept so later binds can size the ad to its width.
                vh.parent = parent
            }
        }
        return vh!!
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val item = lstArticulos!![position]
        when (vh.viewType) {
            // Passing the row's own layout lets a rebuilt ad replace the old one inside the
            // existing row.
            TYPE_AD -> getAdvertisement(vh.parent, vh.itemView as LinearLayout)
            TYPE_ARTICULO -> bindArticulo(vh, item, position)
        }
    }

    override fun onClick(v: View) {
        val position = v.tag as Int
        if (editing) {
            // Toggling the checkbox fires chkListener, which updates selection for that position.
            val check = v.findViewById<View?>(R.id.MiCarpeta_chk_main) as CheckBox
            check.setChecked(!check.isChecked())
        } else {
            execute(lstArticulos!![position])
        }
    }

    private fun execute(articulo: Articulo) {
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        // Looked up on first use, as the ad row's wrapper holds none of these views.
        val cvContainer: CardView by lazy { v.findViewById<View?>(R.id.cvContainer) as CardView }
        val imageArticulo: ImageView by lazy { v.findViewById<View?>(R.id.MiCarpeta_img_thumbnail) as ImageView }
        val tvTituloArticulo: TextView by lazy { v.findViewById<View?>(R.id.MiCarpeta_txt_titulo) as TextView }
        val btnEliminar: CheckBox by lazy { v.findViewById<View?>(R.id.MiCarpeta_chk_main) as CheckBox }
        /**
         * Set once in onCreateViewHolder and used by onBindViewHolder to pick the binding.
         */
        var viewType: Int = 0
        var parent: ViewGroup? = null
    }

    companion object {
        const val TAG: String = "MiCarpetaAdapter"

        private const val TYPE_ARTICULO = 0

        private const val TYPE_AD = 1

        private const val SPAN_SINGLE = 1

        /**
         * getColSpan returns this for the ad row, and 1 for article cards.
         */
        private const val SPAN_ALL = -1

        /**
         * Card height as a fraction of the column width.
         */
        private const val ITEM_ASPECT = 0.8
    }
}
