/*
 * Shows the Gossip start screen and, from its send button, a GossipDialog whose two choices are
 * passed on to the host's OpenFragmentListener. Apart from that listener the fragment keeps no
 * state. The host has to set the listener; while it is null, both choices do nothing.
 */
package com.tallevel.sociales.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.tallevel.sociales.R
import com.tallevel.sociales.dialogs.GossipDialog

/**
 * Pantalla inicial de Gossip: explica cómo enviar un gossip y, con GossipDialog, deja elegir entre
 * escribir el correo directamente o agregar antes una foto. La actividad decide qué fragment se
 * abre en cada caso a través de [OpenFragmentListener].
 */
class GossipFragment : Fragment() {

    interface OpenFragmentListener {
        fun selectFoto()
        fun composerEmail(context: Context)
    }

    private var listener: OpenFragmentListener? = null

    private val dialogListener = object : GossipDialog.GossipDialogListener {
        override fun onContinue() {
            // Composing needs a context, so the choice is dropped if the fragment is no longer
            // attached.
            context?.let { listener?.composerEmail(it) }
        }

        override fun onAdd() {
            listener?.selectFoto()
        }
    }

    fun setOpenFragmentListener(l: OpenFragmentListener?) {
        listener = l
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_gossip, container, false)
        v.findViewById<View>(R.id.btn_gossip_enviar).setOnClickListener {
            val dialog = GossipDialog()
            dialog.setGossipDialogListener(dialogListener)
            // This tag is what lets onCreateView find the restored dialog again.
            dialog.show(childFragmentManager, TAG_DIALOG)
        }
        // A dialog restored after recreation lost its listener, so it is attached again.
        (childFragmentManager.findFragmentByTag(TAG_DIALOG) as GossipDialog?)?.setGossipDialogListener(dialogListener)
        return v
    }

    companion object {
        private const val TAG_DIALOG = "GossipDialog"

        fun getInstance(): GossipFragment = GossipFragment()
    }
}
