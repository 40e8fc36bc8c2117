/*
 * Shows a single-choice list in an AlertDialog and, when the positive button is pressed, reports
 * the chosen position and its string to a listener. getInstance finds the index of the current
 * selection and stores it with the title and values in the fragment arguments. onCreateDialog
 * reads them back through restoreData. A saved index overrides the argument index, so a recreated
 * dialog keeps the user's pick. The listener is not saved, so it has to be set again after
 * recreation.
 */
package com.tallevel.sociales.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class RadioButtonDialog: DialogFragment() {

    private var mListener: RadioButtonDialogListener? = null

    private var ctx: Context? = null

    private var title: String? = null
    private var values = arrayOf<String>()
    private var checkedItem = 0

    interface RadioButtonDialogListener {
        fun onItemSelected(pos: Int, value: String)
    }

    fun setRadioButtonDialogListener(l: RadioButtonDialogListener?) {
        mListener = l
    }

    /**
     * Arguments supply the title, the values and the starting index. A saved state, when present,
     * then replaces only the index, because it holds the pick made before recreation.
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        if (arguments != null) {
            requireArguments().run {
                checkedItem = getInt(KEY_CHECKED_ITEM)
                title = getString(KEY_TITLE)
                values = getStringArray(KEY_VALUES) ?: arrayOf()
            }
        }
        if (savedInstanceState != null) {
            checkedItem = savedInstanceState.getInt(KEY_CHECKED_ITEM)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        restoreData(savedInstanceState)

        if (activity != null) {
            ctx = requireContext()
        }

        val builder = AlertDialog.Builder(ctx!!)
        builder.setTitle(title)
        // A tap only updates checkedItem. Nothing reaches the listener until the positive button
        // is pressed.
        builder.setSingleChoiceItems(values, checkedItem) { _, which -> checkedItem = which }
        builder.setPositiveButton("Aceptar") { _, _ ->
            mListener?.onItemSelected(checkedItem, values[checkedItem])
        }

        return builder.create()
    }

    /**
     * Only the index is saved, because the title and the values come back from the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CHECKED_ITEM, checkedItem)

        super.onSaveInstanceState(outState)
    }

    /**
     * Clearing the listener here means one must be set again before each showing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        mListener = null
        super.onDismiss(dialog)
    }

    companion object {
        const val TAG = "RadioButtonDialog"

        private const val KEY_TITLE = "keyTitle"
        private const val KEY_VALUES = "keyValues"
        private const val KEY_CHECKED_ITEM = "keyCheckedItem"

        /**
         * With values ["a","b","c"] and selection "b", checkedItem is 1. Selection "z" matches
         * nothing and leaves 0. With duplicates, the first match wins.
         */
        fun getInstance(title: String?, values: Array<String>, selection: String): RadioButtonDialog {
            val dialog = RadioButtonDialog()
            val bundle = Bundle()
            var checkedItem = 0
            for (i in values.indices) {
                if (values[i] == selection) {
                    checkedItem = i
                    break
                }
            }
            bundle.putString(KEY_TITLE, title)
            bundle.putStringArray(KEY_VALUES, values)
            bundle.putInt(KEY_CHECKED_ITEM, checkedItem)
            dialog.arguments = bundle
            return dialog
        }
    }
}
