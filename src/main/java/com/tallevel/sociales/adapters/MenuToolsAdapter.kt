/*
 * Builds the tools menu as a RecyclerView grid: each configured option becomes a one-span tile
 * with a bundled icon, and two full-width rows are appended after them, one for social networks
 * and one for company info. The red or blue flag fixes the tint and tile background once in init,
 * and they are applied when holders are created. onBindViewHolder stores each option's URL as the
 * tile's view tag, and the click listener reads that tag back in execute to pick a screen, then
 * hides the slider on MainActivity. The two footer rows get span 3 from getSpanSizeLookup, so they
 * fill a whole row on a three-span grid.
 */
package com.tallevel.sociales.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.ContactoActivity
import com.tallevel.sociales.activities.GossipActivity
import com.tallevel.sociales.activities.InvitanosActivity
import com.tallevel.sociales.activities.LoMasVistoActivity
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.activities.MyFolderActivity
import com.tallevel.sociales.activities.SettingsActivity
import com.tallevel.sociales.fragments.FototiendaFragment
import com.tallevel.sociales.fragments.MisasFragment
import com.tallevel.sociales.objects.OpcionMenuTools
import com.tallevel.sociales.utils.Utils

/**
 * A null options list yields a menu holding only the two footer rows; the caller's list is copied,
 * so appending footers does not touch it.
 */
class MenuToolsAdapter(private val inflater: LayoutInflater, options: List<OpcionMenuTools>?, isRed: Boolean) : RecyclerView.Adapter<MenuToolsAdapter.ViewHolder>() {

    private val tint: Int
    private val bkgResId: Int
    private val data: MutableList<OpcionMenuTools>

    init {
        tint = ContextCompat.getColor(inflater.context, if (isRed) R.color.colorPrimary else R.color.primary_blue)
        bkgResId = if (isRed) R.drawable.divider_grid_menutools_red else R.drawable.divider_grid_menutools_blue

        data = options?.toMutableList() ?: mutableListOf()

        // Each option needs a non-null imageURL. The icon name keeps the text after the last "/"
        // through the last ".", then adds "png": for ".../img/gossip.jpg" this gives "gossip.png",
        // which getIconId maps to ic_menu_gossip.
        data.forEach { menuTools ->
            val iconName = menuTools.imageURL!!.substring(menuTools.imageURL!!.lastIndexOf("/") + 1, menuTools.imageURL!!.lastIndexOf(".") + 1) + "png"
            menuTools.iconResId = getIconId(iconName)
        }

        // Footer rows: social networks (1) and company info (2)
        data.add(OpcionMenuTools().apply { viewType = 1 })
        data.add(OpcionMenuTools().apply { viewType = 2 })
    }

    private val optionClickListener = View.OnClickListener { v -> execute(v) }

    /**
     * The tag is the social URL set in onBindViewHolder, and the page opens from
     * MainActivity.instance rather than the clicked view's context.
     */
    private val socialClickListener = View.OnClickListener { v -> WebviewActivity.openWeb(v.tag.toString(), MainActivity.instance, "", true) }

    private val onLongClickListener: View.OnLongClickListener = View.OnLongClickListener { v ->
        val url = v.tag as String
        Log.i("RightMenuAdapter", url)
        if ((v.tag as String).contains("gr://navegador") && !(v.tag as String).contains("horoscopos"))
            Utils.sendUserData(v.context)
        false
    }

    private fun execute(v: View) {
        // The "ma" query value is passed through as an extra argument to several screens and, for
        // horoscopes, as the web view flag.
        val param = Utilities.getQueryString(v.tag as String, "ma")
        var url = (if ((v.tag as String).contains("?")) (v.tag as String).substring(0, (v.tag as String).indexOf("?")) else v.tag as String).substringBefore("&")
        val c = v.context
        when (url) {
            "gr://configurar" -> SettingsActivity.open(c)
            "gr://gossip" -> GossipActivity.open(c)
            "gr://invitanosevento" -> InvitanosActivity.open(c, param)
            "gr://micarpeta" -> MyFolderActivity.open(v.context, param)
            "gr://fototienda" -> MainActivity.instance.setMainView(FototiendaFragment(), "utils")
            "" -> url.equals("")
            "gr://articulos" -> {
                // The feed address comes from the full tag, not from the trimmed route.
                val feedUrl = Utilities.getQueryString(v.tag as String, "feedurl")
                LoMasVistoActivity.open(c, feedUrl, param)
            }
            "navegador", "gr://navegador" -> if ((v.tag as String).contains("horoscopos")) {
                // The horoscope tile ignores its own URL and opens the address from the
                // "url_horoscopos" config key; the web view flag is true only when "ma" equals
                // "1".
                url = Utils.getDataManager(v.context).getConfig("url_horoscopos")
                WebviewActivity.openWeb(url, c, "Horóscopos", param == "1")
            } else
                ContactoActivity.open(v.context)
            "gr://misa" -> {
                MainActivity.instance.setMainView(MisasFragment(), "utils")
            }
        }

        // Runs after every click, including routes that match no branch.
        MainActivity.instance.hideSlider()
    }

    /**
     * Case-insensitive linear search over the parallel name and drawable arrays. It returns 0 when
     * no name matches, and the loop stops at the shorter array.
     */
    private fun getIconId(optionName: String): Int {
        var index = 0
        var i = 0
        while (i < iconIds.size && i < icons.size) {
            if (icons[i].equals(optionName, ignoreCase = true)) {
                index = iconIds[i]
                break
            }
            i++
        }
        return index
    }

