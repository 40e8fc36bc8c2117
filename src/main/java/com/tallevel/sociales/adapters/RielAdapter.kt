/*
 * Binds a list of articles to RecyclerView cells, optionally putting a synthetic header item at
 * position 0 when a GrVideo is supplied. Data flows from the constructor list (plus anything added
 * later by attachData) through getItemViewType, which picks a layout from each item's hubInfo
 * styleId, into onBindViewHolder, which sends header items to bindHeader and everything else to
 * bindArticle. Click listeners are built once in init and shared by all cells; each reads the
 * view's tag to find the list position, so binding must set the tag before the listener can fire.
 * Sizes derived from the constructor width are fixed at construction.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.ProgramActivity
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloHeader
import com.tallevel.sociales.objects.GrVideo
import com.tallevel.sociales.objects.HubInfo
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

class RielAdapter(
    private val inflater: LayoutInflater,
    lstArticulos: MutableList<ArticuloBase>?,
    private val width: Int,
    resizeIcon: Boolean,
    private val headerGrVideo: GrVideo?,
    headerImg: String?,
    logoUrl: String?,
    private val idSeccion: String?
): RecyclerView.Adapter<RielAdapter.ViewHolder>() {

    companion object{
        const val TAG = "RielAdapter"
        /**
         * View-type ids; TYPE_HEADER shares the value 10 that getItemViewType tests styleId
         * against.
         */
        private const val TYPE_SECUNDARIA = 120
        private const val TYPE_OPINION = 130
        private const val TYPE_TV = 170
        private const val TYPE_TV_PROGRAMA = 180
        private const val TYPE_HEADER = 10
        private const val COLOR_BKG_LIGHT = "#E1E1E1"
        private const val COLOR_BKG_DARK = "#CECECE"
        private const val LOGO_FACTOR = 0.6f
    }

    /**
     * Owned copy target: a null argument becomes an empty list, and the header and attachData both
     * mutate this list, so positions seen by the listeners index into it.
     */
    private val lstArticulos: MutableList<ArticuloBase> = lstArticulos ?: ArrayList()

    private var ocListener: OnClickListener? = null
    private var oclGrVideo: OnClickListener? = null
    private var oclPortadaOpinion: OnClickListener? = null
    private val downloadImageWidth = Utils.getDownloadImageWidth(1, inflater.context)
    /**
     * Height keeps a 0.66 ratio to the download width, e.g. 1000 gives 660.
     */
    private val downloadImageHeight = (downloadImageWidth * 0.66f).toInt()
    private val iconSize: Int
    private val sizeIconFree: Int
    private val existeSuscripcion: Boolean
    /**
     * A header is wanted only when a video was given and the first article is not of tipo 9; an
     * empty list also qualifies.
     */
    private fun shouldAddHeader(): Boolean{
        return headerGrVideo != null && (lstArticulos.isEmpty() || lstArticulos[0].tipo != 9)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup? = v.findViewById(R.id.container_item)
        val imgThumb: ImageView? = v.findViewById(R.id.img_item_thumb)
        val imgPlay: ImageView? = v.findViewById(R.id.img_hub_play)
        val imgPlecaVideo: ImageView? = v.findViewById(R.id.img_item_pleca_video)
        val imgHeaderIcon: ImageView? = v.findViewById(R.id.img_header_icon)
        val imgFreeAccess: ImageView? = v.findViewById(R.id.img_item_free_access)
        val txtAutor: TextView? = v.findViewById(R.id.txt_item_author)
        val txtSeccion: TextView? = v.findViewById(R.id.txt_item_category)
        val txtTitulo: TextView? = v.findViewById(R.id.txt_item_title)
        val txtResumen: TextView? = v.findViewById(R.id.txt_item_summary)
        val txtHour: TextView? = v.findViewById(R.id.txt_item_hour)
        val imgMore: ImageView? = v.findViewById(R.id.img_item_more)
        val imgFotos: ImageView? = v.findViewById(R.id.img_fotos)
        val imgVideos: ImageView? = v.findViewById(R.id.img_videos)
    }

    /**
     * Runs after the property initializers above, so lstArticulos already exists when the header
     * is inserted. Inserting at index 0 shifts every article position by one.
     */
    init{
        if(shouldAddHeader()) {
            val header = ArticuloHeader()
            header.hubInfo = HubInfo(ArticuloBase.TIPO_HEADER)
            header.headerUrl = headerImg
            header.logoUrl = logoUrl
            header.grVideo = headerGrVideo
            this.lstArticulos.add(0, header)
        }
        // With width 500 and resizeIcon true this is 100; otherwise 0, which resize treats as
        // leave the play icon's size unchanged.
        iconSize = if(resizeIcon){
            (width * 0.2).toInt()
        }else{
            0
        }
        // Free-access badge width, e.g. 150 for a width of 500; only its width is changed later.
        sizeIconFree = (width * 0.3).toInt()
        existeSuscripcion = CierreApp.existeSubscripcion(inflater.context)
        setupListeners()
    }

    /**
     * Passes no header video, image or logo, so shouldAddHeader is false and no header is
     * inserted.
     */
    constructor(
        inflater: LayoutInflater,
        lstArticulos: MutableList<ArticuloBase>?,
        width: Int,
        resizeIcon: Boolean,
        idSeccion: String?
    ): this(inflater, lstArticulos, width, resizeIcon, null, null, null, idSeccion)

    /**
     * Appends after existing items, including the header, and ignores an empty list so no refresh
     * is triggered for nothing; the whole data set is redrawn rather than just the new range.
     */
    fun attachData(lstArticulos: List<ArticuloBase>) {
        if (lstArticulos.isNotEmpty()){
            this.lstArticulos.addAll(lstArticulos)
            notifyDataSetChanged()
        }
    }

    /**
     * Hands the full list along with the chosen item, so the opener can see neighbouring articles.
     */
    private fun openArticle(ctx: Context, pos: Int){
        val articulo = lstArticulos[pos]
        Utils.openArticle(ctx, articulo, lstArticulos)
    }

    private fun setupListeners(){
        // The tag is the adapter position set during binding; a non-Int tag would throw on the
        // cast.
        ocListener = OnClickListener { v ->
            val pos = v.tag as Int
            openArticle(v.context, pos)
        }
        // Opens the program screen only when the item has a GrVideo with a non-empty feed URL,
        // passing its program id as a string.
        oclGrVideo = OnClickListener { v ->
            val pos = v.tag as Int
            val grVideo = lstArticulos[pos].grVideo
            grVideo?.let {
                if(Utilities.isNullorEmpty(it.feedUrl).not()) {
                    ProgramActivity.open(v.context, it.idPrograma.toString(), grVideo.feedUrl)
                }
            }
        }
        // Tags here look like "circleImage|5": the text after the last bar is parsed, giving 5,
        // and an unparsable value falls back to 0.
        oclPortadaOpinion = OnClickListener { v ->
            var tag = v.tag as String
            val colon = tag.lastIndexOf("|")
            if (colon >= 0) tag = tag.substring(colon+1)
            val pos = Utils.coarseInt(tag, 0)
            val articulo = lstArticulos[pos]
            if(articulo is Articulo){
                val feed = articulo.feedUrl
                if(Utils.isNullorEmpty(feed).not()){
                }
            }

        }
    }

    private fun setVisibility(v: View?, visibility: Int){
        v?.visibility = visibility
    }

    /**
     * Renders the text as HTML and hides the view when it is empty, so recycled cells do not keep
     * stale text.
     */
    private fun setText(textView: TextView?, text: String){
        textView?.let {
            val hasText = Utilities.isNullorEmpty(text).not()
            it.text =  if(hasText) Utils.fromHtml(text) else ""
            setVisibility(it, if(hasText) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Sets plain text and applies colors only when given; Color.parseColor throws on a malformed
     * color string. Visibility is left unchanged.
     */
    private fun setText(textView: TextView?, text: String, txtColor: String?, bkgColor: String?){
        textView?.let {
            it.text = if(Utilities.isNullorEmpty(text)) "" else text
            if (Utilities.isNullorEmpty(txtColor).not()) it.setTextColor(Color.parseColor(txtColor))
            if (Utilities.isNullorEmpty(bkgColor).not()) it.setBackgroundColor(Color.parseColor(bkgColor))
        }
    }

    /**
     * A resource id of 0 means no icon: the view is hidden and its drawable cleared.
     */
    private fun setVectorDrawable(imageView: ImageView?,  @DrawableRes vectorResId: Int){
        imageView?.let {
            setVisibility(it,  if (vectorResId != 0) View.VISIBLE else View.GONE)
            val drawable = if (vectorResId == 0) null
            else VectorDrawableCompat.create(it.resources, vectorResId, null)
            it.setImageDrawable(drawable)
        }
    }

    /**
     * Hides and clears the view when there is no URL, otherwise lets Picasso load the URL into it.
     */
    private fun setImage(iv: ImageView?, url: String?, w: Int, h: Int){
        iv?.let {
            if (Utils.isNullOrEmpty(url)) {
                setVisibility(it, View.GONE)
                it.setImageDrawable(null)
            } else {
                setVisibility(it, View.VISIBLE)
                val picasso = Picasso.get()
                picasso.load(url)
                    .into(iv)
            }
        }
    }

    /**
     * Zero or negative sizes leave that dimension as the layout defines it.
     */
    private fun resize(v: View?, w: Int, h: Int){
        v?.let{
            if(w > 0) it.layoutParams.width = w
            if(h > 0) it.layoutParams.height = h
        }
    }

    /**
     * The item at this position must be an ArticuloHeader or the cast throws. When a logo URL
     * exists the title text is hidden in favour of the logo.
     */
    private fun bindHeader(vh: ViewHolder, position: Int){
        // Logo width is 60% of the cell width, e.g. 300 for a width of 500.
        val iconSize = (width * LOGO_FACTOR).toInt()
        val header = lstArticulos[position] as ArticuloHeader
        val hasLogo = Utilities.isNullorEmpty(header.logoUrl).not()
        vh.txtTitulo?.text = header.name
        setVisibility(vh.txtTitulo, if(hasLogo) View.GONE else View.VISIBLE)
        vh.imgHeaderIcon?.layoutParams?.width = iconSize
        vh.container?.tag = position
        vh.container?.setOnClickListener(oclGrVideo)
        setImage(vh.imgThumb, header.headerUrl, iconSize, iconSize)
        setImage(vh.imgHeaderIcon, header.logoUrl, iconSize, iconSize)
    }

    /**
     * Every view is reset on each bind because cells are recycled between tipo 8 and other items.
     * The container is required here; a layout without it throws.
     */
    private fun bindArticle(vh: ViewHolder, position: Int){
        val articulo = lstArticulos[position]
        val icon = getMediaIcon(articulo.tipo)
        val hasGrVideo = articulo.grVideo != null
        val showFreeAccess = !existeSuscripcion && articulo.libre == 1
        val imgUrl = articulo.imagenUrl
        var bkgColor = ContextCompat.getColor(vh.container!!.context, R.color.black)
        // Tipo 8 items alternate backgrounds by position parity (position 0 light, 1 dark) and are
        // cast to Articulo; with a feed URL the thumbnail and author become clickable and the
        // title is hidden.
        if (articulo.tipo == 8){
            bkgColor = Color.parseColor(if (position % 2 == 0) COLOR_BKG_LIGHT else COLOR_BKG_DARK)
            if(vh.imgThumb != null && Utils.isNullOrEmpty((articulo as Articulo).feedUrl).not()) {
                vh.imgThumb.background = null
                vh.imgThumb.tag = "circleImage|$position"
                vh.imgThumb.setOnClickListener(oclPortadaOpinion)
                vh.txtAutor?.tag = "circleImage|$position"
                vh.txtAutor?.setOnClickListener(oclPortadaOpinion)
                vh.txtTitulo?.visibility = View.GONE
            }
        } else {
            // Other items get the pattern background and a black title, restoring what a tipo 8
            // bind may have hidden.
            vh.imgThumb?.let {
                it.background = Utils.getPattern(it.context)
                setText(vh.txtTitulo, articulo.titulo ?: "")
                vh.txtTitulo?.setTextColor(Color.BLACK)
            }
        }

        vh.container.setBackgroundColor(bkgColor)
        vh.container.tag = position
        vh.container.setOnClickListener(ocListener)
        setText(vh.txtResumen, articulo.resumen ?: "")
        setText(vh.txtAutor, articulo.autor ?: "")
        setText(vh.txtHour, articulo.fechaPub ?: "")
        setVisibility(vh.imgPlecaVideo, View.GONE)
        setVisibility(vh.imgMore, if(hasGrVideo) View.VISIBLE else View.GONE)
        setVisibility(vh.imgFotos, if(articulo.totalFotogalerias >= 1) View.VISIBLE else View.GONE)
        setVisibility(vh.imgVideos, if(articulo.totalVideos >= 1) View.VISIBLE else View.GONE)
        setVectorDrawable(vh.imgPlay, icon)
        resize(vh.imgPlay, iconSize, iconSize)
        setVisibility(vh.imgFreeAccess, if(showFreeAccess) View.VISIBLE else View.GONE)
        resize(vh.imgFreeAccess, sizeIconFree, 0)

        // The category label takes its colors from hubInfo and, like the more icon, opens the
        // program screen on click.
        vh.txtSeccion?.let {
            val hubInfo = articulo.hubInfo
            setText(it, articulo.categoria ?: "", hubInfo?.textColor ?: "", hubInfo?.color ?: "")
            it.tag = position
            it.setOnClickListener(oclGrVideo)
            vh.imgMore?.let{ v ->
                v.tag = position
                v.setOnClickListener(oclGrVideo)
            }
        }
        // Without an image URL the thumbnail is cleared so a recycled cell shows no old image; the
        // thumbnail view is required in both branches.
        if(Utilities.isNullorEmpty(imgUrl).not()) {
            vh.imgThumb!!.let{
                Utilities.loadImage(it, imgUrl, articulo.it, downloadImageWidth, downloadImageHeight, true, "circleImage" == it.tag)
            }
        } else {
            vh.imgThumb!!.setImageDrawable(null)
        }
    }

    /**
     * Maps article type to an overlay icon: 2 video, 3 photo, 7 external link; anything else
     * returns 0, which hides the icon.
     */
    @DrawableRes
    private fun getMediaIcon(articleType: Int): Int{
        return when(articleType){
            2 -> R.drawable.ic_play_video
            3 -> R.drawable.ic_photo
            7 -> R.drawable.ic_open_url
            else -> 0
        }
    }

    override fun getItemCount(): Int {
        return lstArticulos.size
    }

    /**
     * Each item must have hubInfo. When a header video was supplied, every item whose styleId is
     * not 10 uses the program layout; otherwise the styleId is the view type.
     */
    override fun getItemViewType(position: Int): Int {
        val hubInfo = lstArticulos[position].hubInfo
        val styleId = hubInfo!!.styleId
        return if(headerGrVideo != null && styleId != 10){
            TYPE_TV_PROGRAMA
        } else {
             styleId
        }
    }

    /**
     * Unknown view types fall back to the generic TV rail layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.v(TAG, "Going to build $viewType")
        val layoutId = when (viewType) {
            TYPE_SECUNDARIA -> R.layout.hub_style_secundaria
            TYPE_OPINION    -> R.layout.hub_style_opinion_riel
            TYPE_HEADER     -> R.layout.hub_style_header_riel
            TYPE_TV_PROGRAMA-> R.layout.item_video_tv_programa
            else            -> R.layout.item_riel_tv
        }

        val v = inflater.inflate(layoutId, parent, false)
        val vh = ViewHolder(v)
        // Every cell is forced to the adapter width and to fill the parent's height.
        vh.container?.layoutParams?.width = width
        vh.container?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        return vh
    }

    /**
     * Header items are detected by view type, so any item with styleId 10 goes through bindHeader
     * and its ArticuloHeader cast.
     */
    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        if(getItemViewType(position) == TYPE_HEADER){
            bindHeader(vh, position)
        }else {
            bindArticle(vh, position)
        }
    }
}
