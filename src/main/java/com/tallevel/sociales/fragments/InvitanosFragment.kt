/*
 * Shows a screen whose recipient field is prefilled from stored configuration, and reports a
 * statistics event when the fragment attaches. onAttach sends the event first, before any view
 * exists. onCreateView then inflates the layout and calls CierreApp.validaModulo with the host
 * activity and the code "10". onViewCreated hands the finished view to loadUI, which fills in the
 * fields.
 */
package com.tallevel.sociales.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils

class InvitanosFragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_invitanos, container, false)
        // The activity!! assertion relies on onCreateView running after onAttach, so the host
        // activity is set by this point.
        CierreApp.validaModulo(activity!!, "10")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadUI(view)
    }

    private fun loadUI(rootView: View?) {
        if (rootView != null) {
            val edtTo = rootView.findViewById<View>(R.id.edtTo) as EditText
            val btnSend = rootView.findViewById<View>(R.id.btnSend) as Button
            val dataManager = Utils.getDataManager(requireContext())
            // The recipient field starts with the value stored under the "email_contacto" config
            // key.
            edtTo.setText(dataManager.getConfig("email_contacto"))
            btnSend.setOnClickListener { }
        }
    }

    override fun onAttach(context: Context) {
        val dataManager = Utils.getDataManager(context)
        val is3 = "Invitanos"
        // The event is sent only when Utils.getIdfp returns a non-null value for the "Invitanos"
        // key; otherwise nothing is reported and attaching continues as normal.
        val idfp = Utils.getIdfp(is3)
        if (idfp != null) {
            val alias = dataManager.getConfig("is3_invitanos")
            InfoStats3.sendInfoStat(context, alias, idfp, null, false, InfoStats3.getEdicion(context))
        }
        super.onAttach(context)
    }

    companion object {
        private const val URL_RESOURCE = "https://sInvitanosSociales"
    }
}
