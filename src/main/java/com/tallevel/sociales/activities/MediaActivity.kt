/*
 * Plays a single video on the inherited media screen and decides whether a paywall dialog must
 * cover it. Access is rechecked on resume and whenever a local "credentialsUpdated" broadcast
 * arrives. checkCierre then either dismisses the dialog and loads the video, or shows a web dialog
 * with access options. A trial listener loads the video once a trial response of 1 arrives. The
 * class also gives the base class configuration, analytics hits and share parameters, and forwards
 * lifecycle events and activity results to an SwGHelper whose callback reports verified access
 * with a toast.
 */
package com.tallevel.sociales.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.GrCierre
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.BaseMediaActivity
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.sociales.utils.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Started through openVideo in the companion; onStart and onStop register and unregister the
 * credentials receiver as a pair.
 */
@Suppress("Unused")
class MediaActivity : BaseMediaActivity(), GrCierre, SwGHelper.SwGHelperListener {

    /**
     * Holds the paywall dialog currently shown, so each new check can dismiss it before showing
     * another one or loading the video.
     */
    private var mWebviewCierreDialog: WebviewCierreDialog? = null
    /**
     * True from onStart until onSaveInstanceState; it is passed to SwGHelper.onActivityResult so
     * the helper knows whether the activity state may still be changed.
     */
    private var mIsIllegalStateSafe = false

    /**
     * Created in onCreate; the lifecycle overrides dereference it with !!, so they rely on
     * onCreate having run first.
     */
    protected var mSwGHelper: SwGHelper? = null

    /**
     * A [BroadcastReceiver] that receives the broadcast of changes in the credentials status.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Reacts only to the "credentialsUpdated" action when it carries extras. The "statusNav"
        // extra is parsed with a default of 0, so a missing or non-numeric value counts as
        // non-subscriber.
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (extras != null && "credentialsUpdated" == intent.action) {
                val statusNavegacion = extras.getString("statusNav")
                val iNavegacion = Utilities.coarseInt(statusNavegacion, 0)
                checkCierre(iNavegacion)
                Log.d("BaseMediaActivity", "${trialContentId()}onReceiveBroadcast() new status: ${iNavegacion}")
            }
        }
    }

    /**
     * When the response event is received from the [TrialMgr] we should continue updating the video.
     */
    private val mTrialListener: TrialMgr.TrialListener = object : TrialMgr.TrialListener {
        // Any response other than 1 leaves the video unloaded.
        override fun onTrialResponseReady(contentId: String?, trialAction: Int, trialResponse: Int) {
            if (trialResponse == 1) loadVideo()
        }
    }

    /**
     * Verifica el status de navegación y cargar el video.
     *
     * @param statusNavegacion iNavigationStatus  //1 Suscriptor; 0 no Suscriptor
     */
    private fun checkCierre(statusNavegacion: Int) {

        // Access is open when stored credentials exist and either the passed status is 1 or the
        // app status is 0, or when the close behavior itself reports open. For example,
        // credentials with statusApp 1 and a status of 0 give navStatus false; if isOpenByBehavior
        // is also false, showCierre is true and the dialog appears.
        val closeBehavior = getCloseBehavior()
        val credentials = CierreApp.getCredentials(this)
        val navStatus = (credentials != null && (statusNavegacion == 1 || credentials.statusApp == 0))
        // mTrialListener is handed over so that a trial decision arriving later can still load the
        // video.
        val isOpenByBehavior = closeBehavior.isOpenByBehavior(this, mTrialListener)
        val showCierre = !(navStatus || isOpenByBehavior)

        // Only close mode 1 is acted on; for any other mode nothing is dismissed or loaded here
        // and the result is only logged.
        if (closeBehavior.closeMode == 1) {
            if (!showCierre) {
                mWebviewCierreDialog?.dismiss()
                loadVideo()
            } else { // Show SwG
                mWebviewCierreDialog?.dismiss()
                // The dialog URL is the access-options path followed by the web view parameters
                // from CierreApp.
                val query = Cierre.pathAccesoOpciones + CierreApp.getWebViewParams(this, true)
                mWebviewCierreDialog = WebviewCierreDialog(this, query, false, true)
                mWebviewCierreDialog!!.show()
            }
        }

        Log.i("BaseMediaActivity", "[${trialContentId()}] checkCierre() Mode:${closeBehavior.closeMode}, navStatus:${navStatus}, isOpenByBehavior:${isOpenByBehavior}, showCierre:${showCierre}")
    }

