/*
 * Lays out a news front page as a RecyclerView grid of blocks. swapData rebuilds the article list
 * through the base adapter's steps. orderList then packs the articles into the flat cell table
 * lGrid, where each cell holds an article index or a negative free marker, and generateBlocks cuts
 * that table into Block items. getItemViewType gives a single-article block its style id and a
 * multi-article block a packed code. onCreateViewHolder either inflates a layout for that type or
 * builds nested LinearLayout frames from the code, and onBindViewHolder sends each article to the
 * header, ad, rail, opinion or standard binder. spanSizeLookup must be set on the
 * GridLayoutManager so each block spans its own column count.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.Anuncio
import com.tallevel.sociales.objects.ArticuloAir
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloHeader
import com.tallevel.sociales.objects.ArticuloRiel
import com.tallevel.sociales.objects.Block
import com.tallevel.sociales.objects.BlockInfo
import com.tallevel.sociales.objects.Header
import com.tallevel.sociales.objects.HubInfo
import com.tallevel.sociales.objects.Matrix
import com.tallevel.sociales.objects.Style
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

/**
 * numCols is the grid width in cells and the divisor of the screen width; idSeccion is stored on
 * the base adapter and later passed as text to RielAdapter, and nightMode goes to setNightMode at
 * the end of init.
 */
