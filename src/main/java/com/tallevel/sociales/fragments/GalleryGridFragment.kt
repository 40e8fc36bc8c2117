/*
 * Shows a list of photos as a grid of fixed-size thumbnails and reports the tapped position back
 * to the screen underneath. One of the getInstance overloads writes the source into the arguments,
 * and loadFotos chooses the photos from it. onCreateView sizes the cells from the screen width and
 * the column count, then hands everything to GridAdapter, which calls onItemClick with the tapped
 * index. currentItem is the only state: it starts from the arguments, survives recreation through
 * the saved state, marks the highlighted cell, and is replaced by the tapped position before the
 * fragment pops itself off the back stack.
 */
package com.tallevel.sociales.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.activities.ImpresaPaginaActivity
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.PaginaImpresa
import com.tallevel.sociales.utils.Utils

/**
 * Mosaico con las miniaturas de una galería o de las páginas de una edición impresa. Al tocar una
 * miniatura se reporta la posición a quien lo abrió (GalleryActivity o ImpresaPaginaFragment) y se
 * regresa a la vista anterior, que se alinea con esa posición.
 */
class GalleryGridFragment : Fragment() {

    /**
     * Reloaded on every onCreateView, so a recreated view shows the data as it is stored at that
     * moment.
     */
    private var fotos: List<Foto> = emptyList()
    private var currentItem = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the argument, and the argument wins over 0.
        currentItem = savedInstanceState?.getInt(KEY_CURRENT_ITEM) ?: (arguments?.getInt(KEY_CURRENT_ITEM) ?: 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_gallery_grid, container, false)
        val ctx = inflater.context
        fotos = loadFotos(ctx)

        val cols = getNumCols(ctx)
        // Integer division: a 1080-pixel screen with 3 columns gives 360-pixel cells, and any
        // remainder is left unused.
        val cellWidth = Screen.getWidth(ctx) / cols
        // Las páginas impresas son verticales; las fotos de galería se muestran cuadradas.
        val isPaginas = fotos.isNotEmpty() && fotos.all { it is PaginaImpresa }
        // With 360-pixel cells a page is 360 × 1.35 = 486 pixels tall. A list that mixes pages and
        // photos, or an empty list, gets square cells.
        val cellHeight = if (isPaginas) (cellWidth * PAGE_RATIO).toInt() else cellWidth

