/*
 * Shows a list of articles as cards and adds a delete mode that reveals a delete button on each
 * card and switches the card background color. Data arrives through swapData, and setDeleteMode
 * rebinds every row. Each card and delete button carries the article id as its view tag. Click
 * handlers turn that id back into a list index with findItemPosition, so a click still finds the
 * right article after earlier rows have been removed. Card clicks reach the listener only outside
 * delete mode. Delete clicks first remove the article from the list, then notify the listener,
 * then notify the RecyclerView.
 */
package com.tallevel.sociales.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.sociales.R
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.utils.Utils
import com.squareup.picasso.Picasso

class MyFolderAdapter(
    ctx: Context?,
    private val mItemClickListener: ItemClickListener?,
    private var mDeleteModeEnabled: Boolean
) : RecyclerView.Adapter<MyFolderAdapter.ArticleViewHolder>() {

    /**
     * onItemDeleted receives the removed article and true when that removal left the list empty.
     */
    interface ItemClickListener {
        fun onItemClick(article: ArticuloBase?)
        fun onItemDeleted(article: ArticuloBase?, datasetEmpty: Boolean)
    }

    companion object {
        /**
         * VT_AIR marks a null entry, which is shown as a blank 48dp row. VT_ITEM is a normal
         * article card.
         */
        private const val VT_AIR = 0
        private const val VT_ITEM = 1
    }

    private var mlstFolder: MutableList<ArticuloBase> = ArrayList()
    /**
     * The colors are resolved once at construction, so ctx must be non-null when the adapter is
     * built.
     */
    private val mColorCardBkgNormal = ContextCompat.getColor(ctx!!, R.color.mf_card_bkg_normal)
    private val mColorCardBkgDelete = ContextCompat.getColor(ctx!!, R.color.mf_card_bkg_delete)

    fun swapData(lstMyFolder: List<ArticuloBase>?) {
        // The incoming list is copied, so removals made by the delete handler do not touch the
        // caller's list. A null list becomes empty.
        this.mlstFolder = lstMyFolder?.toMutableList() ?: ArrayList()
        notifyDataSetChanged()
    }

    fun setDeleteMode(enabled: Boolean) {
        this.mDeleteModeEnabled = enabled
        mlstFolder.apply {
            // Rebinding every row applies the new mode to the delete button's visibility and to
            // the card color.
            notifyItemRangeChanged(0, size)
        }
    }

    private val mOnClickListener = View.OnClickListener {
        if (it.tag != null) {
            // The tag is the article id set in onBindViewHolder. An id that is no longer in the
            // list gives -1, and then no click is reported.
            val position = findItemPosition(it.tag as Int)
            mItemClickListener?.apply {
                if (!mDeleteModeEnabled && position >= 0)
                    onItemClick(mlstFolder[position])
            }
        }
    }

    private val mOclDelete = View.OnClickListener {
        // The article is removed before the listener runs, so the listener sees the shortened
        // list. For example, deleting the only article passes true.
        findItemPosition(it.tag as Int).takeIf { position -> position >= 0 }?.let { currentPos ->
            val removed = mlstFolder.removeAt(currentPos)
            mItemClickListener?.let { listener ->
                listener.onItemDeleted(removed, mlstFolder.size <= 0)
            }
            // Other rows keep their id tags, so they need no rebinding after the removal.
            notifyItemRemoved(currentPos)
        }
    }

    override fun getItemCount(): Int {
        return mlstFolder?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        val item = mlstFolder[position]
        return if (item == null)
            VT_AIR
        else VT_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val context = parent.context
        val v = when (viewType) {
            VT_ITEM -> LayoutInflater.from(context).inflate(R.layout.item_my_folder, parent, false)
            // This spacer is a full-width LinearLayout whose height is 48dp converted to pixels.
            VT_AIR -> {
                LinearLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(
                            context, 48.0
                        )
                    )
                }
            }
            else ->
                LayoutInflater.from(context).inflate(R.layout.item_my_folder, parent, false)
        }
        return ArticleViewHolder(v, mOnClickListener, mOclDelete)
    }

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        // A null entry is skipped, so nothing is bound for it.
        mlstFolder[position]?.apply {

            // Both views get the article id, not the position, so the click handlers can find the
            // article after the list shifts.
            holder.container!!.tag = id
            holder.btnDelete!!.tag = id
            holder.btnDelete!!.visibility =
                if (mDeleteModeEnabled)
                    View.VISIBLE
                else
                    View.GONE

            holder.txtTitle.text = Utils.fromHtml(titulo)
            holder.txtSummary.text = Utils.fromHtml(resumen)

            // With a URL, Picasso loads the image and uses the pattern drawable as its error
            // image. If no pattern is available, no load starts. Without a URL, the pattern is
            // shown directly.
            if (!Utils.isNullorEmpty(imagenUrl)) {
                Utils.getPattern(holder.container!!.context)?.apply {
                    Picasso.get().load(imagenUrl).fit().error(this).into(holder.imgThumb)
                }
            } else {
                holder.imgThumb.setImageDrawable(Utils.getPattern(holder.container!!.context))
            }

            (holder.container as CardView).apply {
                // The item layout's root view is used as a CardView here.
                setCardBackgroundColor(
                    if (mDeleteModeEnabled)
                        mColorCardBkgDelete
                    else
                        mColorCardBkgNormal
                )
            }
        }
    }

    /**
     * This is a linear scan that returns the index of the first row whose id matches. It returns
     * -1 when no row matches or the list is empty, and it skips null rows.
     */
    private fun findItemPosition(id: Int): Int {
        mlstFolder.run {
            for (i in 0 until size) {
                val row = mlstFolder[i]
                if (row != null && row.id == id)
                    return i
            }
        }
        return -1
    }

    /**
     * The listeners are attached once, when the holder is created. Binding only changes the tags
     * they read.
     */
    class ArticleViewHolder(
        v: View,
        onClickListener: View.OnClickListener,
        oclDelete: View.OnClickListener
    ) : RecyclerView.ViewHolder(v) {

        var container: ViewGroup? = (v as ViewGroup)
        var btnDelete: ImageView? = v.findViewById(R.id.btn_mf_delete)
        var imgThumb: ImageView = v.findViewById(R.id.img_mf_item)
        var txtTitle: TextView = v.findViewById(R.id.txt_mf_title)
        var txtSummary: TextView = v.findViewById(R.id.txt_mf_summary)

        init {
            container?.run { setOnClickListener(onClickListener) }
            btnDelete?.run { setOnClickListener(oclDelete) }
        }
    }
}
