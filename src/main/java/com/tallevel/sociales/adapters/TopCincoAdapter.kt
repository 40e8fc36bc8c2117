package com.tallevel.sociales.adapters

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.fragments.FototiendaFragment
import com.tallevel.sociales.objects.TopCincoFT
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

import kotlin.math.ceil

/**
 * Clase encargada de crear y administrar los objetos que muestran el contenido del [RecyclerView]
 * usado en los TopCinco.
 *
 * @param inflater [LayoutInflater] del contexto de la aplicación.
 * @param topCinco Lista de [TopCincoFT].
 */
class TopCincoAdapter(
    private val inflater: LayoutInflater?,
    topCinco: List<TopCincoFT>?
) : RecyclerView.Adapter<TopCincoAdapter.ViewHolder>() {
    /**
     * Lista de [TopCincoFT] con los elementos a mostrar en la vista.
     */
    private val data: List<TopCincoFT>

    /**
     * Variable que indica el ancho de cada item en la lista.
     */
    private var itemWidth: Int

    /**
     * Variable que indica el alto de la foto de cada item en la lista.
     */
    private val photoHeight: Int

    /**
     * [View.OnClickListener] configurado para cada [TopCincoFT].
     */
    private val cListener: View.OnClickListener

    /**
     * Variable que indica el tamaño del margen entre celdas.
     */
    private val margin: Int

    /**
     * Imagen de fondo para los contenedores de las fotos.
     */
    private val imgDummy: BitmapDrawable?

    /**
     * Constructor.
     *
     * @param inflater [LayoutInflater] del contexto principal.
     * @param topCinco Lista de [TopCincoFT].
     */
    init {
        // A null list becomes an empty one, so data is never null and getItemCount returns 0.
        data = topCinco ?: ArrayList()
        // The inflater is declared nullable, but it is dereferenced here, so passing null throws
        // during construction.
        val c = inflater!!.context
        // A cell is a fifth of the screen width, raised to at least 121 dp. For example, on a 1080
        // px screen at density 3.0, the fifth is 216 px and the floor is 363 px, so 363 px is
        // used.
        itemWidth = Screen.getWidth(c) / 5
        val sqSize = (121 * Screen.getDensidad(c)).toInt()
        itemWidth = if (sqSize > itemWidth) sqSize else itemWidth
        // The photo height is a fixed 142 dp, for example 426 px at density 3.0, and does not
        // depend on itemWidth.
        photoHeight = (142 * Screen.getDensidad(c)).toInt()
        // The margin is about 1 dp, rounded up to whole pixels, so at density 1.5 it is 2 px.
        margin = ceil(Screen.getDensidad(c).toDouble()).toInt()
        imgDummy = Utils.getPattern(inflater.context)
        // The tag holds the item's titulo, set in onBindViewHolder, and it is passed to
        // FototiendaFragment as a string.
        cListener = View.OnClickListener { v: View ->
            val transaction =
                MainActivity.instance.supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.Main_fra_main,
                FototiendaFragment.getInstance(v.tag.toString())
            )
            // The transaction is added to the back stack, so the back button returns to the list
            // instead of leaving the screen.
            transaction.addToBackStack("FototiendaFragment")
            transaction.commit()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater!!.inflate(R.layout.item_topcinco, parent, false)
        val holder = ViewHolder(itemView)
        holder.imgFoto.setBackgroundDrawable(imgDummy)
        holder.imgFoto.layoutParams = ConstraintLayout.LayoutParams(itemWidth, photoHeight)
        holder.parent.setOnClickListener(cListener)
        // The whole cell takes the same width as the photo and fills the parent's height, with the
        // margin only at the end side.
        val params = RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.MATCH_PARENT)
        params.marginEnd = margin
        holder.parent.layoutParams = params
        return holder
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val ft = data[position]
        vh.parent.tag = ft.titulo
        // The old image is cleared before loading, so a recycled cell does not flash the previous
        // picture or keep it when prevUrl is empty.
        vh.imgFoto.setImageDrawable(null)
        if (!Utilities.isNullorEmpty(ft.prevUrl)) {
            Picasso.get().load(ft.prevUrl).into(vh.imgFoto)
        }
        vh.pbrMain.visibility = View.GONE
        vh.txtPosicion.text = ft.posicion
        // The " Fotos" label is shown only when total is numeric. Otherwise the text is left
        // empty.
        vh.txtTotal.text = if (Utilities.isNumeric(ft.total)) ft.total + " Fotos" else ""
        vh.txtPersona.text = ft.titulo
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Clase en donde se definen los objetos que contendra la vista del [RecyclerView].
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * [View] con el contenedor del contenido.
         */
        val parent: ViewGroup

        /**
         * [AppCompatImageView] usado para mostrar la miniatura de la fototienda.
         */
        val imgFoto: AppCompatImageView

        /**
         * [TextView] donde se coloca la posicion de la fototienda.
         */
        val txtPosicion: TextView

        /**
         * [TextView] donde se coloca el total de fotos de la fototienda.
         */
        val txtTotal: TextView

        /**
         * [TextView] donde se coloca el nombre de la fototienda.
         */
        val txtPersona: TextView

        /**
         * [ProgressBar] que se muestra mientras se carga el contenido del item.
         */
        val pbrMain: ProgressBar

        /**
         * Constructor.
         *
         * @param view [View] que generara el item.
         */
        init {
            // This cast requires the root of item_topcinco to be a ViewGroup.
            parent = view as ViewGroup
            imgFoto = view.findViewById(R.id.TopCinco_img_foto)
            txtPosicion = view.findViewById(R.id.TopCinco_txt_numero)
            txtTotal = view.findViewById(R.id.TopCinco_txt_total)
            txtPersona = view.findViewById(R.id.TopCinco_txt_nombre)
            pbrMain = view.findViewById(R.id.TopCinco_pbr_main)
        }
    }
}
