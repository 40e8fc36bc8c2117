/*
 * Shows page photos as thumbnails. Each item is dimen pixels wide and as tall as the list. The row
 * count is taken from the data once, at construction. Each image view carries its adapter position
 * as its tag. A click passes that position to the PhotoListener set with setPhotoAdapterListener,
 * if one is set. An optional caption from the photo's pie text appears over a thumbnail only when
 * it is non-empty.
 */
package com.tallevel.sociales.adapters

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.sociales.R
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

class PageThumbnailAdapter(private val inflater: LayoutInflater, private val data: List<Foto>?, private val dimen: Int, idSeccionEI: String?) :
    RecyclerView.Adapter<PageThumbnailAdapter.ViewHolder>() {

    private val idSeccion = idSeccionEI ?: ""
    /**
     * This pattern drawable is shown as the placeholder while a thumbnail loads.
     */
    private val imgDummy: BitmapDrawable? = Utils.getPattern(inflater.context)
    private var photoListener: PhotoListener? = null
    /**
     * Null data gives zero rows, so onBindViewHolder only dereferences data when it exists.
     */
    private val count: Int = data?.size ?: 0

    fun interface PhotoListener {
        fun onPhotoClick(position: Int)
    }
    /**
     * The tag is the position written at bind time. Nothing happens when no listener is set.
     */
    private val cListener = View.OnClickListener { view -> photoListener?.run { onPhotoClick(view.tag as Int) } }
    fun setPhotoAdapterListener(listener: PhotoListener?) { photoListener = listener }
    override fun getItemCount(): Int { return count }

    override fun  onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflater.inflate(R.layout.item_page_thumb, parent, false)
        val holder = ViewHolder(v)
        holder.img.setOnClickListener(cListener)
        holder.parent.layoutParams =
            RecyclerView.LayoutParams(dimen, RecyclerView.LayoutParams.MATCH_PARENT)
        return holder

    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val foto = data!![position]

        // The tag is rewritten on every bind, so a recycled holder reports its current position.
        vh.img.tag = position
        // The caption is hidden first because holders are recycled. It is shown again only when
        // this photo has pie text.
        vh.txtNumber.visibility = View.GONE

        if (foto.imageUrl == null || foto.imageUrl == "") {
            // Cancelling stops an earlier load for a recycled holder from filling this image
            // later.
            Picasso.get().cancelRequest(vh.img)
            vh.img.setImageDrawable(null)
        } else {
            // The image is resized to a dimen by dimen box with centerInside, which keeps its
            // aspect ratio inside that square. An empty pie returns early and leaves the caption
            // hidden.
            Picasso.get().load(Uri.parse(foto.imageUrl)).placeholder(imgDummy!!).resize(dimen, dimen).centerInside().into(vh.img)
            if (Utils.isNullorEmpty(foto.pie)) return
            vh.txtNumber.text = foto.pie
            vh.txtNumber.visibility = View.VISIBLE
        }
    }

    class ViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {

        val parent: ConstraintLayout = parent as ConstraintLayout

        val img : ImageView = parent.findViewById(R.id.item_img_page)

        val txtNumber: TextView = parent.findViewById(R.id.item_txt_numberpage)
    }

}
