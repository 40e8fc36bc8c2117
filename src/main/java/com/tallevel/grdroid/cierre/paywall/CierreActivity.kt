/*
 * Gates an activity's content behind a paywall. It recomputes whether content is open whenever
 * credentials, trial results or content status change, then shows or dismisses a WebView dialog
 * for access options or a pending status URL. Local broadcasts are received only between onStart
 * and onStop, so updates arriving while the activity is stopped are missed. SwGHelper is created
 * in onCreate and is then driven by start, destroy and activity-result calls. Subclasses supply
 * the close behavior through getCloseBehavior() and may override the onCredentialsUpdated and
 * onContentStatusUpdated hooks.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.GrCierre
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements Close Behavior:
 *
 * - Reacts when status is changed by CloseBehavior and login credentials are updated by SwG.
 *
 * Optional:
 * - Override [onCredentialsUpdated] & [onContentStatusUpdated] to implement additional behavior.
 */
abstract class CierreActivity : AppCompatActivity(), GrCierre, SwGHelper.SwGHelperListener {

    /**
     * Created in onCreate and used through safe calls, so lifecycle callbacks that run before
     * creation do nothing.
     */
    @JvmField
    protected var mSwGHelper: SwGHelper? = null

    /** when true, the WebView dialog is dismissed on credential checks outside close mode.
     * By default it is false. */
    protected var closeWebViewOnNoCredentials = false

    /**
     * Every new dialog is created only after the current one is dismissed, so this tracks at most
     * one visible dialog.
     */
    private var mWebviewCierreDialog: WebviewCierreDialog? = null

    /**
     * Filled only from contentStatusUpdated broadcasts whose activityTag matches; ids never
     * received read as closed through isContentOpen.
     */
    private val mapContentStatusOpen = HashMap<String, Boolean>()

    companion object {
        const val TAG = "CierreActivity"
    }

    /** returns if given `contentId` content should be open or not, linked to the [statusOpen]
     * state provided in [onContentStatusUpdated] method */
    protected fun isContentOpen(contentId: String): Boolean = mapContentStatusOpen[contentId] ?: false

