/*
 * Supplies a list view with one row per string in arrString; each row is inflated from
 * item_menu_widget, and the string goes into its text1 view. MenuWidget uses this adapter to fill
 * its popup list. getItem returns null, so callers work with positions only.
 */
package com.tallevel.grdroid.customwebview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.grdroid.R

class ListaSimpleAdapter(private val mContext: Context,
                         private val arrString: Array<String>) : BaseAdapter() {

    override fun getCount(): Int = arrString.size

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A recycled row is reused when the list passes one in. A fresh row is inflated only when
        // none is available.
        val v = convertView ?: (mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).run {
            inflate(R.layout.item_menu_widget, null)
        }

        val text = v.findViewById<TextView>(R.id.text1)
        text.run {
            this.text = if (position < arrString.size) arrString[position] else EMPTY
        }
        
        return v
    }
    
    companion object {
        private const val EMPTY = ""
    }
}
