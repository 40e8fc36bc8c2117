/*
 * Feeds a RecyclerView with church mass-schedule rows built from a list of Iglesia objects, where
 * entries flagged as advertisements get their own view type. The constructor resolves colors, the
 * tablet check and the placeholder drawables once. onCreateViewHolder applies these to each new
 * schedule row, so binding only has to fill text and load the image. onBindViewHolder skips
 * advertisement entries, and bindHorario fills the row and installs a click listener that opens
 * the phone dialer with the church's number through the activity held by MainActivity.
 */
package com.tallevel.sociales.adapters

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.objects.Iglesia
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

class HorarioMisasAdapter(
    private val inflater: LayoutInflater,
    iglesias: List<Iglesia>?,
    isRed: Boolean
) : RecyclerView.Adapter<HorarioMisasAdapter.ViewHolder>() {
    private val data: List<Iglesia>
    private val adConfig: AdConfig
    private val colorBkgHeader: Int
    private val tintColor: ColorStateList
    private val adjustViewBounds: Boolean
    private val imgDefault: ColorDrawable
    private val imgDummy: BitmapDrawable?

    init {
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        data = iglesias ?: ArrayList()
        val context = inflater.context
        adConfig = Utils.getDataManager(context).getAdConfig("iglesias2_listado")
        colorBkgHeader = ContextCompat.getColor(
            context, if (isRed)
                R.color.primaryRedTransparent
            else
                R.color.primaryBlueTransparent
        )
        val textColor: Int = ContextCompat.getColor(context, R.color.text_black_hint)
        tintColor = ColorStateList.valueOf(textColor)
        // On phones the header image resizes to its bitmap's aspect ratio, while tablets keep the
        // layout's fixed bounds.
        adjustViewBounds = !Screen.isTablet(context)
        imgDefault = ColorDrawable(textColor)
        // May be null; it serves both as the row background behind the image and as the image for
        // entries without a URL.
        imgDummy = Utils.getPattern(inflater.context)
    }

    private fun getAdvertisement(parent: ViewGroup): LinearLayout {
        val v2 =
            LinearLayout(parent.context)
        return v2
    }

    private fun bindHorario(vh: ViewHolder, a: Iglesia, position: Int) {
        vh.parent.tag = position
        val telefono = a.telefono
        vh.templo.text = a.nombre
        vh.parroco.text = a.sacerdote
        vh.telefono.text = telefono
        // The schedule is parsed as HTML, so markup in misas shows as styled text rather than raw
        // tags.
        vh.horario.text = Html.fromHtml(a.misas)
        if (!Utilities.isNullorEmpty(a.imgUrl)) {
            // imgDefault, a flat hint-colored drawable, shows while Picasso downloads the picture.
            Picasso.get().load(a.imgUrl).placeholder(imgDefault).into(vh.imgBkg)
        } else {
            vh.imgBkg.setImageDrawable(imgDummy)
        }

        // The number is captured at bind time, so a recycled row dials the church that was last
        // bound to it.
        vh.parent.setOnClickListener { v: View ->
            val activity =
                MainActivity.Companion.instance as Activity?
            if (activity != null && !activity.isFinishing) try {
                val callIntent = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$telefono"))
                activity.startActivity(callIntent)
            } catch (e: Exception) {
                Log.e("Misas", "Ex making call " + e.javaClass + " | " + e.message)
                NotificationsManager.sendToast(
                    activity,
                    "Su dispositivo no cuenta con soporte telef\u00f3nico.",
                    Toast.LENGTH_LONG
                )
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The bounds check makes any position past the list fall back to the schedule type.
        if (position < data.size && data[position].isAdvertisement) return TYPE_AD
        return TYPE_HORARIO
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vh: ViewHolder
        when (viewType) {
            TYPE_HORARIO -> {
                val v: View = inflater.inflate(R.layout.item_misa_list, parent, false)
                vh = ViewHolder(v)
                vh.imgBkg.adjustViewBounds = adjustViewBounds
                vh.imgBkg.setBackgroundDrawable(imgDummy)
                vh.imgBkg.setImageDrawable(imgDefault)
                // DARKEN mode darkens each pixel of the image toward the hint color set in the
                // next line.
                ImageViewCompat.setImageTintMode(vh.imgBkg, PorterDuff.Mode.DARKEN)
                ImageViewCompat.setImageTintList(vh.imgBkg, tintColor)
            }
            TYPE_AD -> {
                // Advertisement holders wrap a bare LinearLayout, so their lazy text and image
                // lookups must never be read. That holds because onBindViewHolder skips
                // advertisement entries.
                val adView: View = getAdvertisement(parent)
                vh = ViewHolder(adView)
            }
            else -> {
                val v: View = inflater.inflate(R.layout.item_misa_list, parent, false)
                vh = ViewHolder(v)
                vh.imgBkg.adjustViewBounds = adjustViewBounds
                vh.imgBkg.setBackgroundDrawable(imgDummy)
                vh.imgBkg.setImageDrawable(imgDefault)
                ImageViewCompat.setImageTintMode(vh.imgBkg, PorterDuff.Mode.DARKEN)
                ImageViewCompat.setImageTintList(vh.imgBkg, tintColor)
            }
        }
        return vh
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val iglesia: Iglesia = data[position]
        if (!iglesia.isAdvertisement) {
            bindHorario(vh, iglesia, position)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Views are looked up lazily on first access and then cached, so each findViewById runs at
     * most once per holder.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val parent: ViewGroup
        val templo: TextView by lazy { parent.findViewById<TextView>(R.id.Iglesia_txt_nombre) }
        val parroco: TextView by lazy { parent.findViewById<TextView>(R.id.Iglesia_txt_parroco) }
        val telefono: TextView by lazy { parent.findViewById<TextView>(R.id.Iglesia_txt_telefono) }
        val horario: TextView by lazy { parent.findViewById<TextView>(R.id.Iglesia_txt_misas) }
        val imgBkg: AppCompatImageView by lazy { parent.findViewById<AppCompatImageView>(R.id.MisaItem_img_bkg) }

        init {
            parent = v as ViewGroup
        }
    }

    companion object {
        private val TAG: String? = HorarioMisasAdapter::class.java.getSimpleName()
        private const val TYPE_HORARIO = 0
        private const val TYPE_AD = 1
    }
}