        val rcy = v.findViewById<RecyclerView>(R.id.gallery_grid_recycler)
        rcy.layoutManager = GridLayoutManager(ctx, cols, RecyclerView.VERTICAL, false)
        rcy.adapter = GridAdapter(inflater, fotos, cellWidth, cellHeight, currentItem) { position -> onItemClick(position) }
        // Only a valid index is scrolled to. Item 7 on a 5-photo list, or any item on an empty
        // list, leaves the grid at its top.
        if (currentItem in fotos.indices) rcy.scrollToPosition(currentItem)
        return v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CURRENT_ITEM, currentItem)
        super.onSaveInstanceState(outState)
    }

    /**
     * Source precedence is the same as in GalleryActivity.loadGrid: idEI, then the article ids,
     * then the gallery passed in.
     */
    private fun loadFotos(ctx: Context): List<Foto> {
        // Without arguments there is no source, and the grid stays empty.
        val args = arguments ?: return emptyList()
        val idEI = args.getString(KEY_ID_EI)
        val idArticulo = args.getString(KEY_ID_ARTICULO)

        // A non-empty idEI decides on its own: if the stored pages are missing, the result is
        // empty and no other source is tried.
        if (!Utils.isNullorEmpty(idEI)) {
            return Utils.getDataManager(ctx).getPaginasImpresa(idEI) ?: emptyList()
        }
        // A non-empty article id also ends the search. An article that isn't stored, or is of
        // another type, yields an empty grid instead of falling back to the passed gallery.
        if (!Utils.isNullorEmpty(idArticulo)) {
            // The stored article gives the photos: a gallery directly, or an article's prime photos
            // followed by the photos of its gallery extras.
            return when (val a = Utils.getDataManager(ctx).getArticulo(idArticulo)) {
                is ArticuloGaleria -> a.fotos
                is Articulo -> {
                    val lst = mutableListOf<Foto>()
                    // Only the Foto elements of the prime list are kept, so other media in it get
                    // no cell.
                    a.prime?.let { lst.addAll(it.filterIsInstance<Foto>()) }
                    // Extras that are not galleries add nothing; gallery extras add their photos
                    // in list order.
                    a.extras?.lstExtras?.forEach { if (it is ArticuloGaleria) lst.addAll(it.fotos) }
                    lst
                }
                else -> emptyList()
            }
        }
        // The last source is the serialized gallery argument; if it is missing, the list is empty.
        return (args.getSerializable(KEY_GALERIA) as ArticuloGaleria?)?.fotos ?: emptyList()
    }

    /**
     * Runs on a cell tap with the adapter position. The position is written where each known host
     * reads it: GalleryActivity's currentItem, or ImpresaPaginaFragment's static selectedPosition
     * under ImpresaPaginaActivity. Under any other activity the tap only closes the grid.
     */
    private fun onItemClick(position: Int) {
        currentItem = position
        when (val act = activity) {
            is GalleryActivity -> act.currentItem = position
            is ImpresaPaginaActivity -> ImpresaPaginaFragment.selectedPosition = position
        }
        // Closing works only if the grid was added to the parent manager's back stack. The
        // position is stored first so the screen shown next can read it.
        parentFragmentManager.popBackStack()
    }

    /**
     * Four fixed counts: a phone uses 3 columns in portrait and 5 in landscape, a tablet 4 and 6.
     */
    private fun getNumCols(ctx: Context): Int {
        val landscape = Screen.isLandscape(ctx)
        return if (Screen.isTablet(ctx)) {
            if (landscape) COLS_TABLET_LAND else COLS_TABLET_PORT
        } else {
            if (landscape) COLS_CEL_LAND else COLS_CEL_PORT
        }
    }

    /**
     * selected is fixed when the adapter is built, so it marks the starting item and does not move
     * with taps.
     */
    private class GridAdapter(
        private val inflater: LayoutInflater,
        private val fotos: List<Foto>,
        private val cellWidth: Int,
        private val cellHeight: Int,
        private val selected: Int,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<GridAdapter.ViewHolder>() {

        /**
         * Resolved once per adapter rather than on every bind.
         */
        private val selectedColor = ContextCompat.getColor(inflater.context, R.color.frag_grid_selected)

        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.gallery_grid_img)
            val txtNumero: TextView = v.findViewById(R.id.gallery_grid_txt_numero)
        }

        override fun getItemCount() = fotos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = inflater.inflate(R.layout.item_gallery_grid, parent, false)
            // Only the height is set here; the width comes from the grid's column span.
            v.layoutParams.height = cellHeight
            // Each recycled view has one listener, which reads the tag set in onBindViewHolder, so
            // a reused view reports the position it currently shows.
            v.setOnClickListener { onClick(it.tag as Int) }
            return ViewHolder(v)
        }

        override fun onBindViewHolder(vh: ViewHolder, position: Int) {
            val foto = fotos[position]
            vh.itemView.tag = position
            // A color of 0 is fully transparent, which clears a highlight that a recycled view may
            // still carry.
            vh.itemView.setBackgroundColor(if (position == selected) selectedColor else 0)
            // Cells are numbered from 1, so position 0 shows "1".
            vh.txtNumero.text = (position + 1).toString()
            // Cleared first so that a recycled view doesn't show its previous photo while the new
            // one loads.
            vh.img.setImageDrawable(null)
            Utilities.loadImage(vh.img, foto.imageUrl, foto.it, cellWidth, 0, true)
        }
    }

    companion object {
        const val TAG = "GalleryGridFragment"

        private const val KEY_ID_EI = "GGF.idEI"
        private const val KEY_ID_ARTICULO = "GGF.idArticulo"
        private const val KEY_ID_PRODUCTO = "GGF.idProducto"
        private const val KEY_GALERIA = "GGF.galeria"
        private const val KEY_CURRENT_ITEM = "GGF.currentItem"

        private const val COLS_CEL_PORT = 3
        private const val COLS_CEL_LAND = 5
        private const val COLS_TABLET_PORT = 4
        private const val COLS_TABLET_LAND = 6

        /** Alto/ancho de una página impresa. */
        private const val PAGE_RATIO = 1.35

        fun getInstance(idEI: String?, currentItem: Int): GalleryGridFragment {
            return build(Bundle().apply { putString(KEY_ID_EI, idEI) }, currentItem)
        }

        fun getInstance(idArticulo: String?, idProducto: String?, currentItem: Int): GalleryGridFragment {
            return build(Bundle().apply {
                putString(KEY_ID_ARTICULO, idArticulo)
                putString(KEY_ID_PRODUCTO, idProducto)
            }, currentItem)
        }

        fun getInstance(galeria: ArticuloGaleria?, currentItem: Int): GalleryGridFragment {
            return build(Bundle().apply { putSerializable(KEY_GALERIA, galeria) }, currentItem)
        }

        /**
         * Every overload goes through here, so the starting item always sits under the same key.
         * Each bundle carries only one source key, and loadFotos checks the keys in turn.
         */
        private fun build(b: Bundle, currentItem: Int): GalleryGridFragment {
            b.putInt(KEY_CURRENT_ITEM, currentItem)
            val f = GalleryGridFragment()
            f.arguments = b
            return f
        }
    }
}
