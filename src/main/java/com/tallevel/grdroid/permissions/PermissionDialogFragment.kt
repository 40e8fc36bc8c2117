/*
 * Shows a one-button dialog for runtime permissions and reports the user's choice to a
 * PermissionDialogListener. The companion builds the fragment and stores the dialog kind tag,
 * message and permission array in its arguments. It shows the dialog under that same tag, so
 * PermissionHelper.onResume can find it again. onCreateDialog reads those arguments back into
 * fields before building the view. A button click reports onAccepted, and any dismissal not marked
 * as handled reports onCanceled.
 */
package com.tallevel.grdroid.permissions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.tallevel.grdroid.R
import com.tallevel.grdroid.permissions.PermissionHelper.Companion.TAG_PERMISSION_DIALOG_REQUEST
import com.tallevel.grdroid.permissions.PermissionHelper.Companion.TAG_PERMISSION_DIALOG_SETTINGS

class PermissionDialogFragment : DialogFragment() {

    companion object {
        private const val TAG = "PermissionDialogFragment"

        private const val KEY_TAG = "tag"
        private const val KEY_MSG = "msg"
        private const val KEY_ARR_PERMISSIONS = "arrPermissions"

        private const val BTN_OK = "Ok"
        private const val BTN_SETTINGS = "Ir a Configuraciones"

        @JvmStatic
        fun showRequest(a: FragmentActivity, descriptionMsg: String,
                        arrPermissions: Array<String>,
                        permissionDialogListener: PermissionDialogListener) =
                showDialog(
                        a,
                        TAG_PERMISSION_DIALOG_REQUEST,
                        descriptionMsg,
                        arrPermissions,
                        permissionDialogListener
                )

        @JvmStatic
        fun showSettings(a: FragmentActivity, settingsMsg: String,
                         arrPermissions: Array<String>,
                         permissionDialogListener: PermissionDialogListener) =
                showDialog(
                        a,
                        TAG_PERMISSION_DIALOG_SETTINGS,
                        settingsMsg,
                        arrPermissions,
                        permissionDialogListener
                )

        private fun showDialog(a: FragmentActivity, tag: String, message: String,
                               arrPermissions: Array<String>,
                               permissionDialogListener: PermissionDialogListener) {

            val fragment = PermissionDialogFragment()
            // The listener lives only in a field, not in the arguments, so a fragment recreated by
            // the system has no listener until PermissionHelper.onResume sets it again.
            fragment.permissionDialogListener = permissionDialogListener

            val args = Bundle()
            args.putString(KEY_TAG, tag)
            args.putString(KEY_MSG, message)
            args.putStringArray(KEY_ARR_PERMISSIONS, arrPermissions)
            fragment.arguments = args

            fragment.show(a.supportFragmentManager, tag)
        }

    }

    private var permissionDialogListener: PermissionDialogListener? = null
    /**
     * Named apart from Fragment's own tag property; it holds the dialog kind read from the
     * arguments.
     */
    private var tag_: String? = null
    private var message: String? = null
    private var arrPermissions: Array<String>? = null
    /**
     * Set just before a request dialog dismisses itself after a click, so onDismiss does not also
     * report a cancel for the same dialog.
     */
    private var handled: Boolean = false

    fun setPermissionDialogListener(permissionDialogListener: PermissionDialogListener?) {
        this.permissionDialogListener = permissionDialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        arguments?.let {
            tag_ = it.getString(KEY_TAG)
            message = it.getString(KEY_MSG)
            arrPermissions = it.getStringArray(KEY_ARR_PERMISSIONS)
        }

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_fragment_permission, null)

        view.findViewById<TextView>(R.id.txt_message).text = message
        // Only the request kind gets the plain confirm label; any other tag, including null, gets
        // the settings label.
        view.findViewById<Button>(R.id.btn_action).text = if (TAG_PERMISSION_DIALOG_REQUEST == tag_) BTN_OK else BTN_SETTINGS
        view.findViewById<Button>(R.id.btn_action).setOnClickListener(ocListener)

        val builder = AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_Light_Dialog)
        builder.setTitle("Grupo REFORMA")
            .setIcon(R.mipmap.ic_launcher)
            .setView(view)
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // A dismissal that no request-dialog click started, such as the back key, counts as a
        // cancel.
        if (!handled) {
            val listener = permissionDialogListener
            listener?.onCanceled(tag_, arrPermissions, activity)
        }
        super.onDismiss(dialog)
    }

    /**
     * A settings dialog stays open after its click, because handled stays false; its later
     * dismissal still reports onCanceled, which PermissionHelper uses to re-check the permissions
     * and report the results.
     */
    private val ocListener = View.OnClickListener {
        permissionDialogListener?.onAccepted(tag_, arrPermissions, activity)
        if (TAG_PERMISSION_DIALOG_REQUEST == tag_) {
            handled = true
            dismiss()
        }
    }

    interface PermissionDialogListener {
        fun onAccepted(tag: String?, arrPermissions: Array<String>?, activity: FragmentActivity?)
        fun onCanceled(tag: String?, arrPermissions: Array<String>?, activity: FragmentActivity?)
    }

}
