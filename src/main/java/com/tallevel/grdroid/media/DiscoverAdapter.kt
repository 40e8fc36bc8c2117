/*
 * Fills a RecyclerView with Video items: a header row comes first, then one clickable row per
 * video. The constructor and swapData both put a null at index 0 when the first entry is a video,
 * and getItemViewType turns that null into the AIR layout while every non-null entry gets the THIN
 * layout. All THIN containers share one click listener, which reads the row position from the view
 * tag set in onBindViewHolder and passes the matching Video to VideoListener.
 */
package com.tallevel.grdroid.media

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.R
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

/**
 * Adapter que carga una Lista de [Video]
 */
class DiscoverAdapter(
    private val inflater: LayoutInflater,
    lstVideos: MutableList<Video?>?,
    private val videoListener: VideoListener?
) :
    RecyclerView.Adapter<DiscoverAdapter.DiscoverHolder>() {
    /**
     * Holds the caller's list by reference, so the header null is added to that same list; after
     * init it is never null.
     */
    private var lstVideos: MutableList<Video?>? = null

    /* listener */
    private var ocListener: View.OnClickListener? = null

    /**
     * Este método es el que provee los datos para la lista.
     *
     * @param lstVideos lista que contiene los videos a cargar
     */
    fun swapData(lstVideos: MutableList<Video?>?) {
        // A null argument becomes an empty list, and an empty list gets no header row.
        this.lstVideos = lstVideos ?: ArrayList()
        // Inserting only when index 0 is not already null stops repeated calls with the same list
        // from stacking headers: [A,B] becomes [null,A,B], and passing that list again leaves it
        // as it is.
        if (!Utilities.isNullorEmptyList(this.lstVideos) && this.lstVideos!![0] != null) this.lstVideos!!.add(
            0,
            null
        )
        notifyDataSetChanged()
    }

    private fun initListeners() {
        // The tag is the position stored in onBindViewHolder; the size check drops clicks on
        // positions that no longer exist after a swap to a shorter list.
        ocListener = View.OnClickListener { v ->
            val position: Int = v.tag as Int
            if (videoListener != null && lstVideos!!.size > position) videoListener.OnVideoClick(
                lstVideos!![position]
            )
        }
    }

    /**
     * A null text or a color of 0 leaves that property of the view as it was.
     */
    private fun setText(textview: TextView?, text: String?, color: Int) {
        if (textview != null) {
            if (text != null) textview.text = text
            if (color != 0) textview.setBackgroundColor(color)
        }
    }

    init {
        // Applies the same header rule as swapData, and it must run before initListeners so the
        // listener sees the final list.
        this.lstVideos = if (lstVideos == null) ArrayList() else lstVideos
        // Agregar nulo para el primer thumb (featured)
        if (!Utilities.isNullorEmptyList(this.lstVideos!!) && this.lstVideos!![0] != null) this.lstVideos!!.add(
            0,
            null
        ) // Campos para el tipo de media
        initListeners()
    }

    private val colorLocal: Int = Color.parseColor("#0277BD")
    private val colorYoutube: Int = Color.parseColor("#C62828")
    private val colorOoyala: Int = Color.parseColor("#558B2F")

    /**
     * Contiene los datos que tendra cargado un ViewHolder.
     */
    class DiscoverHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup = v as ViewGroup
        val imgThumb: ImageView? =
            v.findViewById<View>(R.id.img_thumb_discover) as ImageView?
        val txtTitle: TextView? =
            v.findViewById<View>(R.id.txt_title_discover) as TextView?
        val txtSummary: TextView? =
            v.findViewById<View>(R.id.txt_summary_discover) as TextView?
        val txtMediaType: TextView? =
            v.findViewById<View>(R.id.txt_media_type) as TextView?
    }

    override fun getItemCount(): Int {
        return lstVideos!!.size
    }

    /**
     * For [null,A,B] this returns AIR, THIN, THIN, so the count of 3 includes the header.
     */
    override fun getItemViewType(position: Int): Int {
        return if (lstVideos!![position] == null) AIR else THIN
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverHolder {
        val holder: DiscoverHolder
        when (viewType) {
            // The header layout gets no click listener, so its row never reports a video.
            AIR -> {
                val v = inflater.inflate(R.layout.item_discover_air, parent, false)
                holder = DiscoverHolder(v)
            }

            THIN -> {
                val v = inflater.inflate(R.layout.item_discover_thin, parent, false)
                holder = DiscoverHolder(v)
                holder.container.setOnClickListener(ocListener)
            }

            else ->                 // Cargar el layout de los items thin " > "
            {
                // Any other view type falls back to the THIN layout and the shared listener.
                val v = inflater.inflate(R.layout.item_discover_thin, parent, false)
                holder = DiscoverHolder(v)
                holder.container.setOnClickListener(ocListener)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: DiscoverHolder, position: Int) {
        // Contenido del thin  " > "
        val video: Video? = lstVideos!![position]
        // On the header row only the position tag is set.
        if (video != null) {
            var videoType: String?

            // Valores default
            videoType = ""
            // Types outside 0 to 3 keep the empty label and color 0, so setText leaves the label's
            // background alone.
            var color = 0

            // Rutina para definir el tipo de video en una etiqueta / TAG
            // 0 = MP4 local, 1 y 3 = YouTube, 2 = Ooyala
            when (video.tipoVideo) {
                0 -> {
                    videoType = "MP4"
                    color = colorLocal
                }

                1, 3 -> {
                    videoType = "YouTube"
                    color = colorYoutube
                }

                2 -> {
                    videoType = "Ooyala"
                    color = colorOoyala
                }
            }

            // Setear TextView  " > "
            setText(holder.txtTitle, video.titulo, 0)
            setText(holder.txtSummary, video.resumen, 0)
            setText(holder.txtMediaType, videoType, color)
            // While SHOW_VIDEO_TYPE_TAG is false, the label is filled in but hidden.
            if (holder.txtMediaType != null) holder.txtMediaType.visibility =
                if (SHOW_VIDEO_TYPE_TAG) View.VISIBLE else View.GONE

            // Setear Thumb con Picasso  " > "
            if (holder.imgThumb != null) {
                // fit() makes Picasso scale the image to the ImageView's measured size; an empty
                // URL clears the drawable so a recycled row does not keep the previous thumbnail.
                if (!TextUtils.isEmpty(video.urlImagen)) Picasso.get().load(video.urlImagen).fit()
                    .into(holder.imgThumb) else holder.imgThumb.setImageDrawable(null)
            }
        }

        // Setear el tag del onClick y players de video " > "
        holder.container.tag = position
    }

    /**
     * Receives the Video of a tapped THIN row, taken from the list entry at the tagged position.
     */
    interface VideoListener {
        fun OnVideoClick(video: Video?)
    }

    companion object {
        /**
         * AIR and THIN are the only view types that getItemViewType returns.
         */
        private const val SHOW_VIDEO_TYPE_TAG = false
        private const val AIR = 0
        private const val THIN = 1
    }
}
