/*
 * A two-button dialog fragment. Each button reports its choice, continue or add, to the optional
 * listener and then closes the dialog. With no listener set, either button only closes it.
 */
package com.tallevel.sociales.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.tallevel.sociales.R

class GossipDialog : DialogFragment() {
    private var listener: GossipDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.dialog_gossip, container)

        root.findViewById<View>(R.id.btn_continue).setOnClickListener(View.OnClickListener {
            listener?.onContinue()
            dismiss()
        })

        root.findViewById<View>(R.id.btn_add).setOnClickListener(View.OnClickListener {
            listener?.onAdd()
            dismiss()
        })

        return root
    }

    fun setGossipDialogListener(listener: GossipDialogListener?) {
        this.listener = listener
    }

    interface GossipDialogListener {
        fun onContinue()
        fun onAdd()
    }
}