    /**
     * Reads the value from the application's manifest meta-data entry "youtubeApiKey".
     */
    override fun getYoutubeApiKey(): String {
        val ai = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        return ai.metaData.get("youtubeApiKey").toString()
    }

    override fun getYoutubeErrorsWithoutFallback(): String {
        return Utils.getDataManager(this).getConfig("yt_err_wo_fallback", null)
    }

    override fun getMediaConfigs(): MediaConfigs {
        return Utils.getMediaConfigs(this)
    }

    override fun sendGRCxenseHit(video: Video?) {
        val dataManager = Utils.getDataManager(applicationContext)
        // The site id is looked up by the video's site index; when that gives null or empty,
        // config "CX_SITEGROUP_ID" is used instead. A null video throws here because of !!.
        var idSite = dataManager.getCXSitesId(video!!.cxSiteIndex.toString())

        Log.d("BaseMediaActivity", "sendGRCxenseHit() Hit with IdSiteIndex : ${video.cxSiteIndex}")

        if (Utilities.isNullorEmpty(idSite)) {
            idSite = Utils.getDataManager(applicationContext).getConfig("CX_SITEGROUP_ID")
        }
        val xUser = Utils.getDataManager(applicationContext).getConfig("CX_USER")
        val authorization = "api&user&CXENSE_API_KEY_PLACEHOLDER"
        val urlCanonica = video.urlCanonica

        GRCxense.sendCXenseHit(xUser, authorization, idSite!!, urlCanonica, Utilities.getReffpUser(applicationContext), Utils.getDataManager(applicationContext).getConfig("idgrupo"))
    }

    override fun share(tipo: Int, video: Video?, mc: MediaConfigs?) {
        val parametros = Bundle()
        parametros.putInt("SHARE_ID", video!!.idVideo)

        // 5: audio, 4: TV video, 3: web video
        val shareType = if (video.isAudio) {
            5
        } else if (video.isTv) {
            4
        } else {
            3
        }

        parametros.putInt("SHARE_TYPE", shareType)
        parametros.putString("SHARE_TITLE", video.titulo)
        parametros.putString("SHARE_RESUME", video.resumen)
        parametros.putString("SHARE_CONTENT", video.resumen)
        parametros.putString("SHARE_URL", video.urlCompartir)
        parametros.putString("SHARE_SHORT", video.urlCompartir)
        parametros.putString("SHARE_IS3IDFP", video.is3idfp)
        parametros.putString("SHARE_IS3FECHA", video.is3fechapub)
        parametros.putString("SHARE_GRID", mc!!.grid)
        parametros.putString("SHARE_USER", mc.nombreCuenta)
        parametros.putString("SHARE_TIPOWSS", video.tipowss)

        // SHARE_EXTRA3 starts as the app name and is replaced by the channel for TV videos that
        // have one.
        parametros.putString("SHARE_EXTRA3", mc.appName)

        val programa = video.programa
        if (programa != null) {
            parametros.putString("SHARE_EXTRA1", programa)
        }
        if (video.isTv && video.canal != null) {
            parametros.putString("SHARE_EXTRA3", video.canal)
        }
        val urlImagen = video.urlImagen
        if (urlImagen != null) {
            // The share image is expected at externalStoragePath plus the MD5 of the image URL. It
            // is copied to the same name with ".jpg" appended, and that copy's path is what gets
            // shared.
            val fname = StringBuilder()
            fname.append(mc.externalStoragePath).append(Utilities.md5(urlImagen))
            val fnameCopied = "${fname}.jpg"
            Utilities.copyFile(fname.toString(), fnameCopied)
            parametros.putString("SHARE_FILE", fnameCopied)
        }

        parametros.putString("SHARE_APP", mc.appName)
        parametros.putString("SHARE_APPURL", mc.urlConcentradora)
        parametros.putString("SHARE_APPDOWN", mc.urlConcentradora)
        parametros.putString("SHARE_URLMARCA", mc.urlAppDownload)

        val shareMedio: Int
        // Values 0 to 4 pass through unchanged; any other value, such as 7 or -1, maps to 5.
        when (tipo) {
            0 -> shareMedio = 0
            1 -> shareMedio = 1
            2 -> shareMedio = 2
            3 -> shareMedio = 3
            4 -> shareMedio = 4
            else -> shareMedio = 5
        }
        Share.shareBy(this, parametros, shareMedio)
    }

