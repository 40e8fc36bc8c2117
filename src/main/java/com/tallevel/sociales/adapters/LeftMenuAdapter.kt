/*
 * Shows a full-screen list of menu options whose rows are padded with empty spacer rows at both
 * ends and, in EI mode, a header row after the top spacer. Each row's height is the screen height
 * divided by the row count, so the whole list fills the screen. The selected id for the current
 * mode is read from DataManager config in init and in swapData, and compared against each item's
 * id when binding, to pick the highlight, icon and text color. Clicking a real item writes its id
 * back to config, notifies the caller's OnMenuItemClickListener, and rebinds every row so the
 * highlight moves.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.graphics.Color
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.MenuItem
import com.tallevel.sociales.utils.Utils
import java.util.ArrayList

/**
 * Class to populate RecyclerView for the left menu
 */
class LeftMenuAdapter(ctx: Context?,
                      private var mType: Int, lstMenuItems: List<MenuItem>,
                      private val mMenuItemClickListener: OnMenuItemClickListener?) : RecyclerView.Adapter<LeftMenuAdapter.ViewHolder>() {
    /**
     * The padded list has a null spacer at index 0 and at the end, and in EI mode a header with id
     * -1 at index 1; for example, three items in EI mode give [null, header, a, b, c, null].
     */
    private var mLstMenuItems: MutableList<MenuItem?> = ArrayList()
    private var mSelectedEi: Int // Selected EI, 0 if not saved
    private var mSelectedSub // Selected TR, 0 if not saved
            = 0
    /**
     * Captured once in init and divided by the row count in onBindViewHolder.
     */
    private val mScreenHeight: Int
    override fun getItemCount(): Int {
        return mLstMenuItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return getViewType(position)
    }

    /**
     * Spacer rows and TR rows share the sub-option layout; header and EI rows each get their own.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var vgLayout = 0
        when (viewType) {
            IVT_HEADER -> {
                vgLayout = R.layout.item_menuei_header
            }
            IVT_AIR, IVT_TR -> {
                vgLayout = R.layout.item_menusub_option
            }
            IVT_EI -> {
                vgLayout = R.layout.item_menuei_option
            }
        }
        return ViewHolder(LayoutInflater.from(parent.context).inflate(vgLayout, parent, false))
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val mi: MenuItem?
        var isSelected: Boolean
        mi = mLstMenuItems[position]
        // Only TR mode compares against mSelectedSub; EI and video modes both use mSelectedEi.
        val selectedId = if (mType == MENU_TYPE_TR) mSelectedSub else mSelectedEi
        isSelected = mi != null && mi.id == selectedId
        // Null spacers and the id -1 header get no listener, so only items with id >= 0 can be
        // picked, which is what lets mOnClickListener use mi!!.
        vh.container.setOnClickListener(if (mi != null && mi.id >= 0) mOnClickListener else null)
        // Example: a 1920 px screen with 6 entries gives 320 px rows; integer division drops any
        // remainder.
        vh.container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mScreenHeight / mLstMenuItems.size)
        // The shared click listener reads this tag to find the item.
        vh.container.tag = position
        // The views are nullable because each layout holds only some of them; absent ones are
        // skipped.
        vh.bkgSelected?.visibility = if (isSelected) View.VISIBLE else View.GONE
        vh.imgOption?.let { iv ->
            iv.setImageResource(if (mi == null) 0 else (if (isSelected) ICONS_ON else ICONS_OFF).get(mi.id))
            iv.contentDescription = if (mi == null) "" else ("Revista " + mi.name
                    + if (isSelected) ". Seleccionada" else "")
        }
        vh.txtName?.let { tv ->
            val locale = Utils.LOCALE_MX
            if (locale != null) {
                tv.text = mi?.name?.uppercase(locale) ?: ""
            } else {
                tv.text = ""
            }
            tv.setTextColor(if (isSelected) Color.BLACK else Color.WHITE)
        }
    }

    /**
     * Swaps the data set
     * @param lstMenuItems New set of MenuItem objects
     */
    fun swapData(ctx: Context?, type: Int, lstMenuItems: List<MenuItem>) {
        // Selections are reloaded before the list is rebuilt, and notifyDataSetChanged then
        // rebinds every row with the new mode and ids.
        val dataMan = Utils.getDataManager(ctx)
        mType = type
        mSelectedEi = Utils.coarseInt(dataMan.getConfig("selectedEiId"), 0)
        mSelectedSub = Utils.coarseInt(dataMan.getConfig("selectedSuburbanaId"), 0)
        buildItemList(lstMenuItems)
        notifyDataSetChanged()
    }

    /**
     * Helper: Adds header if type is EI
     *         Adds null items at the start and at the end
     * @param lstMenuItems Base list of menu items
     */
    private fun buildItemList(lstMenuItems: List<MenuItem>) {
        // First item is always null
        mLstMenuItems = ArrayList(lstMenuItems)
        // Works on a fresh copy, so the caller's list is not changed by the padding.
        mLstMenuItems.add(0, null)

        // If type is EI, add header after the first item
        if (mType == MENU_TYPE_EI) {
            val header = MenuItem()
            // The id -1 marks the header for getViewType and keeps it from getting a click
            // listener.
            header.id = -1
            header.name = "EDICIÓN IMPRESA"
            mLstMenuItems.add(1, header)
        }

        // Last item is always null
        mLstMenuItems.add(null)
    }

    private fun getViewType(pos: Int): Int {
        val mi = mLstMenuItems[pos]
        // Checks run in order: null gives a spacer, id -1 gives a header, then the mode decides;
        // video mode falls through to EI rows.
        return if (mi == null) IVT_AIR else if (mi.id == -1) IVT_HEADER else if (mType == MENU_TYPE_TR) IVT_TR else IVT_EI
    }

    /**
     * In TR mode both the id and the name are saved; in other modes only the id. The full rebind
     * afterwards moves the highlight to the new row.
     */
    private val mOnClickListener = View.OnClickListener { v ->
        val dataMan = Utils.getDataManager(v.context)
        val mi = mLstMenuItems[v.tag as Int]
        if (mType == MENU_TYPE_TR) {
            mSelectedSub = mi!!.id
            dataMan.saveConfig("selectedSuburbanaId", mSelectedSub.toString(), true)
            dataMan.saveConfig("selectedSuburbanaNombre", mi.name, true)
        } else {
            mSelectedEi = mi!!.id
            dataMan.saveConfig("selectedEiId", mSelectedEi.toString(), true)
        }
        mMenuItemClickListener?.onClick(mi)
        notifyDataSetChanged()
    }

    /**
     * ViewHolder Class for LeftMenuAdapter
     */
    class ViewHolder
    (v: View) : RecyclerView.ViewHolder(v) {
        // The root of every inflated layout must be a ViewGroup, or this cast throws.
        val container: ViewGroup = v as ViewGroup
        val bkgSelected: View? = v.findViewById(R.id.Menu_bkg_selected)
        val imgOption: AppCompatImageView? = v.findViewById(R.id.MenuSub_acimg_option)
        val txtName: TextView? = v.findViewById(R.id.MenuEI_txt_option)

    }

    fun interface OnMenuItemClickListener {
        fun onClick(mi: MenuItem?)
    }

    companion object {
        // View Types
        private const val IVT_AIR = 0
        private const val IVT_HEADER = 1
        private const val IVT_TR = 2
        private const val IVT_EI = 3

        const val MENU_TYPE_TR = 1
        const val MENU_TYPE_EI = 2
        const val MENU_TYPE_VIDEO = 3

        // In\Out of focus ICONS
        private val ICONS_OFF = SparseIntArray()
        private val ICONS_ON = SparseIntArray()
    }

    init {
        // buildItemList reads only mType, which the constructor has already set, so it can run
        // before the selections are loaded.
        buildItemList(lstMenuItems)
        val dataMan = Utils.getDataManager(ctx)
        // ctx must be non-null here, or the !! throws.
        mScreenHeight = Screen.getHeight(ctx!!)
        mSelectedEi = Utils.coarseInt(dataMan.getConfig("selectedEiId"), 0)
        mSelectedSub = Utils.coarseInt(dataMan.getConfig("selectedSuburbanaId"), 0)

        with(ICONS_OFF) {
            // Maps item ids to their unselected icons; ICONS_ON below holds the selected icons
            // under the same keys.
            put(618, R.drawable.menu_sm_off)
            put(597, R.drawable.menu_gp_off)
            put(662, R.drawable.menu_rc_off)
            put(644, R.drawable.menu_an_off)
            put(653, R.drawable.menu_lv_off)
            put(636, R.drawable.menu_cu_off)
            put(627, R.drawable.menu_ls_off)
            put(943, R.drawable.menu_clr_off)
            put(951, R.drawable.menu_rcr_off)
            put(1217, R.drawable.menu_clm_off)
            put(1227, R.drawable.menu_rcm_off)
        }

        with(ICONS_ON) {
            put(618, R.drawable.menu_sm_on)
            put(597, R.drawable.menu_gp_on)
            put(662, R.drawable.menu_rc_on)
            put(644, R.drawable.menu_an_on)
            put(653, R.drawable.menu_lv_on)
            put(636, R.drawable.menu_cu_on)
            put(627, R.drawable.menu_ls_on)
            put(943, R.drawable.menu_clr_on)
            put(951, R.drawable.menu_rcr_on)
            put(1217, R.drawable.menu_clm_on)
            put(1227, R.drawable.menu_rcm_on)
        }
    }
}
