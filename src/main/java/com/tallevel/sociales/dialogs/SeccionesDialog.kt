/*
 * Shows a multi-choice list of section names taken from the data manager, where row 0 toggles all
 * the other rows, and reports the pick as comma-joined ids and names. onCreate fills listaIds and
 * listaNombres in step, so index i means the same row in both lists and in the ListView.
 * onCreateView binds the names and wires the row toggling and the two buttons, and onStart checks
 * rows from idsSeleccion. onDestroyView writes the current pick back into the arguments, so a
 * recreated dialog restores it. A null id string stands for all sections.
 */
package com.tallevel.sociales.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.Utils

class SeccionesDialog: DialogFragment() {

    private var list: ListView? = null
    private var listener: SeccionesDialogListener? = null

    private var listaIds: MutableList<String>? = null
    private var listaNombres: MutableList<String>? = null
    private var idsSeleccion: String? = null
    private var nombresSeleccion: String? = null

    interface SeccionesDialogListener {
        fun onApply(ids: String?, nombres: String?)
        fun onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog)
        // A null or empty value here makes onStart check every row.
        idsSeleccion = arguments?.getString(KEY_IDS_SELECCION)

        val dm = Utils.getDataManager(activity)
        listaIds = ArrayList()
        listaNombres = ArrayList()
        // Each entry adds its name and its id together, so the two lists keep matching positions.
        for (p in dm.fototiendaSubs) {
            listaNombres!!.add(p.name!!)
            listaIds!!.add(p.id.toString())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_secciones, container)
        val adapter =
            ArrayAdapter(requireActivity(), R.layout.item_secciones, listaNombres!!)
        list = view.findViewById(R.id.list)
        list!!.adapter = adapter
        list!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Tapping row 0 copies its new state to rows 1 through count-1. Unchecking any other row
        // also unchecks row 0, but checking all the others one by one does not recheck it.
        list!!.setOnItemClickListener { _, _, posicion, _ ->
            val checked = list!!.isItemChecked(posicion)
            if (posicion == 0) {
                val count = list!!.count
                var i = 1
                while (i < count) {
                    list!!.setItemChecked(i, checked)
                    i++
                }
            } else {
                if (!checked) {
                    list!!.setItemChecked(0, false)
                }
            }
        }
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }
        view.findViewById<View>(R.id.btn_apply).setOnClickListener {
            // All, none, or every item except the first one selected counts as "all sections"
            if (list!!.checkedItemCount == list!!.count
                || list!!.checkedItemCount == 0
                || list!!.checkedItemCount == list!!.count - 1
                && !list!!.isItemChecked(0)
            ) {
                // For example, with 5 rows, checking rows 1 to 4 and leaving row 0 unchecked gives
                // 4 = 5-1 checked, so the result is null ids and the name "Todas".
                idsSeleccion = null
                nombresSeleccion = SECCION_TODAS
            } else {
                // Any other mix is joined from rows 1 and up.
                construyeSeleccion()
            }
            listener?.onApply(idsSeleccion, nombresSeleccion)
            dismiss()
        }
        configSuburbana(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        // With no stored ids, every row starts checked, row 0 included.
        if (Utilities.isNullorEmpty(idsSeleccion)) {
            val count = list!!.count
            for (i in 0 until count) {
                list!!.setItemChecked(i, true)
            }
        } else {
            // Each id is found by its position in listaIds. For example, "3,7" checks the rows
            // whose ids are "3" and "7".
            val ids = idsSeleccion!!.split(",".toRegex()).toTypedArray()
            for (i in ids.indices) {
                val position = listaIds!!.indexOf(ids[i])
                list!!.setItemChecked(position, true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Rebuilding before saving keeps the current checks across recreation, even if Apply was
        // never pressed.
        construyeSeleccion()
        arguments?.putString(KEY_IDS_SELECCION, idsSeleccion)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is cleared on dismiss, so the caller has to set it again before each
        // showing.
        listener = null
        super.onDismiss(dialog)
    }

    /**
     * Row 0 is skipped. Ids are joined with "," and names with ", ". For example, rows 1 and 3
     * with ids "5" and "9" and names "A" and "C" give "5,9" and "A, C". If no row from 1 onward is
     * checked, both values stay null.
     */
    private fun construyeSeleccion() {
        idsSeleccion = null
        nombresSeleccion = null
        for (i in 1 until list!!.count) {
            if (list!!.isItemChecked(i)) {
                when (idsSeleccion) {
                    null -> {
                        idsSeleccion = listaIds!![i]
                        nombresSeleccion = listaNombres!![i]
                    }
                    else -> {
                        idsSeleccion += ",${listaIds!![i]}"
                        nombresSeleccion += ", ${listaNombres!![i]}"
                    }
                }
            }
        }
    }

    private fun configSuburbana(view: View) {
        val dataManager = Utils.getDataManager(activity)
        val btn = view.findViewById<AppCompatButton>(R.id.btn_apply)
        val title = view.findViewById<TextView>(R.id.title)

    }

    fun setSeccionesDialogListener(listener: SeccionesDialogListener?) {
        this.listener = listener
    }

    companion object {
        private const val SECCION_TODAS = "Todas"
        private const val KEY_IDS_SELECCION = "idsSeleccion"

        @JvmStatic
        fun getInstance(idsSeleccion: String?): SeccionesDialog {
            val dialog = SeccionesDialog()
            val bundle = Bundle().apply {
                putString(KEY_IDS_SELECCION, idsSeleccion)
            }
            dialog.arguments = bundle
            return dialog
        }
    }
}
