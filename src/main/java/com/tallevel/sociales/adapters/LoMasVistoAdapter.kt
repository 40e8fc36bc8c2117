/*
 * Shows a list of ArticuloBase items in a RecyclerView. The first article is drawn as a wide
 * header card, later ones as compact cards, and any article whose tipo is 100 as an empty view.
 * getItemViewType picks the type for each position, and onCreateViewHolder inflates the matching
 * layout and attaches one shared click listener. onBindViewHolder stores the position in the
 * container's tag so the listener can find the clicked article. Image sizes are worked out once in
 * the constructor and passed to loadImage.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

/**
 * The context must not be null, because the `!!` on it throws during construction. All size fields
 * below are fixed for the adapter's lifetime.
 */
class LoMasVistoAdapter(context: Context?, private val tipoPortada: Int, private val lstArticuloBase: List<ArticuloBase>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Header height is this fraction of the screen width. For example, a 1080 px width gives 712
     * px, since 712.8 is truncated by toInt.
     */
    private val FACTOR: Double = 0.66
    private val isTablet = Screen.isTablet(context!!)
    /**
     * The compact card image is 130 by 100 dp, converted to pixels here.
     */
    private val imgWidth = Utils.dpToPx(context, 130.0)
    private val imgHeight = Utils.dpToPx(context, 100.0)
    private val headerWidth = Screen.getWidth(context!!)
    private val headerHeight = (headerWidth * FACTOR).toInt()

    private var onClickListener: View.OnClickListener? = null

    init {
        initListener()
    }

    /**
     * A single listener is shared by every header and compact container. It reads the adapter
     * position from the view's tag, which onBindViewHolder sets, and opens that article together
     * with the full list.
     */
    fun initListener() {
        onClickListener = View.OnClickListener { view ->
            val id = view.id
            if (id == R.id.cvContainer || id == R.id.flContainer) {
                val position: Int = view.tag as Int
                val ctx = view.context
                val articulo = lstArticuloBase[position]
                Utils.openArticle(ctx, articulo, lstArticuloBase)
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SINGLE_ITEM = 1
        private const val TYPE_AIR = 2
    }

    class SingleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_titulo: TextView = itemView.findViewById(R.id.tvTitulo)
        val tv_seccion: TextView = itemView.findViewById(R.id.tvSeccion)
        val tv_posicion: TextView? = itemView.findViewById(R.id.tvPosicion)
        val iv_photo: AppCompatImageView = itemView.findViewById(R.id.ivPhoto)
        val ivIconCategory: ImageView = itemView.findViewById(R.id.ivIconCategory)
        val cv_container: CardView = itemView.findViewById(R.id.cvContainer)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_titulo: TextView = itemView.findViewById(R.id.tvTitulo)
        val tv_seccion: TextView = itemView.findViewById(R.id.tvSeccion)
        val tv_posicion: TextView? = itemView.findViewById(R.id.tvPosicion)
        val iv_photo: ImageView = itemView.findViewById(R.id.ivPhoto)
        val fl_container: ConstraintLayout = itemView.findViewById(R.id.flContainer)
    }

    /**
     * Returns 1 for compact items and -1 for header and empty items, using the same type choice as
     * getItemViewType.
     */
    fun getSpan(position: Int): Int {
        val type = getItemViewType(position)
        return when (type) {
            TYPE_SINGLE_ITEM -> { 1 }
            else ->  {        -1 }
        }
    }

    /**
     * An empty URL loads only the placeholder drawable. Otherwise, the URL is rewritten from the
     * `it` value and the target size before loading, and the placeholder shows while the image
     * loads.
     */
    private fun loadImage(iv: ImageView, url: String, it: String, breakPoints: Int, height: Int) {
        if (!Utilities.isNullorEmpty(url)) {
            val context = iv.context
            val narrow = Utils.getTransformedURL(context, url, it, breakPoints, height)
            Picasso.get().load(narrow).placeholder(R.drawable.dummy_ft).into(iv)
        } else
            Picasso.get().load(R.drawable.dummy_ft).into(iv)
    }

    /**
     * A media icon value of 0 means there is no icon. The view is then set to GONE so a recycled
     * holder does not keep an earlier article's icon.
     */
    private fun setCategoryIcon(articulo: ArticuloBase, ivCategory: ImageView) {
        if (articulo.getMediaIcon() != 0) {
            ivCategory.setImageDrawable(VectorDrawableCompat.create(ivCategory.resources, articulo.getMediaIcon(), null))
            ivCategory.visibility = View.VISIBLE
        } else
            ivCategory.visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater: LayoutInflater = LayoutInflater.from(context)
        var holder: RecyclerView.ViewHolder? = null
        when (viewType) {
            TYPE_HEADER -> {
                val viewHeader = inflater.inflate(R.layout.item_lomasvisto_header, parent, false)
                holder = HeaderViewHolder(viewHeader)
                (holder as HeaderViewHolder).fl_container.setOnClickListener(onClickListener)
                // The header image height is set once, when the holder is created, not on each
                // bind.
                holder.iv_photo.layoutParams.height = headerHeight
            }
            TYPE_SINGLE_ITEM -> {
                val viewSingleItem = inflater.inflate( R.layout.item_lomasvisto, parent, false)
                holder = SingleViewHolder(viewSingleItem)
                (holder as SingleViewHolder).cv_container.setOnClickListener(onClickListener)
            }
            // These holders get no click listener and no layout, so the row takes no space and
            // cannot be clicked.
            TYPE_AIR -> {
                // an empty view is used for this type
                holder = object : RecyclerView.ViewHolder(View(context)) {}
            }
            else -> {
                // Any other type falls back to the compact layout and its listener.
                val viewSingleItem = inflater.inflate( R.layout.item_lomasvisto, parent, false)
                holder = SingleViewHolder(viewSingleItem)
                (holder as SingleViewHolder).cv_container.setOnClickListener(onClickListener)
            }
        }
        // Every branch above assigns a holder; TYPE_AIR gets an empty view with no content.
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val articulo: ArticuloBase = lstArticuloBase[position]
        val type = getItemViewType(position)
        val imagenUrl: String? = articulo.imagenUrl
        when (type) {
            TYPE_HEADER -> {
                val header = holder as HeaderViewHolder
                // The click listener reads this tag to find the article.
                header.fl_container.tag = position
                header.tv_seccion.text = Utils.fromHtml(articulo.categoria)
                header.tv_titulo.text = Utils.fromHtml(articulo.titulo)
                // The rank is 1-based, so position 0 shows "1". Layouts without tvPosicion are
                // skipped by the safe call.
                header.tv_posicion?.text =  "${position + 1}"
                // A null URL or `it` becomes an empty string, which makes loadImage show the
                // placeholder.
                loadImage(header.iv_photo, imagenUrl ?:  "", articulo.it ?:  "",
                    headerWidth, headerHeight)
            }
            TYPE_SINGLE_ITEM -> {
                val single = holder as SingleViewHolder
                single.cv_container.tag = position
                single.tv_seccion.text = Utils.fromHtml(articulo.categoria)
                single.tv_titulo.text = Utils.fromHtml(articulo.titulo)
                single.tv_posicion?.text =  "${position + 1}"
                loadImage(single.iv_photo, imagenUrl ?:  "", articulo.it ?:  "",
                    imgWidth, imgHeight)
                // Only compact cards show a category icon.
                setCategoryIcon(articulo, single.ivIconCategory)
            }
            // Empty items have nothing to bind.
            TYPE_AIR ->{}
            else -> {

            }
        }
    }

    override fun getItemCount(): Int {
        return this.lstArticuloBase.size
    }

    /**
     * The tipo check runs before the position check. A tipo-100 article at position 0 therefore
     * becomes an empty item, and no header is shown. A normal article at position 1 still gets the
     * compact type.
     */
    override fun getItemViewType(position: Int): Int {
        val articulo: ArticuloBase = lstArticuloBase[position]
        return when {
            articulo.tipo == 100 -> TYPE_AIR
            position == 0 -> TYPE_HEADER
            else -> TYPE_SINGLE_ITEM
        }
    }
}
