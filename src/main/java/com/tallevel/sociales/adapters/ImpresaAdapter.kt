/*
 * Shows the sections of a printed-edition group as a list of thumbnails with their publication
 * dates, and opens a download dialog for a section when its thumbnail is tapped. The constructor
 * copies the group's sections and drops the first one, so each adapter position is one less than
 * its index in g.secciones. The click listener adds that offset back before handing the index to
 * DialogImpresa. Each row's width comes from ancho, and the thumbnail is sized and padded as
 * fractions of it.
 */
package com.tallevel.sociales.adapters

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.R
import com.tallevel.sociales.dialogs.DialogImpresa
import com.tallevel.sociales.objects.GrupoImpresa
import com.tallevel.sociales.objects.SeccionImpresa
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.text.ParseException
import java.text.SimpleDateFormat

class ImpresaAdapter(
    private val inflater: LayoutInflater, ancho: Int,
    g: GrupoImpresa
) : RecyclerView.Adapter<ImpresaAdapter.ViewHolder>() {
    private val data: MutableList<SeccionImpresa>
    private val g: GrupoImpresa
    private val imgDummy: BitmapDrawable?
    private val ancho: Int
    private val bmpCache: SparseArray<Bitmap?>
    /**
     * The tag read here is the adapter position that onBindViewHolder stores on the image.
     */
    private val cListener = View.OnClickListener { v: View ->
        val ctx = inflater.context
        // Positions are shifted by the section removed in init
        val seccion =
            v.getTag() as Int + 1
        // DialogImpresa is used as a ProgressDialog, and its title, icon and message are set
        // before show.
        val pd: ProgressDialog =
            DialogImpresa(ctx, seccion, g)
        pd.setTitle(inflater.context.getString(R.string.app_name))
        pd.setIcon(R.drawable.ic_launcher)
        pd.setMessage("Descargando contenido")
        pd.show()
    }
    private val count: Int
    private val sdfInput: SimpleDateFormat
    private val sdfOutput: SimpleDateFormat

    init {
        // This needs at least one section, because removeAt(0) throws IndexOutOfBoundsException on
        // an empty list. Removing from the copy leaves g.secciones unchanged.
        data = ArrayList<SeccionImpresa>(g.secciones)
        data.removeAt(0)
        imgDummy = Utils.getPattern(inflater.context)
        bmpCache = SparseArray<Bitmap?>(ImpresaAdapter.Companion.CACHE_SIZE.toInt())
        this.ancho = ancho
        this.g = g
        // The item count is fixed at construction.
        count = data.size
        // Dates arrive as year-month-day digits and are shown as day, full month name and year in
        // Utils.LOCALE_MX.
        sdfInput = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
        sdfOutput = SimpleDateFormat("d MMMM yyyy", Utils.LOCALE_MX)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = inflater.inflate(R.layout.item_impresa, parent, false)
        val vh = ViewHolder(v)
        vh.parent.setLayoutParams(RecyclerView.LayoutParams(ancho, RecyclerView.LayoutParams.MATCH_PARENT))
        // With ancho = 200, the row is 200 wide and fills the parent's height. The image is 190 by
        // 190 pixels, with 10 pixels of padding on the left and the right.
        vh.img.setLayoutParams(ConstraintLayout.LayoutParams(
            (ancho
                    * ImpresaAdapter.Companion.REDUCCION_PADING).toInt(), (ancho * ImpresaAdapter.Companion.REDUCCION_PADING).toInt()))
        vh.img.setPadding(
            (ancho * ImpresaAdapter.Companion.SEPARACION_PADING).toInt(), 0, (ancho
                    * ImpresaAdapter.Companion.SEPARACION_PADING).toInt(), 0
        )
        vh.img.setOnClickListener(cListener)
        return vh
    }


    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val s: SeccionImpresa = data.get(position)
        val c: RequestCreator
        vh.img.setTag(position)
        c = Picasso.get().load(Uri.parse(s.thumbnailUrl))
        (if (imgDummy != null) c.placeholder(imgDummy) else c).into(vh.img)
        var fecha: String
        try {
            fecha = sdfOutput.format(sdfInput.parse(s.fechaPub))
        } catch (e: ParseException) {
            Log.i(
                ImpresaAdapter.Companion.TAG,
                "PE parsing date " + s.fechaPub + ", " + e.message
            )
            fecha = ImpresaAdapter.Companion.EMPTY
        }
        vh.txtFecha.setText(fecha)
    }

    inner class ViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val parent: ViewGroup
        val img: AppCompatImageView
        val txtFecha: TextView

        init {
            // The item layout's root must be a ConstraintLayout, or this cast throws.
            this.parent = parent as ConstraintLayout
            img = this.parent.findViewById<AppCompatImageView>(R.id.Thumbnail_img_itemImpresa)
            txtFecha = this.parent.findViewById<TextView>(R.id.Thumbnail_txt_FechaPub)
        }
    }

    companion object {
        private const val TAG = "ImpresadaAdapter"
        private const val CACHE_SIZE: Byte = 10
        private const val REDUCCION_PADING = 0.95
        private const val SEPARACION_PADING = 0.05
        private const val EMPTY = ""
    }
}
