package com.tallevel.grdroid.permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.tallevel.grdroid.log.Log
import java.lang.ref.WeakReference

/**
 * Requests runtime permissions, showing an explanation dialog before the request and a
 * settings dialog when the permissions were not granted.
 *
 * The owner must forward its onResume, onRequestPermissionsResult and onDestroy calls to this class.
 *
 * @property mDialogShown       Whether the explanation dialog was shown during the current request
 */
class PermissionHelper(listener: PermissionHelperListener) {

    /**
     * Prevents the settings dialog from following a request dialog shown in the same request.
     */
    private var mDialogShown: Boolean = false
    /**
     * Only one request is tracked at a time; a new request overwrites the code and messages of any
     * pending one.
     */
    private var mRequestCode: Int = 0
    private var mRequestMsg: String? = null
    private var mSettingsMsg: String? = null
    /**
     * Weak so that the helper does not keep the owning Activity or Fragment alive; after onDestroy
     * results are dropped silently.
     */
    private val wrPermissionHelperListener: WeakReference<PermissionHelperListener?>

    companion object {
        private const val TAG: String = "PermissionHelper"
        const val TAG_PERMISSION_DIALOG_REQUEST = "pdRequest"
        const val TAG_PERMISSION_DIALOG_SETTINGS = "pdSettings"
    }

    init {
        wrPermissionHelperListener = WeakReference(listener)
        // Only logs; other listener types still work, but requests then always go through
        // ActivityCompat with the passed activity.
        if (listener !is FragmentActivity && listener !is Fragment) {
            Log.e(TAG, "Listener must be either FragmentActivity or Fragment")
        }
    }

    /**
     * Request permissions
     *
     * @param activity      Activity
     * @param arrPermissions Array of permissions
     * @param requestCode   Code to return in onPermissionResult
     * @param requestMsg    Message to request permissions
     * @param settingsMsg   Message to show if don't ask again and permissions not granted
     */
    fun request(activity: FragmentActivity, arrPermissions: Array<String>,
                requestCode: Int, requestMsg: String?, settingsMsg: String) {
        checkPermissions(activity, arrPermissions, requestMsg, settingsMsg, requestCode)
    }

    /**
     * Request permission
     *
     * @param activity      Activity
     * @param permission    Permission
     * @param requestCode   Code to return in onPermissionResult
     * @param requestMsg    Message to request permissions
     * @param settingsMsg   Message to show if don't ask again and permissions not granted
     */
    fun request(activity: FragmentActivity, permission: String,
                requestCode: Int, requestMsg: String?, settingsMsg: String) =
            checkPermissions(activity, arrayOf(permission), requestMsg, settingsMsg, requestCode)


    /**
     * Must add this method to the Activity's onResume method
     *
     * @param a Activity that has created the current PermissionHelper instance
     */
    fun onResume(a: FragmentActivity) {
        // Dialogs recreated after a configuration change have lost their listener, so they are
        // looked up by tag and reattached here.
        a.supportFragmentManager.findFragmentByTag(TAG_PERMISSION_DIALOG_REQUEST)?.let {
            if (it is PermissionDialogFragment)
                it.setPermissionDialogListener(pdListener)

        }
        a.supportFragmentManager.findFragmentByTag(TAG_PERMISSION_DIALOG_SETTINGS)?.let {
            if (it is PermissionDialogFragment)
                it.setPermissionDialogListener(pdListener)
        }
    }

    /**
     * Must add this method to the Activity's onRequestPermissionsResult method
     *
     * @param activity      The parent activity that started the request
     * @param requestCode   The request code that was sent
     * @param permissions   The permissions that were requested
     * @param grantResults  The results of the request permissions
     * @return True if the requestCode belongs to this object, false otherwise
     */
    fun onRequestPermissionsResult(activity: FragmentActivity?, requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Any result whose code differs from the last request is left to the caller; a settings
        // dialog may follow instead of an immediate result.
        if (requestCode == mRequestCode) {
            // An interrupted request comes back with no results, and is reported as not granted.
            if (grantResults.isEmpty())
                wrPermissionHelperListener.get()?.onPermissionResult(mRequestCode, false, permissions, grantResults)
            else
                showSettingsDialog(activity, permissions, grantResults)
            return true
        }
        return false
    }

    /**
     * To be added to onDestroy method to free memory
     */
    fun onDestroy() = wrPermissionHelperListener.clear()