    /** react to changes in Status opening setting of given content id, linked to variable [mapContentStatusOpen] */
    protected open fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) { }

    /**
     * Appears in the checkCierre and receiver log lines to tell subclasses apart.
     */
    override fun trialContentId(): String = "CierreActivity"

    /**
     * Content counts as open when statusNav is 1, the stored statusApp is 0, or the close behavior
     * reports it open. For example, statusNav 0, statusApp 1 and a false behavior result give
     * closed, so in mode 1 the options dialog appears. mTrialListener is passed along, so a later
     * trial response can run this check again.
     */
    private fun checkCierre(statusNav: Int) {
        val closeBehavior = getCloseBehavior()
        val credentials = CierreApp.getCredentials(this)
        val showContent =  statusNav == 1 || credentials.statusApp == 0
        val isOpenByBehavior = closeBehavior.isOpenByBehavior(this, mTrialListener)
        val isOpen = showContent || isOpenByBehavior

        // In close mode, show the access options dialog while content is not open
        if (closeBehavior.closeMode == 1) {
            if (isOpen) {
                mWebviewCierreDialog?.dismiss()
            }
            else {
                mWebviewCierreDialog?.dismiss()
                // Registered users get Cierre.urlOptMember and others get
                // Cierre.pathAccesoOpciones; WebView parameters are appended in both cases.
                val cUrl = (if (CloseBehavior.isRegistered(applicationContext)) { Cierre.urlOptMember } else { Cierre.pathAccesoOpciones }) + CierreApp.getWebViewParams(applicationContext, true)
                mWebviewCierreDialog = WebviewCierreDialog(this, cUrl, false, true).apply { show() }
            }
        } else {
            // Outside close mode an open dialog stays up unless a subclass sets this flag.
            if (closeWebViewOnNoCredentials)
                mWebviewCierreDialog?.dismiss()
        }

        // Without an activity tag, report status and show any pending status URL
        if (closeBehavior.activityTag == null) {
            // This report does not write mapContentStatusOpen, so isContentOpen does not reflect
            // it.
            onContentStatusUpdated(closeBehavior.contentId, isOpen)

            // The status URL on the credentials takes priority; the stored preference is the
            // fallback.
            var urlEstatus = if (!Utilities.isNullorEmpty(CierreApp.getCredentials(this).urlEstatus))
                CierreApp.getCredentials(this).urlEstatus
            else
                GRPreferences.getUrlEstatus(this)

            if (!Utilities.isNullorEmpty(urlEstatus)) {
                mWebviewCierreDialog?.dismiss()
                // tkFB is added only when the URL lacks it, joined with "&" so it extends an
                // existing query string.
                if (Utilities.isNullorEmpty(Utilities.getQueryString(urlEstatus, "tkFB"))) {
                    urlEstatus += "&tkFB=${Cierre.idProfile}"
                }
                Log.e(TAG, "* Loading urlEstatus : $urlEstatus")
                mWebviewCierreDialog = WebviewCierreDialog(this, urlEstatus!!, false, false).apply { show() }
                // Both sources are cleared after the dialog is shown, so the same status URL opens
                // only once.
                CierreApp.getCredentials(this).urlEstatus = ""
                GRPreferences.setUrlEstatus(this, "")
            }
        }

        Log.i(TAG, "[${trialContentId()}] checkCierre() Mode:${closeBehavior.closeMode}" +
                ", navStatus:$showContent" +
                ", isOpenByBehavior:$isOpenByBehavior" +
                ", showCierre:${!isOpen}"
        )
    }

    /**
     * Only a trialResponse of 1 triggers a recheck, and it uses the current nav status rather than
     * a broadcast value.
     */
    private val mTrialListener = object : TrialMgr.TrialListener {
        override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) {
            if (trialResponse == 1) {
                checkCierre(CierreApp.getStatusNav(applicationContext))
            }
        }
    }

    override fun onGoogleAccountUpdated(gsiAccount: GoogleSignInAccount?) {
        Log.i(TAG, "onGoogleAccountUpdated() $gsiAccount")
    }

    /**
     * Access is revalidated on the IO dispatcher and awaited before any message; toasts are
     * switched to Main because they touch the UI. When access is denied and there is no idProfile,
     * nav status 1 shows the subscription welcome and any other status signs out. Every other case
     * shows the access welcome.
     */
    override fun onAccessVerified(accessGranted: Boolean) {
        Log.i(TAG, "onAccessVerified() accessGranted: $accessGranted")
        CoroutineScope(Dispatchers.IO).launch {
            val response = CierreApp.validarAccesoAsync2(this@CierreActivity, false)
            response.await()
            if (!accessGranted && Cierre.idProfile == null) {
                if(CierreApp.getStatusNav(this@CierreActivity) == 1){
                    withContext(Dispatchers.Main){
                        Utilities.showCustomToast(getString(R.string.description_bienvenido_susc_acceso), Toast.LENGTH_LONG, 1, this@CierreActivity)
                    }
                } else{
                    if(Cierre.idProfile != null){
                        // SI EL USUARIO ESTÁ REGISTRO, NO HACER SIGN OUT
                        Log.d("QQQQ", "Registrado, no mandarlo a signOut")
                    }else{
                        // SI EL USUARIO NO ESTÁ REGISTRADO
                        // TIENE QUE HACER SIGN OUT.
                        SwGHelper.signOut(this@CierreActivity)
                    }

                }
            } else {
                withContext(Dispatchers.Main){
                    Utilities.showCustomToast(getString(R.string.description_bienvenido_acceso), Toast.LENGTH_LONG, 1, this@CierreActivity)
                }
            }
            Log.i(TAG, "onAccessVerified($accessGranted) CierreApp.getStatusNav(this)${CierreApp.getStatusNav(this@CierreActivity)}")
        }
    }

    // Respond to updateCredentials before Cierre state is validated again.
    protected open fun onCredentialsUpdated() { }

    // Hook for experiment updates.
    protected fun onExperienceUpdated() { }

    /**
     * Intents without extras are ignored entirely. For credentialsUpdated, the hook runs before
     * checkCierre so subclasses can update state first.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val args =  intent.extras
            if (args != null) {
                if ("credentialsUpdated" == intent.action) {
                    // statusNav arrives as a string extra, and 0 is passed as the fallback.
                    val statusNav = Utilities.coarseInt(args.getString("statusNav"), 0)
                    onCredentialsUpdated()
                    checkCierre(statusNav)

                    Log.d(TAG, "onReceive() trialContentId: ${trialContentId()} onReceiveBroadcast() new statusNav: $statusNav")
                }

                if ("contentStatusUpdated" == intent.action) {
                    // A missing activityTag extra is compared as an empty string.
                    if (getCloseBehavior().activityTag == args.getString("activityTag", ""))
                    {
                        // react to changes in Status opening setting of given content id, linked to variable [mapContentStatusOpen]
                        val contentId = args.getString("contentId", "")
                        val contentStatusOpen = args.getBoolean("contentStatusOpen")
                        mapContentStatusOpen[contentId] = contentStatusOpen
                        onContentStatusUpdated(contentId, contentStatusOpen)
                    }
                }
            }
        }
    }

    /**
     * True from onStart until onSaveInstanceState and forwarded to SwGHelper.onActivityResult, so
     * the helper knows whether state changes are still allowed.
     */
    private var mIsIllegalStateSafe = false
    /**
     * These experiment fields are read from the launching intent's extras in onCreate, with
     * defaults of false or null.
     */
    @JvmField
    protected var mExpOpenByDef: Boolean = false
    @JvmField
    protected var mShouldOpen: Boolean = false
    @JvmField
    protected var mExpContentId: String? = null
    protected var mExpType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSwGHelper = SwGHelper(this)
        intent?.apply {
            mExpOpenByDef = getBooleanExtra("expOpenByDef", false)
            mShouldOpen = getBooleanExtra("expShouldOpen", false)
            mExpContentId = getStringExtra("expContentId")
            mExpType = getStringExtra("expKey")
        }
    }

    override fun onStart() {
        super.onStart()
        // Inside with, this is the filter, which is why the activity is referenced as
        // this@CierreActivity.
        with (IntentFilter()) {
            addAction("credentialsUpdated")
            addAction("contentStatusUpdated")
            LocalBroadcastManager.getInstance(this@CierreActivity)
                    .registerReceiver(mBroadcastReceiver, this)
        }
        mSwGHelper?.onStart()

        // Set after the receiver and helper start, so results delivered from here on are flagged
        // as safe.
        mIsIllegalStateSafe = true
    }

    override fun onResume() {
        super.onResume()
        // Access is revalidated on each resume, but only in close mode 1.
        if (getCloseBehavior().closeMode == 1)
            CierreApp.validarAccesoAsync(this, true)
    }

    override fun onStop() {
        // Unregistering here mirrors the registration in onStart, so no broadcast reaches a
        // stopped activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // The flag is cleared before super saves state, so any later activity result is reported
        // as unsafe.
        mIsIllegalStateSafe = false
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onDestroy() {
        mSwGHelper?.onDestroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SwGHelper sees the result before the superclass handles it.
        mSwGHelper?.onActivityResult(requestCode, resultCode, data, mIsIllegalStateSafe)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
