package com.tallevel.sociales.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.MediaElement
import com.tallevel.sociales.utils.Utils

/**
 * Objeto que muestra la lista de miniaturas a las que se les aplica un selector.
 *
 * @param inflater   Instancia de [LayoutInflater] generada desde el contexto principal.
 * @param fotos      Lista de [MediaElement].
 * @param mImgWidth  Ancho de las miniaturas.
 * @param mImgHeight alto de las miniaturas.
 */
class SimpleThumbAdapter(private val inflater: LayoutInflater,
                         fotos: List<MediaElement>?,
                         private val mImgWidth: Int,
                         private val mImgHeight: Int,
                         private val parentListener: View.OnClickListener?,
                         private val hasFixedWidth: Boolean)
    : RecyclerView.Adapter<SimpleThumbAdapter.ViewHolder>() {

    /**
     * Lista de [MediaElement] con todas las fotos de las fototienda.
     */
    private val fotos: List<MediaElement>?

    private val colorAccentTranslucent: Int

    private val translucent: Int

    /**
     * Variable que guarda la posicion de la miniatura seleccionada.
     */
    private var selectedPosition = 0

    /**
     * [View.OnClickListener] asignado a todas las miniaturas.
     */
    private val ocListener: View.OnClickListener

    /**
     * Metodo que desactiva la miniatura seleccionada anteriormente y activa la que corresponda.
     *
     * @param position Entero con la posicion de la miniatura seleccionada.
     */
    fun setItemSelected(position: Int) {
        // Both rows are notified before selectedPosition moves, so each rebind reads the new value
        // and the old row goes back to translucent. If the same position is tapped again, it is
        // notified twice.
        notifyItemChanged(position, ONLY_SELECT)
        // selectedPosition starts at 0 and is only ever set to a tapped position, so this check
        // holds whenever the tag came from a bound row.
        if (selectedPosition >= 0) notifyItemChanged(selectedPosition, ONLY_SELECT)
        selectedPosition = position
    }

    override fun getItemCount(): Int {
        // A null list shows as empty. This is also why onBindViewHolder can force-unwrap fotos: it
        // is only called for positions below this count.
        return if (fotos != null) fotos.size else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = this.inflater.inflate(R.layout.item_simple_thumb, parent, false)
        val holder = ViewHolder(view)
        // The size is set once per holder, not per bind, because every thumbnail shares the same
        // height, and the same width when hasFixedWidth is true.
        holder.container.layoutParams.height = mImgHeight
        // With a free width, the cell wraps the image that is loaded at height mImgHeight, so the
        // thumbnails keep their aspect ratio.
        holder.container.layoutParams.width =
            if (hasFixedWidth) mImgWidth else ViewGroup.LayoutParams.WRAP_CONTENT
        // One shared listener serves every cell. It reads the row from the container tag set in
        // onBindViewHolder.
        holder.container.setOnClickListener(ocListener)
        holder.imgThumb.background = Utils.getPattern(holder.imgThumb.context)
        return holder
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val selected = position == selectedPosition
        val element = fotos!![position]
        // The tag must be refreshed on every bind because recycled holders move between positions,
        // and the click listener casts it to Int.
        vh.container.tag = position

        vh.veil.setBackgroundColor(if (selected) colorAccentTranslucent else translucent)
        val urlString = element.imageUrl

        // Only mediaType 2 shows the play icon. Every other value hides it.
        vh.ivIconPlay.visibility = if (element.mediaType == 2) View.VISIBLE else View.GONE

        if (!Utils.isNullOrEmpty(urlString)) {
            vh.imgThumb.scaleType = ImageView.ScaleType.FIT_CENTER
            // Only one dimension is passed, fixed width or fixed height, with 0 for the other,
            // matching the layout chosen in onCreateViewHolder.
            if (hasFixedWidth)
                Utilities.loadImage(vh.imgThumb, urlString, element.it, mImgWidth, 0, false)
            else
                Utilities.loadImage(vh.imgThumb, urlString, element.it, 0, mImgHeight, false)
        } else vh.imgThumb.setImageDrawable(null)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int, payloads: List<Any>) {
        // A selection-only payload repaints just the veil, which avoids reloading the image. Any
        // other case falls through to a full bind.
        if (!Utilities.isNullorEmptyList(payloads) && ONLY_SELECT == payloads[0])
            vh.veil.setBackgroundColor(
                if (position == selectedPosition) colorAccentTranslucent else translucent
            )
        else super.onBindViewHolder(vh, position, payloads)
    }

    /**
     * Clase en donde se definen los objetos que contendra la vista del [RecyclerView].
     */
    inner class ViewHolder
    /**
     * Constructor.
     *
     * @param v una instancia de [View], previamente inflada.
     */
    constructor(v: View) : RecyclerView.ViewHolder(v) {
        /** Variable con el contenedor principal de la miniatura.  */
        val container: ViewGroup = v.findViewById(R.id.container_thumb)

        /** Variable a la que se le carga la imagen o contenido de la miniatura.  */
        val imgThumb: AppCompatImageView = v.findViewById(R.id.img_thumb)

        /** Icono de reproduccion que se muestra segun el tipo de medio.  */
        val ivIconPlay: AppCompatImageView = v.findViewById(R.id.ivIconPlay)

        /** Vista superpuesta a la miniatura que marca la seleccion.  */
        val veil: View = v.findViewById(R.id.veil)
    }

    companion object {
        private const val ONLY_SELECT = "onlySelect"
    }

    /**
     * Constructor.
     *
     * @param inflater   Instancia de [LayoutInflater] generada desde el contexto principal.
     * @param fotos      Lista con las instancias de [MediaElement].
     * @param mImgWidth  Ancho de cada miniatura.
     * @param mImgHeight Alto de cada miniatura.
     */
    init {
        this.fotos = fotos
        this.colorAccentTranslucent =
            ContextCompat.getColor(inflater.context, R.color.translucent_white_prime_selected)
        this.translucent = ContextCompat.getColor(inflater.context, R.color.transparent)
        // A tap first moves the highlight, then forwards the same view to the caller's listener,
        // if there is one.
        this.ocListener = View.OnClickListener { v: View ->
            setItemSelected(v.tag as Int)
            parentListener?.onClick(v)
        }
    }
}