class PortadaBlockAdapter(
    private val inflater: LayoutInflater,
    numCols: Int,
    nightMode: Boolean,
    idSeccion: Int
) : PortadaAdapter<PortadaBlockAdapter.ViewHolder>() {

    /**
     * Null until the first swapData; getItemViewType, onBindViewHolder and the span lookup
     * dereference it with !!, so they may only run after data has been swapped in. release empties
     * it, which makes getItemCount return 0.
     */
    private var lstBlocks: MutableList<Block>? = null
    /**
     * Packing table with gCols ints per row in row-major order: 0 or more is the index of the
     * article in that cell, -1 is an untouched free cell, and lower negatives are free cells
     * already marked by requestExpand. Assigned only in orderList.
     */
    private lateinit var lGrid: IntArray
    /**
     * Pixel size of one grid cell; block heights are multiples of cellHeight and ad widths
     * multiples of cellWidth.
     */
    internal val cellWidth: Int
    internal val cellHeight: Int
    /**
     * Column count used for every conversion between lGrid positions and rows and columns (row = p
     * / gCols, column = p % gCols).
     */
    internal val gCols: Int
    private var mContext: Context? = null
    /**
     * Shared by containers and frames: the view's tag must be the Int article index, set by the
     * binder before a click can arrive.
     */
    private var ocListener: View.OnClickListener?
    private val iconSize: Int
    private val sizeIconFree: Int
    private var otcListener: View.OnTouchListener?
    private var olcListener: View.OnLongClickListener?
    private var oclGrVideo: View.OnClickListener?
    private var oclComentarios: View.OnClickListener?
    private val airDefault: ArticuloAir
    private var nombreSeccion: String? = null
    /**
     * Expects a String tag of the form prefix|number, as set by bindArticleOpinion.
     */
    private var oclPortadaOpinion: View.OnClickListener?
    private val topCincoColor: Int

    /**
     * Stays 0 unless list_margin_color holds a color string that parses.
     */
    internal var overScrollColor: Int = 0

    init {
        this.idSeccion = idSeccion
        toolBarH = inflater.context.resources.getDimension(R.dimen.actionbar_size).toInt()
        val c = inflater.context
        init(c)
        val dm = Utils.getDataManager(c)
        mContext = c
        // Integer division: a 1080 px wide screen with 3 columns gives 360 px cells, and any
        // remainder pixels are dropped.
        cellWidth = Screen.getWidth(c) / numCols
        // aspecto_celda is the height-to-width ratio, with .66 as the fallback given to
        // Utils.parseFloat; 360 px cells at .66 give 237 px after truncation.
        cellHeight = (cellWidth * Utils.parseFloat(
            dm.getConfig("aspecto_celda"),
            .66f
        )).toInt()
        // Play icons are 20% of the cell width when resizeIcons is set, otherwise 0; bindArticle
        // replaces this with 60 dp for video articles.
        iconSize = (if (resizeIcons) cellWidth * .2 else 0.0).toInt()
        sizeIconFree = (cellWidth * .3).toInt()
        gCols = numCols
        // FONT_FLOOR_DEFAULT is the fallback passed along with the font_floor setting.
        fontFloor = Utils.coarseInt(
            dm.getConfig("font_floor"),
            FONT_FLOOR_DEFAULT
        )
        topCincoColor =
            ContextCompat.getColor(c, R.color.FotoTienda_txt_riel)
        // Padding (overscroll track) color
        try {
            // Color.parseColor throws IllegalArgumentException for strings it cannot read; the
            // catch only logs, leaving overScrollColor at 0.
            val colorPadding = Utils.getDataManager(c).getConfig("list_margin_color")
            if (!Utils.isNullOrEmpty(colorPadding)) {
                overScrollColor = Color.parseColor(colorPadding)
            }
        } catch (e: IllegalArgumentException) {
            Log.w("PortadaListAdapter", "IAE parsing overscroll color " + e.message)
        }

        // Only non-negative tags open an article; the tag is the position in lstArticulos that
        // orderList assigned as the article's index.
        ocListener = View.OnClickListener { v ->
            val s = v.tag as Int
            if (s >= 0) {
                openArticle(v.context, s)
            }
        }
        oclComentarios = View.OnClickListener { v ->
            val s = v.tag as Int
        }
        oclGrVideo = View.OnClickListener { v ->
            val s = v.tag as Int
            if (s >= 0) {
                val a = lstArticulos!![s]!!.grVideo
            }
        }
        // The event is passed to the view first so its own press handling still runs. On release
        // or cancel a summary view inside v is hidden again, undoing what the long-click listener
        // showed; the listener returns true then or when v has no summary view, and false for
        // other actions.
        otcListener = View.OnTouchListener { v, keyEvent ->
            v.onTouchEvent(keyEvent)
            val summary = v.findViewById<TextView>(R.id.txt_item_summary)
            var handled = true
            if (summary != null) {
                if (keyEvent.action == MotionEvent.ACTION_UP || keyEvent.action == MotionEvent.ACTION_CANCEL) {
                    summary.visibility = GONE
                } else {
                    handled = false
                }
            }
            handled
        }
        // The summary is revealed only when Cierre.idSuscriptor is non-empty, but the long click
        // is consumed in every case.
        olcListener = View.OnLongClickListener { v ->
            if (!Utilities.isNullorEmpty(Cierre.idSuscriptor)) {
                val title = v.findViewById<TextView>(R.id.txt_item_summary)
                title.visibility = VISIBLE
            }
            true
        }
        // The text after the last '|' is parsed as the article index with 0 as the fallback, so
        // circleImage|7 yields 7; a tag without '|' is parsed whole.
        oclPortadaOpinion = View
            .OnClickListener { v ->
                var tag = v.tag as String
                val iPos = tag.lastIndexOf("|")
                if (iPos >= 0) {
                    tag = tag.substring(iPos + 1)
                }
                val nPos = Utils.coarseInt(tag, 0)
                val a = lstArticulos!![nPos]!!
            }
        setNightMode(nightMode)
        airDefault = ArticuloAir(Color.TRANSPARENT, -1)
    }

    /**
     * The base-class steps run first on a fresh list, then orderList packs whatever they left in
     * lstArticulos, and the adapter is refreshed last; orderList must come after every step that
     * changes the list, because it numbers the articles and builds the blocks from them.
     */
    override fun swapData(articulos: List<ArticuloBase>, header: Header?, addRieles: Boolean) {
        lstArticulos = ArrayList()
        filterArticles(gCols, articulos, Utils.showAdsByUserProfile(mContext, 2))
        orderArticles(gCols)
        insertHeader(header)
        if (addRieles) {
            // mContext is dereferenced with !!, so swapData must not be called after release,
            // which sets it to null.
            insertRieles(mContext!!)
        }
        setStyles(mContext!!, gCols)
        addOverscrolls()
        orderList()
        // Full refresh, because the block count and every block's view type can change.
        notifyDataSetChanged()
    }

    /**
     * Does nothing when lstArticulos is null, leaving lstBlocks and lGrid as they were.
     */
    private fun orderList() {
        if(lstArticulos!=null){
            var gSize = 0
            for (a in lstArticulos!!) {
                // This total only sizes the table. A column span of 0 or less means full width, so
                // in a 4-column grid a 1-row full-width item counts as 4 cells.
                var colSpan = a!!.hubInfo!!.getColSpanByCols(gCols)
                val rowSpan = a.hubInfo!!.getRowSpanByCols(gCols)
                if (colSpan <= 0) {
                    colSpan = gCols
                }
                gSize += colSpan * rowSpan
            }
            // La tabla tiene el total de celdas ocupadas por los artículos incrementado un 10% (factor 1.1),
            // más tres filas extra (3 * gCols celdas) para rellenos
            val grid = IntArray((gSize * 1.1).toInt() + gCols * 3)
            // Example: 4 occupied cells in 2 columns give (4 * 1.1).toInt() = 4 plus 6 spare
            // cells, a 10-cell table of 5 rows.
            lGrid = grid
            // Every cell starts at -1, the untouched free value.
            for (j in grid.indices) {
                grid[j] = -1
            }
            var i = 0
            for (a in lstArticulos!!) {
                // The list position becomes the article's index; ocListener and the view tags use
                // it to find the article again.
                a!!.index = i
                val size = a.hubInfo!!.getSizeByCols(gCols)
                // Unlike the span total above, the placed shape comes from the compound size code
                // decoded by HubInfo.
                val index = HubInfo.getCompoundSize(size)
                val rSpan = HubInfo.getRowSpan(index)
                var cSpan = HubInfo.getColSpan(index)
                // A column span of 0 again means the full row width.
                if (cSpan == 0) {
                    cSpan = gCols
                }
                // Articles are placed in list order, each into the first free cell where it fits,
                // so earlier articles take the upper-left positions.
                insertAreaGrid(rSpan, cSpan, i)
                i++
            }
            // Blocks are rebuilt from the finished table, so lGrid must be complete before this
            // call.
            lstBlocks = generateBlocks(lstArticulos!!)
        }
    }

    /**
     * Busca el siguiente espacio libre disponible para insertar un artículo con las coordenadas y
     * area de empeaque definidas
     *
     * @param aRows rowSpan o altura del artículo
     * @param aCols colSpan o ancho del artículo
     * @param id    valor del artículo a empacar
     */
    private fun insertAreaGrid(aRows: Int, aCols: Int, id: Int) {
        // Starts at -1 so the first search begins at cell 0; each rejected candidate moves the
        // search one cell further.
        var space = -1
        var active = true
        while (active) {
            space = nextSpace(space + 1)
            if (space != -1) {
                // A multi-row article is skipped at a spot that fits when requestExpand rejects
                // it, and the search goes on with the next free cell.
                if (verifySpace(space, aRows, aCols)) {
                    // Hay espacio suficiente, se escribe el area en la matriz
                    if (aRows > 1) {
                        // Se necesita expansión arriba o abajo
                        if (requestExpand(space, aRows)) {
                            writeArea(space, aRows, aCols, id)
                            active = false
                        }
                    } else {
                        writeArea(space, aRows, aCols, id)
                        active = false
                    }
                }
            } else {
                // No free cell is left: the article is not written anywhere in lGrid, so it
                // appears in no block.
                active = false
            }
        }
    }

    /**
     * Valida que se tenga el area libre para acomodo de articulo
     *
     * @param p     Posición
     * @param aRows Altura
     * @param aCols Anchura
     * @return verdadero si el espacio está libre
     */
    private fun verifySpace(p: Int, aRows: Int, aCols: Int): Boolean {
        // Only cells holding an article id (0 or more) count as taken; the -2 and lower markers
        // left by requestExpand still count as free.
        val startRow = p / gCols
        val startCol = p % gCols

        for (i in startRow until aRows + startRow) {
            for (j in startCol until startCol + aCols) {
                // Rejects shapes that would run past the right edge instead of wrapping into the
                // next row.
                if (j >= gCols) {
                    return false
                }
                if (lGrid[i * gCols + j] > -1) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Rellena área requerida para ocupar espacio
     *
     * @param p     Posición
     * @param aRows Altura
     * @param aCols Anchura
     * @param value Valor para rellenar
     */
    private fun writeArea(p: Int, aRows: Int, aCols: Int, value: Int) {
        // Overwrites the rectangle without checking; callers test it with verifySpace first.
        val startRow = p / gCols
        val startCol = p % gCols

        for (i in 0 until aRows) {
            for (j in 0 until aCols) {
                val r = i + startRow
                val c = j + startCol
                val vRes = r * gCols + c
                lGrid[vRes] = value
            }
        }
    }

    /**
     * Evalúa y solicita expansión o incremento de rows de acuerdo a altura de articulo
     *
     * @param p     Posición
     * @param aRows Altura
     * @return Retorna true si el espacio fue aprobado, de otro modo false
     */
    private fun requestExpand(p: Int, aRows: Int): Boolean {
        try {
            // nAid is the marker of the free start cell. The piece is accepted only if the cell
            // below holds an equal or higher value, so a tall piece cannot start on the last row
            // of a band whose next row carries a deeper marker, e.g. -2 over -3 is rejected.
            val nAid = lGrid[p]
            // Example with gCols 2 and row 0 holding [0, -1]: a 2-row piece at cell 1 sees -1 over
            // -1 and is accepted; rows 0 and 1 become [0, -2] [-2, -2] and row 2 becomes [-3, -3],
            // then writeArea stores the id in cells 1 and 3.
            if (nAid <= lGrid[p + gCols]) {
                val p2 = p / gCols
                val p3 = p / gCols + aRows
                for (i in p2 until p3) {
                    for (j in 0 until gCols) {
                        // Every free cell across the full width of the piece's rows drops to nAid
                        // - 1 and the free cell under it to nAid - 2; the next row's pass lifts
                        // that back to nAid - 1, so only the row below the band keeps nAid - 2.
                        if (lGrid[i * gCols + j] <= -1) {
                            lGrid[i * gCols + j] = nAid - 1
                            if (lGrid[i * gCols + j + gCols] <= -1) {
                                lGrid[i * gCols + j + gCols] = nAid - 2
                            }
                        }
                    }
                }
                return true
            }
        } catch (e: IndexOutOfBoundsException) {
            // Reaching past the end of lGrid is logged and treated as a rejection, so the search
            // moves on; cells already marked before the exception keep their new markers.
            Log.e("grid", e.message)
        }

        return false
    }

    /**
     * Genera bloques de la lista
     *
     * @param lstArticulos lista base
     * @return La lista de bloques generados a partir de los artículos
     */
    private fun generateBlocks(lstArticulos: List<ArticuloBase>): MutableList<Block> {
        // Walks lGrid left to right and top to bottom, cutting each row band into blocks; every
        // block in a band gets the band height yMax, and the walk jumps down by a block's height
        // once that block ends at the right edge.
        val blocks = ArrayList<Block>()
        var block: Block?
        var k = 0
        var yMax = 0
        var i = -1
        while (k < lGrid.size) {
            // Primer celda de la fila, se busca el artículo de la fila con mayor dimensión Y
            if (k % gCols == 0) {
                // yMax is recomputed only at the first cell of a row, as the largest row span
                // among the articles in that row; a row [0, 1] where article 1 spans 2 rows gives
                // a band 2 rows tall.
                if (lGrid[k] > -1) {
                    yMax = 0
                    for (x in 0 until gCols) {
                        val nIndex = lGrid[k + x]
                        // Negative markers and values past the list count as height 0.
                        val nRow = if (nIndex < 0 || nIndex >= lstArticulos.size)
                            0
                        else
                            lstArticulos[nIndex].hubInfo!!.getRowSpanByCols(
                                gCols
                            )
                        if (nRow > yMax) {
                            yMax = nRow
                        }
                    }
                } else {
                    // A row whose leftmost cell holds no article id ends the walk, so blocks are
                    // produced only up to that row.
                    break
                }
            }
            // Obtiene bloque individual iniciado en su posición Id, usando la altura de mayor tamaño de la fila
            block = getBlock(k, yMax, lstArticulos)
            blocks.add(block)
            // Example with gCols 2: a block 1 column wide at k = 1 ends the row, so k jumps to the
            // start of row 0 + rowSpan; a block that stops earlier just moves k past its columns.
            if ((block.colSpan + k) % gCols == 0) {
                k = (k / gCols + block.rowSpan) * gCols
            } else {
                k += block.colSpan
            }
            // Fin del contenedor de datos
            if (i >= k) {
                // Stops when k did not move beyond the previous start, which would otherwise emit
                // the same block again.
                break
            } else {
                i = k
            }
        }
        return blocks
    }

    /**
     * Genera área del bloque de acuerdo al tamaño máximo requerido y posición inicial del artículo
     * que determina el tamaño del bloque
     *
     * @param pivot         Posición inicial del artículo que determina el tamaño del bloque
     * @param blockRowSpan  Tamaño máximo en Y del region bloque
     * @param lstArticulos  Lista base con tamaños para bloques de artículos
     * @return Una area de [Block], un bloque compuesto por un conjunto de artículos
     */
    private fun getBlock(pivot: Int, blockRowSpan: Int, lstArticulos: List<ArticuloBase>): Block {
        // Width comes from scanning column boundaries from the pivot: whenever any row of the band
        // has the same article on both sides of a boundary, increaseColSpan is called and the scan
        // moves to the next boundary. It stops at the first boundary no article crosses or at the
        // row's last column.
        val block = Block()
        block.index = pivot
        block.rowSpan = blockRowSpan
        var ext = true
        // BUSCA el mayor ancho (columnas) para el bloque
        val limit = (pivot / gCols + 1) * gCols - 1
        var xo = pivot
        while (xo < limit && ext) {
            val lim = xo + block.rowSpan * gCols
            ext = false
            xep@ for (e in xo until lim step gCols) {
                // Example in a 3-column row [0, 0, 1]: article 0 crosses the boundary between
                // cells 0 and 1, nothing crosses the one between cells 1 and 2, so increaseColSpan
                // is called once.
                if (lGrid[e] > -1 && lGrid[e] == lGrid[e + 1]) {
                    block.increaseColSpan()
                    ext = true
                    break@xep
                }
            }
            xo++
        }
        // Genera área del bloque con dimensiones definidas
        val limit2 = pivot + block.rowSpan * gCols
        // Every cell of the final rectangle, row by row, is handed to the block with its article
        // index and size code; cells without a valid article use size code 1.
        for (j in pivot until limit2 step gCols) {
            val limit3 = j + block.colSpan
            for (k in j until limit3) {
                val nIndex = lGrid[k]
                val size =
                    if (nIndex < 0 || nIndex >= lstArticulos.size)
                        1
                    else
                        lstArticulos[nIndex].hubInfo!!.getSizeByCols(
                            gCols
                        )
                block.addIndexAndCode(nIndex, size)
            }
        }
        return block
    }

    /**
     * Busca próximo espacio libre
     *
     * @param nFirst posición inicial
     * @return La posición de la proxima celda libre
     */
    private fun nextSpace(nFirst: Int): Int {
        // Free means any value -1 or lower, so cells marked by requestExpand are found too; -1 is
        // returned when no free cell remains from nFirst on.
        for (i in nFirst until lGrid.size) {
            if (lGrid[i] <= -1) {
                return i
            }
        }
        return -1
    }

    /**
     * Each read builds a new lookup that reads lstBlocks at call time, so it follows later
     * swapData calls without being set again.
     */
    val spanSizeLookup: GridLayoutManager.SpanSizeLookup
        get() = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val nSize: Int
                val lBlocks = lstBlocks!!
                if (position < lBlocks.size) {
                    nSize = lBlocks[position].colSpan
                } else {
                    nSize = gCols
                }
                // Positions past the blocks and blocks with a column span of 0 or less take the
                // full gCols width.
                return if (nSize <= 0) gCols else nSize
            }
        }

    /**
     * compound selects between two view shapes: a frame tree built by createLayout, whose frames
     * go into sparrFrames, or a single inflated layout whose item subtrees are registered at index
     * 0, 1, ... in the per-field arrays.
     */
    class ViewHolder(v: View, compound: Boolean) : RecyclerView.ViewHolder(v) {

        /**
         * Style type now inflated in each frame; SparseIntArray returns 0 for unset indexes and
         * getItemType never returns 0, so the first bind of each frame always inflates.
         */
        val sparrViewTypes = SparseIntArray()
        val sparrFrames = SparseArray<LinearLayout>()
        val sparrContainers = SparseArray<ViewGroup>()
        val sparrContainerText = SparseArray<ViewGroup>()

        val sparrImgOpinion = SparseArray<AppCompatImageView>()
        val sparrImgThumb = SparseArray<AppCompatImageView>()
        val sparrImgPlay = SparseArray<AppCompatImageView>()
        val sparrImgVideos = SparseArray<AppCompatImageView>()
        val sparrImgFotos = SparseArray<AppCompatImageView>()
        val sparrImgMore = SparseArray<AppCompatImageView>()
        val sparrImgPlecaVideo = SparseArray<AppCompatImageView>()
        val sparrImgFreeAcess = SparseArray<AppCompatImageView>()
        val sparrTxtAuthor = SparseArray<TextView>()
        val sparrTxtTitle = SparseArray<TextView>()
        val sparrTxtSummary = SparseArray<TextView>()
        val sparrTxtHour = SparseArray<TextView>()
        val sparrImgComments = SparseArray<AppCompatImageView>()
        val sparrTxtComments = SparseArray<TextView>()
        val sparrTxtCategory = SparseArray<TextView>()
        val sparrVeil = SparseArray<View>()

        var container: ViewGroup? = null

        var imgHeader: AppCompatImageView? = null
        var imgLogo: AppCompatImageView? = null
        var txtDescription: TextView? = null
        var txtProgram: TextView? = null
        var rvRiel: RecyclerView? = null
        var txtRielTitle: TextView? = null
        var imgRielGrVideo: AppCompatImageView? = null

        /**
         * Running index shared by findFrames and findChilds, so frames and items are numbered in
         * depth-first order.
         */
        private var k: Int = 0

        init {
            if (v is ViewGroup) {
                container = v
                k = 0
                // Compound views only collect frames here; their item views are found later, when
                // bindWithCheck inflates a layout into each frame.
                if (compound) {
                    findFrames(container!!)
                } else {
                    imgHeader = v.findViewById(R.id.ivPhoto)
                    imgLogo = v.findViewById(R.id.ivLogoPrograma)
                    txtDescription = v.findViewById(R.id.tvProgramDescription)
                    txtProgram = v.findViewById(R.id.tvNombrePrograma)
                    findChilds(container)
                }
            }
        }

        /**
         * Recursion stops at a view tagged frame, so views inside a frame are not searched.
         */
        private fun findFrames(v: ViewGroup) {
            if (TAG_FRAME == v.tag) {
                sparrFrames.put(k, v as LinearLayout)
                k++
            } else {
                for (i in 0 until v.childCount) {
                    val vChild = v.getChildAt(i)
                    if (vChild is ViewGroup) {
                        findFrames(vChild)
                    }
                }
            }
        }

        /**
         * Also called by bindWithCheck after a frame's content is replaced; append replaces the
         * entry when the index already exists, so the arrays follow the new views. The single riel
         * and program fields keep only the last item looked up.
         */
        fun findChildsWithIndex(v: ViewGroup, index: Int) {
            sparrContainers.append(index, v.findViewById(R.id.container_item))
            rvRiel = v.findViewById(R.id.rv_item)
            txtRielTitle = v.findViewById(R.id.txt_riel_title)
            txtProgram = v.findViewById(R.id.tvNombrePrograma)
            imgRielGrVideo = v.findViewById(R.id.img_gr_video)

            sparrTxtAuthor.append(index, v.findViewById(R.id.txt_item_author))
            sparrTxtTitle.append(index, v.findViewById(R.id.txt_item_title))
            sparrContainerText.append(index, v.findViewById(R.id.container))
            sparrImgOpinion.append(index, v.findViewById(R.id.img_background_opinion))
            sparrImgThumb.append(index, v.findViewById(R.id.img_item_thumb))
            sparrImgPlay.append(index, v.findViewById(R.id.img_hub_play))
            sparrImgFotos.append(index, v.findViewById(R.id.img_fotos))
            sparrImgVideos.append(index, v.findViewById(R.id.img_videos))
            sparrImgMore.append(index, v.findViewById(R.id.img_item_more))
            sparrImgPlecaVideo.append(index, v.findViewById(R.id.img_item_pleca_video))
            sparrImgFreeAcess.append(index, v.findViewById(R.id.img_item_free_access))
            sparrTxtSummary.append(index, v.findViewById(R.id.txt_item_summary))
            sparrTxtHour.append(index, v.findViewById(R.id.txt_item_hour))
            sparrImgComments.append(index, v.findViewById(R.id.img_comentarios))
            sparrTxtComments.append(index, v.findViewById(R.id.txt_item_comments))
            sparrTxtCategory.append(index, v.findViewById(R.id.txt_item_category))
            sparrVeil.append(index, v.findViewById<View>(R.id.reader_veil))
        }

        /**
         * Only subtrees tagged item are registered; a layout without that tag leaves the per-index
         * arrays empty, and lookups by index then return null.
         */
        private fun findChilds(v: ViewGroup?) {
            if (v != null) {
                if (TAG_ITEM == v.tag) {
                    findChildsWithIndex(v, k)
                    k++
                } else {
                    for (i in 0 until v.childCount) {
                        val vChild = v.getChildAt(i)
                        if (vChild is ViewGroup) {
                            findChilds(vChild)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one LinearLayout per BlockInfo node; children split their parent along its
     * orientation by weight, and leaves become centred frames tagged for findFrames.
     */
    private fun createLayout(info: BlockInfo, parentInfo: BlockInfo?, ctx: Context): ViewGroup {
        val ll = LinearLayout(ctx)
        // En BlockInfo la orientación horizontal es 2 y la vertical 1
        if (parentInfo != null) {
            // Only the dimension along the parent's orientation is 0, so the weight decides it;
            // the other dimension fills the parent.
            val w =
                if (parentInfo.orientation == 2) 0 else ViewGroup.LayoutParams.MATCH_PARENT
            val h =
                if (parentInfo.orientation == LinearLayout.VERTICAL) 0 else ViewGroup.LayoutParams.MATCH_PARENT
            // Example: a node 1 column wide inside a horizontal parent 3 columns wide gets width 0
            // and weight 1/3.
            val num =
                (if (parentInfo.orientation == 2) info.cols else info.rows).toFloat()
            val denom =
                (if (parentInfo.orientation == 2) parentInfo.cols else parentInfo.rows).toFloat()
            // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the weight applies
            // inside the LinearLayout parent.
            ll.layoutParams = TableRow.LayoutParams(w, h, num / denom)
        } else {
            ll.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        ll.orientation =
            if (info.orientation == 2)
                LinearLayout.HORIZONTAL
            else
                LinearLayout.VERTICAL

        if (info.hasChilds()) {
            for (child in info.childs!!) {
                ll.addView(createLayout(child, info, ctx))
            }
        } else {
            // Leaves stay empty until bindWithCheck inflates an article layout into them.
            ll.setTag(TAG_FRAME)
            ll.gravity = Gravity.CENTER
        }
        return ll
    }

    /**
     * Negative cell markers and indexes past the list come back as airDefault.
     */
    private fun getArticle(i: Int): ArticuloBase {
        return if (i < 0 || i >= lstArticulos!!.size) {
            airDefault
        } else lstArticulos!![i]!!
    }

    /**
     * Here the container tag is the adapter position, not the article index used by the other
     * binders.
     */
    private fun bindHeader(vh: ViewHolder, h: ArticuloHeader, position: Int) {
        vh.container!!.tag = position
        val hasLogoProgram = !Utilities.isNullorEmpty(h.logoUrl)
        // Style 12 loads the logo through setImage; other styles load it with Picasso only when a
        // URL exists.
        if (h.hubInfo!!.styleId == 12) {
            setImage(vh.imgLogo, h.logoUrl)
        } else {
            if (vh.imgLogo != null && hasLogoProgram) {
                Picasso.get().load(h.logoUrl).into(vh.imgLogo!!)
            }
        }
        setImage(vh.imgHeader, h.headerUrl)
        setText(vh.txtProgram, h.name)
        setText(vh.txtDescription, h.description)
        setVisibility(vh.txtDescription, if (Utilities.isNullorEmpty(h.description)) GONE else VISIBLE)
        setVisibility(vh.imgLogo, if (hasLogoProgram) VISIBLE else GONE)
        // With a logo, the program name shows only for style 12; without a logo it always shows.
        setVisibility(vh.txtProgram, if (hasLogoProgram) {
            if (h.hubInfo!!.styleId == 12) VISIBLE else GONE
        } else {
            VISIBLE
        })
        val grVideo = h.grVideo
        // The first position and headers without a video feed get no click listener; the tag set
        // above stays.
        if (position == 0 || grVideo == null || Utilities.isNullorEmpty(grVideo.feedUrl)) {
            return
        }
        vh.container!!.tag = position
        vh.container!!.setOnClickListener(oclGrVideo)
    }

    /**
     * Thumb and author open through oclPortadaOpinion with the article index after the '|' in
     * their tags; the rest of the container opens the article through ocListener.
     */
    private fun bindArticleOpinion(vh: ViewHolder, a: ArticuloBase, index: Int) {
        setText(vh.sparrTxtAuthor.get(index), a.autor)
        setText(vh.sparrTxtHour.get(index), a.fechaHora)
        setText(vh.sparrTxtSummary.get(index), a.resumen)
        setText(vh.sparrTxtTitle.get(index), a.titulo)
        setImage(vh.sparrImgOpinion.get(index), a.imagenUrl)
        setImage(
            vh.sparrImgThumb.get(index), a, cellWidth,
            cellHeight, gCols
        )

        // The index appended here is what oclPortadaOpinion parses back after the last '|'.
        setTag(vh.sparrImgThumb.get(index), "circleImage|" + a.index.toString())
        setOnClickListener(vh.sparrImgThumb.get(index), oclPortadaOpinion)
        setTag(vh.sparrTxtAuthor.get(index), "circleImage|" + a.index.toString())
        setOnClickListener(vh.sparrTxtAuthor.get(index), oclPortadaOpinion)

        vh.container!!.tag = a.index
        vh.container!!.setOnClickListener(ocListener)
    }

    /**
     * Binds one article into the views registered at index. Any of those views may be null when
     * the inflated layout lacks it, so direct accesses below are guarded by null checks.
     */
    private fun bindArticle(vh: ViewHolder, a: ArticuloBase, index: Int) {
        val type = a.tipo

        val imgCom = getMediaIcon(type)
        val hubInfo = a.hubInfo!!

        val isTranslucid = !Utilities.isNullorEmpty(hubInfo.borderColor)

        val hasVideo = a.grVideo != null && !Utilities.isNullorEmpty(a.grVideo!!.feedUrl)

        // The summary stays visible in reader mode, when its view is tagged always, or when the
        // article has no image.
        var summarized = if (_readerMode) true else "always" == getTag(vh.sparrTxtSummary.get(index))
        if (!summarized && Utilities.isNullorEmpty(a.imagenUrl)) {
            summarized = true
        }
        // The free-access badge shows only to non-subscribers and only for articles with libre =
        // 1.
        val showFreeAccess = !existeSuscripcion && a.libre == 1
        val hasComments = !Utils.isNullOrEmpty(a.totalComentarios)

        // The video corner mark needs a video feed, a border color and a custom background color.
        val showTriangle: Boolean = if (hasVideo && isTranslucid) {
            hubInfo.hasCustomBkgColor()
        } else {
            false
        }

        // Style properties title and resume are passed when a style exists; without one the plain
        // texts are used and the missing style is logged.
        if (hubInfo.style != null) {
            val s = hubInfo.style as Style
            val m = s.properties
            setText(vh.sparrTxtTitle.get(index), a.titulo, m["title"])
            setText(vh.sparrTxtSummary.get(index), a.resumen, m["resume"])
        } else {
            setText(vh.sparrTxtTitle.get(index), a.titulo)
            setText(vh.sparrTxtSummary.get(index), a.resumen)
            Log.e(TAG, "No existe estilo definido para articulo: " + a.id)
        }
        setVisibility(vh.sparrTxtSummary.get(index), if (summarized) VISIBLE else GONE)
        vh.container!!.tag = a.index
        vh.container!!.setOnClickListener(ocListener)
        vh.container!!.setOnLongClickListener(olcListener)
        // The press-and-hold preview, shown by a long click and hidden on release, is attached
        // only when the summary is not always visible.
        vh.container!!.setOnTouchListener(if (!summarized) otcListener else null)
        // This value is set again below, where reader mode alone decides the veil.
        setVisibility(vh.sparrVeil.get(index), if (summarized) VISIBLE else GONE)
        setText(vh.sparrTxtCategory.get(index), a.categoria)
        setText(vh.sparrTxtHour.get(index), a.fechaPub)
        // setHubBackground
        setBkgRes(vh.sparrContainerText.get(index), getBkgResId())
        setImage(
            vh.sparrImgThumb.get(index),
            a,
            cellWidth,
            cellHeight,
            gCols
        )
        setVisibility(vh.sparrImgPlay.get(index), if (imgCom != 0) VISIBLE else GONE)
        setVectorImage(vh.sparrImgPlay.get(index), imgCom)
        // 60 dp for video articles, otherwise iconSize, which is 0 when icons are not resized.
        val playSize = if (hasVideo) Utils.dpToPx(vh.container!!.context, 60) else iconSize
        resize(vh.sparrImgPlay.get(index), playSize, playSize)

        // The gallery icon shows when there is at least one gallery or modoFG is 1.
        setVisibility(vh.sparrImgFotos.get(index),
            if (a.totalFotogalerias < 1 && a.modoFG != 1)
                GONE
            else
                VISIBLE
        )
        setVisibility(vh.sparrImgVideos.get(index), if (a.totalVideos < 1) GONE else VISIBLE)
        setTag(vh.sparrTxtComments.get(index), a.index)
        setText(vh.sparrTxtComments.get(index), if(hasComments) a.totalComentarios else "")
        setVisibility(vh.sparrTxtComments.get(index), if(hasComments) VISIBLE else GONE)
        setOnClickListener(vh.sparrTxtComments.get(index), oclComentarios)
        setTag(vh.sparrImgComments.get(index), a.index)
        setVisibility(vh.sparrImgComments.get(index), if(hasComments) VISIBLE else GONE)
        setOnClickListener(vh.sparrImgComments.get(index), oclComentarios)

        // Both values go through Color.parseColor, which throws IllegalArgumentException on
        // strings it cannot read.
        if (hubInfo.color != null) {
            if (vh.sparrTxtCategory.get(index) != null) {
                val categoria = vh.sparrTxtCategory.get(index)
                categoria.setBackgroundColor(Color.parseColor(hubInfo.color))
                categoria.setTextColor(Color.parseColor(hubInfo.textColor))
            }
        }

        setVisibility(vh.sparrImgPlecaVideo.get(index), if (showTriangle) VISIBLE else GONE)
        setVisibility(vh.sparrImgMore.get(index), if (hasVideo) VISIBLE else GONE)
        setVisibility(vh.sparrTxtHour.get(index), if (hasVideo) GONE else VISIBLE)

        if (vh.sparrTxtCategory.get(index) != null) {
            vh.sparrTxtCategory.get(index).tag = a.index
            vh.sparrTxtCategory.get(index)
                .setOnClickListener(if (hasVideo) oclGrVideo else null)
        }
        if (vh.sparrImgMore.get(index) != null) {
            vh.sparrImgMore.get(index).tag = a.index
            vh.sparrImgMore.get(index).setOnClickListener(if (hasVideo) oclGrVideo else null)
        }
        // Without a video the category is hidden, after its colors were set above.
        if (!hasVideo && vh.sparrTxtCategory.get(index) != null) {
            vh.sparrTxtCategory.get(index).visibility = GONE
        }

        setText(vh.sparrTxtAuthor.get(index), a.autor)
        setVisibility(vh.sparrTxtAuthor.get(index), if (Utilities.isNullorEmpty(a.autor)) GONE else VISIBLE)
        setVisibility(vh.sparrImgFreeAcess.get(index), if (showFreeAccess) VISIBLE else GONE)
        // Final veil visibility: shown only in reader mode, in the night or day veil color.
        if (vh.sparrVeil != null) {
            setVisibility(vh.sparrVeil.get(index), if (_readerMode) VISIBLE else GONE)
            if (_readerMode) {
                setBkgColor(vh.sparrVeil.get(index), if (_nightMode) colorVeilDark else colorVeilLight)
            }
        }

        val styleId = a.hubInfo!!.styleId
        // Styles 190 and 191 share one layout and differ only here: 190 puts dark text on the
        // breaking yellow background, 191 light text on a dark one.
        if(styleId == 190 || styleId == 191){
            val isBreaking = styleId == 190
            val tBkgColor = if(isBreaking) colorBreakingYellow else colorTitleDark
            val tTextColor = if(isBreaking) colorTitleDark else colorTitleLight

            setTextColor(vh.sparrTxtTitle.get(index), tTextColor)
            setBkgColor(vh.sparrTxtTitle.get(index), tBkgColor)
            setTextColor(vh.sparrTxtSummary.get(index), tTextColor)
            setBkgColor(vh.sparrTxtSummary.get(index), tBkgColor)

        }

    }

    /**
     * Injected rails act as program headers: their adapter is built from the video program data
     * and their title is hidden. Other rails list their childs.
     */
    private fun bindRiel(vh: ViewHolder, r: ArticuloRiel) {


        val hubInfo = r.hubInfo!!
        val hasVideo = r.grVideo != null && !Utilities.isNullorEmpty(r.grVideo!!.feedUrl)
        val isHeader = r.isInjected

        // Rails are taller than a cell: 237 px cells give (237 / .8).toInt() = 296 px.
        val rielHeight = (cellHeight / ASPECT_HUB_RIEL).toInt()
        val adapter: RielAdapter
        if (!r.isInjected) {
            adapter = RielAdapter(
                inflater,
                r.childs?.toMutableList(),
                rielHeight,
                resizeIcons,
                idSeccion.toString()
            )
        } else {
            // r.grVideo is dereferenced with !!, so injected rails must carry a video.
            adapter = getRielAdapter(
                inflater,
                rielHeight,
                r.grVideo!!.idPrograma.toString(),
                r.grVideo,
                r.imagenUrl,
                r.logoUrl
            )
        }


        vh.txtRielTitle!!.text = r.titulo
        setText(vh.txtRielTitle, r.titulo, hubInfo.textColor, hubInfo.color)
        setBkgColor(vh.txtRielTitle!!.parent as ViewGroup, hubInfo.color)
        // The title column is made as wide as a cell is tall.
        vh.txtRielTitle!!.width = cellHeight
        vh.rvRiel!!.adapter = adapter
        with(vh.rvRiel!!) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }
        // The video icon and title react only on non-header rails with a feed; otherwise their
        // listeners are set to null, so a recycled view keeps no earlier listener.
        vh.imgRielGrVideo!!.visibility =
            if (!isHeader && hasVideo) VISIBLE else GONE
        vh.imgRielGrVideo!!.tag = r.index
        vh.imgRielGrVideo!!.setOnClickListener(if (!isHeader && hasVideo) oclGrVideo else null)
        vh.txtRielTitle!!.tag = r.index
        vh.txtRielTitle!!.setOnClickListener(if (!isHeader && hasVideo) oclGrVideo else null)
        vh.txtRielTitle!!.visibility = if (isHeader) GONE else VISIBLE


    }

    /**
     * Same wiring as bindRiel, but with a fixed black title bar, a white list and TopCincoAdapter
     * over r.topCinco; the bare r.hubInfo!! only requires hubInfo to be present.
     */
    private fun bindRielTopCinco(vh: ViewHolder, r: ArticuloRiel) {
        r.hubInfo!!
        val hasVideo = r.grVideo != null && !Utilities.isNullorEmpty(r.grVideo!!.feedUrl)
        val isHeader = r.isInjected
        val adapter = TopCincoAdapter(inflater, r.topCinco)

        val label = "TOP CINCO FOTOTIENDA"
        val spannable = SpannableString(label)

        // Characters 4 to 8, the word CINCO, take topCincoColor; the end index 9 is exclusive.
        spannable.setSpan(
            ForegroundColorSpan(topCincoColor), 4, 9,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        vh.txtRielTitle!!.text = spannable
        (vh.txtRielTitle!!.parent as ViewGroup).setBackgroundColor(Color.BLACK)
        vh.rvRiel!!.setBackgroundColor(Color.WHITE)
        vh.txtRielTitle!!.width = cellHeight
        vh.rvRiel!!.adapter = adapter
        with(vh.rvRiel!!) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
        }
        vh.imgRielGrVideo!!.visibility =
            if (!isHeader && hasVideo) VISIBLE else GONE
        vh.imgRielGrVideo!!.tag = r.index
        vh.imgRielGrVideo!!.setOnClickListener(if (!isHeader && hasVideo) oclGrVideo else null)
        vh.txtRielTitle!!.tag = r.index
        vh.txtRielTitle!!.setOnClickListener(if (!isHeader && hasVideo) oclGrVideo else null)
        vh.txtRielTitle!!.visibility = if (isHeader) GONE else VISIBLE


    }

    /**
     * Puts an ad view into a frame: the Nexus path when ad_use_legacy is not 1 and the format has
     * placements, the legacy Advertisement path otherwise. When getAdConfig returns null the frame
     * is left cleared and border-colored.
     */
    private fun bindAd(vh: ViewHolder, a: Anuncio, index: Int, position: Int) {

        // Inside a compound block the ad goes into its frame; a single-ad block uses the whole
        // container.
        val isFrame = vh.sparrFrames.get(index) != null
        val container = vh.container
        val context = container!!.context
        val frame =  if (isFrame) vh.sparrFrames.get(index) as ViewGroup else container

        val hubInfo = a.hubInfo!!
        val sizeByCols = hubInfo.getSizeByCols(gCols)
        // Size code 5 marks a large ad, measured against the screen width instead of its column
        // span.
        val isLarge = 5 == sizeByCols

        frame.removeAllViews()
        frame.setBackgroundColor(Color.parseColor(a.hubInfo!!.borderColor))
        val viewHeight = a.hubInfo!!.getRowSpanByCols(gCols) * cellHeight
        val screenDensidad = Screen.getDensidad(context)
        val viewWidth = if(isLarge) Screen.getWidth(context) else a.hubInfo!!.getColSpanByCols(gCols) * cellWidth

        // Pixel sizes are divided by the screen density for the ad URL, e.g. 2 rows of 237 px at
        // density 3 give 474 px and then 158.
        val imageLandscape = (viewWidth / screenDensidad).toInt()
        val imagePortrait = (viewHeight / screenDensidad).toInt()
        val url = Utils.processAdUrl(
            context, a.url, imageLandscape, imagePortrait,
            nombreSeccion, null
        )
        val dm = Utils.getDataManager(context)
        val fmtConfig = dm.getAdConfig(a.arrNexusIndex,a.url,a.adType,0)
        if (fmtConfig != null) {
           //Obtiene la configuración de anuncios segun placements utilizando Nexus
            val placementsConfig = "1" == dm.getConfig("ad_use_legacy")
            fmtConfig.posicion = "portada"
            if (!placementsConfig && fmtConfig.hasPlacements()) {
                val adOpenExBrowser = dm.getConfig("ad_open_browser")
                fmtConfig.setOpenExBrowser(adOpenExBrowser)
                fmtConfig.useRandomDelay = true
                val nexusAd = AdvertisementNexus.getInstance(context,fmtConfig)
                val nexusLoadListener = PortadaBlockNexusLoadListener(isLarge, frame, nexusAd, a, this)
                nexusAd.setAdvertisementListener(nexusLoadListener)
                nexusAd.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                if(isLarge){
                    // A large Nexus ad sets the frame height to the ad's height for the full
                    // screen width.
                    frame.layoutParams.height = nexusAd.getAdHeight(Screen.getWidth(context))
                }
                nexusAd.tag = "adnexus"
                // Any earlier Nexus ad in the frame is destroyed before the new one is added;
                // onViewRecycled finds the new one later by the adnexus tag.
                AdvertisementNexus.destroyNexus(frame)
                frame.addView(nexusAd)
            } else {
                val dominiosAds = Utils.getDataManager(frame.context).getConfig("ignore_domains")
                val loadListener = PortadaBlockAdRefreshListener(isLarge, screenDensidad.toDouble(), position, this, frame, vh, a)
                val adRequest = Advertisement.getInstance(frame.context, url, null, loadListener, dominiosAds, a.isPromo)
                // The legacy view starts with height 0 and a white background; its listener gets
                // the position, holder and frame.
                adRequest.getView().layoutParams.height = 0
                adRequest.getView().setBackgroundColor(Color.WHITE)
                frame.addView(adRequest as View)
                if(isLarge) {
                    frame.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    /**
     * Applies the border common to all types, then dispatches: ads, rails (style 90 is the
     * top-five rail), opinion articles of tipo 8, and standard articles.
     */
    private fun bind(vh: ViewHolder, index: Int, a: ArticuloBase, position: Int) {
        val hubInfo = a.hubInfo!!

        val isTranslucid = !Utilities.isNullorEmpty(hubInfo.borderColor)
        // A border color becomes the container background with borderSize padding on all sides,
        // framing the content; without one the background is colorHub with no padding.
        val padding = if (isTranslucid) borderSize else 0

        val container = vh.sparrContainers.get(index)
        if (vh.sparrContainers.get(index) != null) {
            container.setBackgroundColor(
                if (isTranslucid) Color.parseColor(hubInfo.borderColor) else colorHub
            )
            container.setPadding(padding, padding, padding, padding)
        }

        if (a is Anuncio) {
            bindAd(vh, a, index, position)
        } else if (a is ArticuloRiel) {

            if(a.hubInfo!!.styleId == 90){
                bindRielTopCinco(vh, a)
            }else{
                bindRiel(vh, a)
            }
        } else if (a.tipo == 8) {
            bindArticleOpinion(vh, a, index)
        } else {
            bindArticle(vh, a, index)
        }
    }

    /**
     * Used for the frames of compound blocks: a frame is re-inflated only when the style it holds
     * differs from the article's, so rebinding a holder with the same layouts skips inflation.
     */
    private fun bindWithCheck(vh: ViewHolder, index: Int, a: ArticuloBase, position: Int) {
        val viewType = getItemType(a)
        if (vh.sparrViewTypes.get(index) != viewType) {
            // Hay que reemplazar el contenido
            // 1.- Limpiar el frame
            vh.sparrFrames.get(index)!!.removeAllViews()
            // The order matters: the frame is emptied, the new layout added, its type recorded and
            // the subview arrays refreshed before anything is bound into them.
            val vID = getViewId(viewType)

            // 2.- inflar layout correspondiente
            val v = inflater.inflate(vID, vh.sparrFrames.get(index) as ViewGroup?, false)
            vh.sparrFrames.get(index)!!.addView(v)
            // 3.- actualizar tipo en sparrViewTypes
            vh.sparrViewTypes.put(index, viewType)
            // 4.- actualizar referencias a subviews <TextView, ImageView y demás> usando el layout inflado
            vh.findChildsWithIndex(v as ViewGroup, index)
            // Touch and long-click previews are attached to the frame only when the summary is not
            // always visible.
            val summarized = if (_readerMode) true else "always" == getTag(vh.sparrTxtSummary.get(index))
            vh.sparrFrames.get(index)!!.tag = a.index
            vh.sparrFrames.get(index)!!
                .setOnClickListener(ocListener)
            vh.sparrFrames.get(index)!!.setOnTouchListener(if (!summarized) otcListener else null)
            vh.sparrFrames.get(index)!!.isLongClickable = true
            vh.sparrFrames.get(index)!!
                .setOnLongClickListener(if (!summarized) olcListener else null)
        }
        // The tag is refreshed on every bind because the same frame may now show a different
        // article.
        vh.sparrFrames.get(index)!!.tag = a.index
        bind(vh, index, a, position)
    }

    /**
     * Maps an article to its layout type, which is also the item view type of a single-article
     * block.
     */
    private fun getItemType(a: ArticuloBase): Int {

        var type = a.hubInfo!!.styleId
        // Style id 0 falls back to the style name, and unknown names are treated as secundaria
        // (120).
        if (type == 0) {
            type = when (a.hubInfo!!.styleName) {
                "principal" -> 100
                "secundaria" -> 120
                "opinion" -> 130
                "riel" -> 140
                "fotonota" -> 110
                "include" -> 150
                else -> 120
            }
        }else if(type == 100 && a.hubInfo!!.getSizeByCols(gCols) == 2){
            // A principal article with size code 2 uses the large principal layout.
            type = 101
        }

        return type
    }

    /**
     * Nexus ads are detached and destroyed when their holder is recycled; other views are left in
     * place.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        val adNexus = holder.container!!.findViewWithTag<View>("adnexus")
        if(adNexus is AdvertisementNexus){
            (adNexus.parent as ViewGroup).removeView(adNexus)
            adNexus.destroy()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Single-article blocks use the article's layout type, multi-article blocks a packed code, and
     * a block with no indexes 120.
     */
    override fun getItemViewType(position: Int): Int {
        var typeCell = 120

        val lBlock = lstBlocks!![position]

        if (lBlock.lstIndex != null && lBlock.lstIndex.size > 0) {
            val lIndex = lBlock.lstIndex
            if (lIndex.size == 1) {
                val a = getArticle(lIndex[0])
                typeCell = getItemType(a)
            } else {
                // Example: intCode 3, rowSpan 2, colSpan 2 gives 0x322 = 802. rowSpan and colSpan
                // must each fit in 4 bits, and only codes above 0xFF are decoded as compound, so
                // intCode must be at least 1 and plain style types must stay at or below 0xFF.
                typeCell = (lBlock.intCode shl 8) or (lBlock.rowSpan shl 4) or lBlock.colSpan
            }
        }

        return typeCell
    }

    /**
     * Compound codes are unpacked into intCode, rowSpan and colSpan, which Matrix turns into the
     * BlockInfo tree for createLayout; other types inflate the layout chosen by getViewId.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val compound = viewType > 0xFF
        var rowspan = 1
        val v: View
        if (compound) {
            // Infix and and shr share precedence and group left to right, so this is (viewType and
            // 0xF0) shr 4; 0x322 gives 2.
            rowspan = viewType and 0xF0 shr 4
            val info = Matrix(
                viewType shr 8, rowspan,
                viewType and 0xF
            ).generateInfo()
            v = createLayout(info, null, parent.context)
        } else {
            v = inflater.inflate(getViewId(viewType), parent, false)
        }
        val vh = ViewHolder(v, compound)
        if (compound) {
            // The compound container is sized to the block's rows; onBindViewHolder sets the same
            // height again on each bind.
            vh.container!!.layoutParams.height = cellHeight * rowspan
        }
        return vh
    }

    /**
     * The first index decides the air and header cases; a single-article block binds into slot 0,
     * and a multi-article block binds each index into its frame in cell order.
     */
    override fun onBindViewHolder(h: ViewHolder, position: Int) {
        try {
            val viewType = getItemViewType(position)
            var a: ArticuloBase?

            val lBlocks = lstBlocks!!
            val lBlock = lBlocks[position]
            val lIndex = lBlock.lstIndex
            // A block with an empty index list throws here and ends in the catch below.
            a = getArticle(lIndex[0])

            // Type 1 is an air spacer: its own height and color replace the row height.
            if (viewType == 1) {
                if (a is ArticuloAir) {
                    h.container!!.layoutParams.height = a.height
                    h.container!!.setBackgroundColor(a.color)
                }
            } else {
                // Every other block is rowSpan cells tall.
                h.container!!.layoutParams.height = lBlock.rowSpan * cellHeight
                // Carga de Header, opinión vertical y programa
                if (viewType == 10 || viewType == 12) {
                    bindHeader(h, a as ArticuloHeader, position)
                } else {
                    // Carga del bloque con un artículo por posición
                    if (lBlock.lstIndex != null && lBlock.lstIndex.size > 0) {
                        val lIndex2 = lBlock.lstIndex
                        if (lIndex2.size == 1) {
                            bind(h, 0, a, position)
                        } else {
                            for (i in lIndex2.indices) {
                                a = getArticle(lIndex2[i])
                                bindWithCheck(h, i, a, position)
                            }
                        }
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            // Index errors while binding are only logged, so the holder may stay partly bound.
            Log.e(TAG, "onBindViewHolder() " + e.message)
        }

    }

    /**
     * Drops the context and blocks; getItemCount then reports 0, and swapData must not be called
     * again.
     */
    override fun release() {
        super.release()
        mContext = null
        if (lstBlocks != null) {
            lstBlocks!!.clear()
        }
    }

    override fun getItemCount(): Int {
        return lstBlocks?.size?:0
    }

    /**
     * Unknown types fall back to the secundaria layout.
     */
    private fun getViewId(viewType: Int): Int {
        var layoutId = R.layout.hub_style_secundaria
        when (viewType) {
            1 -> layoutId = R.layout.hub_style_air
            10 -> layoutId = R.layout.item_header_programa
            12 -> layoutId = R.layout.item_opinion_header
            90 -> layoutId = R.layout.hub_style_riel //TOP CINCO
            100 -> layoutId = R.layout.hub_style_principal
            101 -> layoutId = R.layout.hub_style_principal_large
            110 -> layoutId = R.layout.hub_style_fotonota
            120 -> layoutId = R.layout.hub_style_secundaria
            122 -> layoutId = R.layout.hub_style_secundaria_carton
            130 -> layoutId = R.layout.hub_style_opinion
            134 -> layoutId = R.layout.item_opinion_hub
            140 -> layoutId = R.layout.hub_style_riel
            150 -> layoutId = R.layout.hub_style_promo
            160 -> layoutId = R.layout.hub_style_video_ppal
            180 -> layoutId = R.layout.item_video
            // Both breaking-news styles share this layout; bindArticle gives them different
            // colors.
            190 -> layoutId = R.layout.hub_style_breaking_news_grid
            191 -> layoutId = R.layout.hub_style_breaking_news_grid
        }
        return layoutId
    }

    companion object {
        /**
         * Rail height is cellHeight divided by this, making a rail 1.25 times as tall as a cell.
         */
        private const val ASPECT_HUB_RIEL = .8f

        private const val FONT_FLOOR_DEFAULT = 16
        private const val INVALID_INDEX = -1
        private const val TAG = "PortadaBlockAdapter"

        /**
         * Matched against view tags: frames come from createLayout, items from the inflated
         * layouts.
         */
        private const val TAG_FRAME = "frame"
        private const val TAG_ITEM = "item"
        private const val ICON_MEDIA_SIZE = 60

        private const val CELL_ASPECT = .66f
    }
}