    override fun getCloseBehavior(): CloseBehavior {
        // Content is free when a registered user opens a video marked isLibreReg, or otherwise
        // when the video is isLibre or the global navigation status is "1". The flag is passed to
        // contentExperience together with "2" and the video id.
        val video = getVideo
        var contentFree = false
        if (CloseBehavior.isRegistered(this) && video!!.isLibreReg) {
            contentFree = true
        } else {
            if (video!!.isLibre || CierreApp.statusNavegacion == "1") contentFree = true
        }
        return CloseBehavior.build(1)
                .contentExperience(contentFree, "2", "${video!!.idVideo}", null)
    }

    override fun trialContentId(): String {
        // When no video is set, the interpolation yields the text "null".
        return "${getVideo?.idVideo}"
    }

    override fun onGoogleAccountUpdated(gsiAccount: GoogleSignInAccount?) {
        Log.i("BaseMediaActivity", "onGoogleAccountUpdated() $gsiAccount")
    }

    /**
     * Revalidates access with false, where onResume passes true. After one second it shows a
     * toast; when access was not granted and the navigation status is not 1, the Google account is
     * signed out before the refusal message is built.
     */
    override fun onAccessVerified(accessGranted: Boolean) {

        Log.i("BaseMediaActivity", "onAccessVerified() accessGranted: $accessGranted")
        CierreApp.validarAccesoAsync(this, false)

        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            val msg: String =
                if (accessGranted) "¡Bienvenido, la cuenta tiene acceso!"
                else {
                    if (CierreApp.getStatusNav(this@MediaActivity) == 1) "¡Bienvenido suscriptor, la cuenta tiene acceso!"
                    else {
                        SwGHelper.signOut(this@MediaActivity)
                        "Lo sentimos, la cuenta no tiene acceso."
                    }
                }
            CoroutineScope(Dispatchers.Main).launch {
                Utilities.showCustomToast(msg, Toast.LENGTH_SHORT, 1, this@MediaActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Share is configured only when it has no configs yet, using the share configs and keys
        // built from config "tw_id".
        if (!Share.hasConfigs()) {
            Share.getInstance(Utils.getShareConfigs(this), Utils.getShareKeys(this, Utils.getDataManager(this).getConfig("tw_id")))
        }
        mSwGHelper = SwGHelper(this)
    }

    override fun onStart() {
        super.onStart()

        val iFilter = IntentFilter()
        iFilter.addAction("credentialsUpdated")
        // Because the receiver is removed in onStop, credential changes are handled only between
        // onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, iFilter)

        mSwGHelper!!.onStart()
        mIsIllegalStateSafe = true
    }

    override fun onResume() {
        CierreApp.validarAccesoAsync(this, true)
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards the result to SwGHelper before the base class, together with whether state
        // changes are currently allowed.
        mSwGHelper!!.onActivityResult(requestCode, resultCode, data, mIsIllegalStateSafe)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // Once state is saved, the flag tells SwGHelper not to change the activity state until the
        // next onStart.
        mIsIllegalStateSafe = false
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        mSwGHelper!!.onDestroy()
        super.onDestroy()
    }

    companion object {

        @JvmStatic
        fun openVideo(ctx: Context?, mediaVideo: MediaVideo?) {
            // Wraps the MediaVideo in a Video and starts this activity through the base class; a
            // null mediaVideo throws.
            BaseMediaActivity.startMediaActivity(ctx, MediaActivity::class.java, Video(mediaVideo!!))
        }

    }

}