    fun getSpanSizeLookup(): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Regular options (viewType 0) take one span; both footer rows take three.
                return if (data[position].viewType == 0) 1 else 3
            }
        }
    }

    /**
     * Each view type has its own layout, and tint, background and listeners are attached once here
     * rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vh: ViewHolder
        when (viewType) {
            1 -> {
                vh = ViewHolder(inflater.inflate(R.layout.item_menu_redessociales, parent, false))
                val tintlist = ColorStateList.valueOf(tint)

                val img1 = vh.parent.findViewById<AppCompatImageView>(R.id.MenuTools_img_rs1)
                // A social icon is made visible and clickable only when its config URL is
                // non-empty; its click target is set later as the tag in onBindViewHolder.
                if (!Utils.isNullorEmpty(Utils.getDataManager(parent.context).getConfig("facebookURL"))) {
                    img1.visibility = View.VISIBLE
                    img1.setOnClickListener(socialClickListener)
                    ImageViewCompat.setImageTintList(img1, tintlist)
                }

                val img2 = vh.parent.findViewById<AppCompatImageView>(R.id.MenuTools_img_rs2)
                if (!Utils.isNullorEmpty(Utils.getDataManager(parent.context).getConfig("twitterURL"))) {
                    img2.visibility = View.VISIBLE
                    img2.setOnClickListener(socialClickListener)
                    ImageViewCompat.setImageTintList(img2, tintlist)
                }

                val img3 = vh.parent.findViewById<AppCompatImageView>(R.id.MenuTools_img_rs3)
                if (!Utils.isNullorEmpty(Utils.getDataManager(parent.context).getConfig("instagramURL"))) {
                    img3.visibility = View.VISIBLE
                    img3.setOnClickListener(socialClickListener)
                    ImageViewCompat.setImageTintList(img3, tintlist)
                }
            }
            2 -> {
                vh = ViewHolder(inflater.inflate(R.layout.item_menu_compania, parent, false))
                // The company row only receives the tint color and has no click handling.
                vh.txtName?.setTextColor(tint)
            }
            else -> {
                vh = ViewHolder(inflater.inflate(R.layout.item_menu_tools, parent, false))
                vh.apply {
                    imgIcon?.let { ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(tint)) }
                    txtName?.setTextColor(tint)

                    // The whole tile carries the background and both listeners, so its tag must
                    // hold the option URL.
                    vh.parent.setBackgroundResource(bkgResId)
                    vh.parent.setOnClickListener(optionClickListener)
                    vh.parent.setOnLongClickListener(onLongClickListener)
                }
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val optionMenu = data[position]
        when (optionMenu.viewType) {
            1 -> {
                var url: String? = Utils.getDataManager(holder.parent.context).getConfig("facebookURL")
                // The facebookURL config must be non-null here. For an in-app browser route, the
                // external page is taken from its "source" parameter, so the social click opens
                // that page directly.
                if (url!!.startsWith("gr://navegador")) url = Utilities.getQueryString(url, "source")
                holder.parent.findViewById<View>(R.id.MenuTools_img_rs1).tag = url

                url = Utils.getDataManager(holder.parent.context).getConfig("twitterURL")
                if (url.startsWith("gr://navegador")) url = Utilities.getQueryString(url, "source")
                holder.parent.findViewById<View>(R.id.MenuTools_img_rs2).tag = url

                url = Utils.getDataManager(holder.parent.context).getConfig("instagramURL")
                if (url.startsWith("gr://navegador")) url = Utilities.getQueryString(url, "source")
                holder.parent.findViewById<View>(R.id.MenuTools_img_rs3).tag = url
            }
            // The company row has no per-position data to bind.
            2 -> {
            }
            else -> {
                holder.imgIcon?.setImageResource(optionMenu.iconResId)
                holder.txtName?.text = optionMenu.title
                // This tag is what execute and the long-click listener parse.
                holder.parent.tag = optionMenu.url
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        // Options keep viewType 0 unless set otherwise, and the footers use 1 and 2, so this value
        // drives onCreateViewHolder and the span lookup.
        return data[position].viewType
    }

    /**
     * imgIcon and txtName are nullable because the social-row layout need not contain them; the
     * root view must be a ViewGroup or the cast fails.
     */
    inner class ViewHolder(main: View) : RecyclerView.ViewHolder(main) {
        val imgIcon: AppCompatImageView? = main.findViewById(R.id.MenuTools_img_icon)
        val txtName: TextView? = main.findViewById(R.id.MenuTools_txt_itemName)
        val parent: ViewGroup = main as ViewGroup
    }

    companion object {
        /**
         * Entry i here is the drawable for the file name at index i of icons, so both arrays must
         * keep the same order.
         */
        private val iconIds = intArrayOf(R.drawable.ic_menu_contactanos, R.drawable.ic_menu_favoritos, R.drawable.ic_menu_fototienda, R.drawable.ic_menu_gossip, R.drawable.ic_menu_horoscopos, R.drawable.ic_menu_invitanos, R.drawable.ic_menu_lomasvisto, R.drawable.ic_menu_misas, R.drawable.ic_menu_opciones)
        private val icons = arrayOf("contactanos.png", "favoritos.png", "fototienda.png", "gossip.png", "horoscopos.png", "invitanos.png", "lomasvisto.png", "misas.png", "opciones.png")
    }
}