    private val pdListener = object : PermissionDialogFragment.PermissionDialogListener {
        override fun onAccepted(tag: String?, arrPermissions: Array<String>?, activity: FragmentActivity?) {
            if (TAG_PERMISSION_DIALOG_REQUEST == tag) {
                // The request dialog carried the permission array in its arguments, so it is not
                // null here.
                requestPermissions(activity, arrPermissions!!)
            } else if (TAG_PERMISSION_DIALOG_SETTINGS == tag && activity != null) {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
            }
        }

        override fun onCanceled(tag: String?, arrPermissions: Array<String>?, activity: FragmentActivity?) {
            if (TAG_PERMISSION_DIALOG_REQUEST == tag)
                // Cancelling the explanation skips the system request; the current grant state is
                // checked and may lead to the settings dialog.
                showSettingsDialog(activity, arrPermissions!!, getPermissionResults(activity, arrPermissions))
            else if (TAG_PERMISSION_DIALOG_SETTINGS == tag)
                // Closing the settings dialog, whether the user went to settings or not, reports
                // the grant state at that moment.
                notifyResults(arrPermissions!!, getPermissionResults(activity, arrPermissions))
        }
    }

    private fun getPermissionResults(activity: FragmentActivity?, arrPermissions: Array<String>): IntArray =
        IntArray(arrPermissions.size) { ContextCompat.checkSelfPermission(activity!!, arrPermissions[it]) }

    private fun allPermissionsGranted(arrResults: IntArray?): Boolean =
        arrResults != null && arrResults.count { it == PackageManager.PERMISSION_GRANTED } == arrResults.size

    private fun checkPermissions(activity: FragmentActivity, arrPermissions: Array<String>,
                                 requestMsg: String?, settingsMsg: String, requestCode: Int) {
        mDialogShown = false
        // Each call resets the state, so the explanation and settings dialogs can each appear once
        // per request.
        mRequestCode = requestCode
        mRequestMsg = requestMsg
        mSettingsMsg = settingsMsg

        val arrResults = getPermissionResults(activity, arrPermissions)
        if (allPermissionsGranted(arrResults))
            notifyResults(arrPermissions, arrResults)
        else
            showDescriptionDialog(activity, arrPermissions)
    }

    private fun showDescriptionDialog(activity: FragmentActivity, arrPermissions: Array<String>) {
        val iCountShowRationale = arrPermissions.count { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        // The explanation is shown only when the system says a rationale is due for at least one
        // permission; otherwise the system request runs directly.
        if (mRequestMsg != null && iCountShowRationale > 0) {
            PermissionDialogFragment.showRequest(activity, mRequestMsg!!, arrPermissions, pdListener)
            mDialogShown = true
            // Cleared so that the same request cannot show the explanation twice.
            mRequestMsg = null
        } else
            requestPermissions(activity, arrPermissions)
    }

    private fun requestPermissions(activity: Activity?, arrPermissions: Array<String>) {
        (wrPermissionHelperListener.get() as? Fragment)?.requestPermissions(arrPermissions, mRequestCode)
                ?: ActivityCompat.requestPermissions(activity!!, arrPermissions, mRequestCode)
    }

    private fun showSettingsDialog(activity: FragmentActivity?, arrPermissions: Array<String>,
                                   arrResults: IntArray) {
        // The settings dialog appears once per request, only when some permission is still denied
        // and no explanation was shown in the same request; otherwise the result is reported at
        // once.
        if (mSettingsMsg != null && !allPermissionsGranted(arrResults) && !mDialogShown) {
            PermissionDialogFragment.showSettings(activity!!, mSettingsMsg!!, arrPermissions, pdListener)
            // Cleared so that a later cancel or result for the same request reports instead of
            // showing settings again.
            mSettingsMsg = null
        } else
            notifyResults(arrPermissions, arrResults)
    }

    private fun notifyResults(arrPermissions: Array<String>, arrResults: IntArray) =
            wrPermissionHelperListener.get()?.onPermissionResult(mRequestCode, allPermissionsGranted(arrResults),
                    arrPermissions, arrResults)

    interface PermissionHelperListener {
        /**
         * Callback from the PermissionHelper
         *
         * @param requestCode           The request code
         * @param allPermissionsGranted Indicates if all permissions were granted
         * @param arrPermissions        The permissions that were requested
         * @param arrResults            The results of the request permissions
         */
        fun onPermissionResult(requestCode: Int, allPermissionsGranted: Boolean, arrPermissions: Array<String>, arrResults: IntArray)
    }
}
