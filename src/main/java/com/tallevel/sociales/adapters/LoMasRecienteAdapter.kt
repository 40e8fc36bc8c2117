/*
 * Lists recent events, each with a resized preview image loaded through Picasso, a title and a
 * reformatted date. One click listener is built in init and shared by all rows. It finds the event
 * from the position stored in the row container's tag, turns the event's fotos into a Foto array,
 * and opens GalleryActivity at the first photo.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.GalleryActivity
import com.tallevel.sociales.objects.ArticuloGaleria
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.LoMasReciente
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Adapter para el recyclerview Lo mas reciente
 */
class LoMasRecienteAdapter(private val context: Context,
                           private val lstLoMasReciente: List<LoMasReciente?>,
                           private val urlImg: String) : RecyclerView.Adapter<LoMasRecienteAdapter.LoMasRecienteViewHolder>() {

    /**
     * Reused by every bind; it holds only the most recently parsed date.
     */
    private var date: Date? = null
    private var onClickListener: View.OnClickListener? = null
    /**
     * Read once at construction; prefixed to each event's imagenPreview.
     */
    private val urlDominio: String = Utils.getDataManager(context).getConfig("url_fprevurl")
    /**
     * 130 by 100 dp converted to pixels gives the size passed to the transformed-URL helper.
     */
    private val imgWidth = Utils.dpToPx(context, 130.0)
    private val imgHeight = Utils.dpToPx(context, 100.0)

    init {
        initListener()
    }

    fun initListener(){
        onClickListener = View.OnClickListener { v: View ->
            val position = v.tag as Int
            val reciente = lstLoMasReciente[position]!!
            val fotos = reciente.fotos
            // Each entry becomes a Foto with imageUrl = urlImg + fotoGrande and its caption; null
            // fotos give an empty array, and the gallery is still opened.
            val aux = mutableListOf<Foto>().apply {
                fotos?.let { lst ->
                    for (lmr in lst) {
                        val foto = Foto().apply {
                            imageUrl = urlImg + lmr.fotoGrande
                            pie = lmr.pieDeFoto
                        }
                        add(foto)
                    }
                }
            }.toTypedArray()
            GalleryActivity.open(v.context, ArticuloGaleria(aux) , 0, true, true )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoMasRecienteViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_lomasreciente, parent, false)
        // The listener is attached to the row root here and to the container again at bind.
        view.setOnClickListener(onClickListener)
        return LoMasRecienteViewHolder(view)
    }

    override fun onBindViewHolder(loMasRecienteViewHolder: LoMasRecienteViewHolder, position: Int) {

        loMasRecienteViewHolder.lMR_iv.let { v ->
            lstLoMasReciente[position]!!.let { evento ->
                if (!Utilities.isNullorEmpty(evento.imagenPreview)) {
                    val transformedUrl = Utils.getTransformedURL(loMasRecienteViewHolder.lMR_tv_nombre.context, urlDominio + evento.imagenPreview, null, imgWidth, imgHeight)
                    Picasso.get().load(transformedUrl).placeholder(R.drawable.dummy_ft).into(v)
                } else {
                    v.setImageDrawable(null)
                }
            }
        }
        loMasRecienteViewHolder.lMR_tv_nombre.text = lstLoMasReciente[position]!!.tituloEvento

        // Converts "yyyy-MM-dd" to "dd MMM yyyy"; with no locale given, the month abbreviation
        // follows the device default locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val strdate = SimpleDateFormat("dd MMM yyyy")
        try {
            date = sdf.parse(lstLoMasReciente[position]!!.fecha)
            val stringDate = strdate.format(date)
            loMasRecienteViewHolder.lMR_tv_fecha.text = stringDate
        } catch (e: ParseException) {
            // On a parse failure the date text is left as it was.
            e.printStackTrace()
        }

        // The shared listener reads this position to pick the event.
        loMasRecienteViewHolder.container.tag = position
        loMasRecienteViewHolder.container.setOnClickListener(onClickListener)
    }

    override fun getItemCount(): Int {
        return lstLoMasReciente.size
    }

    inner class LoMasRecienteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ViewGroup = itemView.findViewById(R.id.lMR_container)
        val lMR_iv: ImageView = itemView.findViewById(R.id.lMR_img_thumbnail)
        val lMR_tv_nombre: TextView = itemView.findViewById(R.id.lMR_txt_nombre)
        val lMR_tv_fecha: TextView = itemView.findViewById(R.id.lMR_txt_fecha)
    }

}
