/*
 * Runs the app's launch screen: it starts a background config download, shows the date and version
 * label, and sets up the notification channel and permission prompt. It then shows a splash ad and
 * a flip ad, and finally opens MainActivity with any push-notification extras. The companion
 * object holds state shared across instances. `splash` points at the latest constructed instance,
 * and the flags `ready`, `paused`, `permissionRequested` and `gpsRequested` gate navigation. Once
 * `openMain` has set `ready`, `onResume` and `onRequestPermissionsResult` call `goToMain`. The
 * startup path runs `initSociales`, then `showCustomAlert` or `loadMain`, then the delayed
 * navigation.
 */
package com.tallevel.sociales.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.FirebaseApp
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.database.DataBaseManager
import com.tallevel.sociales.fcm.PushNotification
import com.tallevel.sociales.objects.GrupoImpresa
import com.tallevel.sociales.objects.MensajeInicio
import com.tallevel.sociales.parser.CtrlImpresaParser
import com.tallevel.sociales.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements `ADListener` itself for the bottom ad container. The splash ad uses a separate
 * anonymous listener built in `showAds`.
 */
class SplashActivity : AppCompatActivity(), ADListener {

    /**
     * Application context assigned in `onCreate`. `loadMain`, `showCustomAlert` and `execAlert`
     * dereference it with !!, so they must only run after `onCreate`.
     */
    private var mContext: Context? = null
    /**
     * Holds the "cargado2_bottom" config read in `buildAdvertisement`. `loadMain` uses its
     * `tiempo` as the wait penalty.
     */
    private var adConfig: AdConfig? = null
    /**
     * Holds the "splash" ad config set in `showAds`. Its `tiempo` drives the wait in `goToMain`,
     * and its `isSiempreVisible` controls the container height.
     */
    private var adcBottom: AdConfig? = null
    private var containerBottom: LinearLayout? = null
    /**
     * Time of the last bottom-ad refresh, or 0 if none happened. `loadMain` subtracts the time
     * elapsed since then from its wait.
     */
    private var timeAdBtm: Long = 0
    /**
     * Moment the splash ad became visible. `goToMain` subtracts the elapsed time so the total
     * display time stays near the configured value.
     */
    private var adStartTime: Long = 0
    private var requestNotificationsPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Runs on every construction, including the throwaway instance in `refreshConfigs`. That means
     * `splash` always points at the newest object until `refreshConfigs` clears it.
     */
    init {
        splash = this
    }
    companion object {
        private val TAG: String = "SplashActivitySociales"
        private const val ALERTA_UNO: Int = 1
        private const val ALERTA_DOS: Int = 2
        private const val ALERTA_TRES: Int = 3
        /**
         * Time of the last `loadImpresa` download, used to throttle repeat downloads to one every
         * 10 minutes.
         */
        private var impresaTS: Long = 0
        /**
         * Default wait in milliseconds, used when the splash ad config gives no time or zero.
         */
        private const val WAIT_DEFAULT: Int = 3000
        /**
         * Set by `openMain`. `onResume` and `onRequestPermissionsResult` resume navigation only
         * once this is true.
         */
        private var ready:Boolean = false
        /**
         * True between `onStop` and `onResume`. `openMain` returns early while it is set.
         */
        private var paused:Boolean = false
        /**
         * While true, this blocks `openMain`. `onRequestPermissionsResult` clears it for
         * `REQUEST_CODE_PERMISOS`.
         */
        private var permissionRequested:Boolean = false
        /**
         * While true, this blocks `openMain`. It is cleared for `REQUEST_CODE_GPS`.
         */
        private var gpsRequested:Boolean = false
        private const val REQUEST_CODE_PERMISOS = 123
        private const val REQUEST_CODE_GPS = 759
        private val adBottom: BaseAdvertisement? = null
        /**
         * Reset to false in `showAds`. It becomes true when the native splash ad loads or on the
         * first `refreshAdView`.
         */
        var adVisible = false
        /**
         * Set true when the flip ad loads, and false when a native flip ad fails.
         */
        var flipOk = false
        /**
         * Static so that only the first `onCreate` in the process starts a download.
         * `onBackPressed` clears it so the next launch starts again.
         */
        var downloadConfigs: DownloadConfigs? = null
        var splash: SplashActivity? = null
            private set

        /**
         * Returns the latest constructed instance. After `refreshConfigs` it returns null until
         * another `SplashActivity` is built.
         */
        fun getInstance(): Activity? {
            return splash
        }

        /**
         * Downloads the print-edition groups at most every 10 minutes unless `forceReload` is set.
         * `Net.downloadSyncJSON` feeds the parser, which fills `grupos`, and the list is checked
         * after the call returns. Example: a call 5 minutes after the last one does nothing, while
         * one 11 minutes after runs.
         */
        fun loadImpresa(c: Context, forceReload: Boolean) {
            // 60*1000*10 is 600000 ms, which is 10 minutes.
            if(forceReload || (System.currentTimeMillis()-impresaTS) > 60*1000*10){
                // The timestamp is updated before the download, so a failed download still
                // suppresses retries for the next 10 minutes.
                impresaTS = System.currentTimeMillis()
                val grupos = mutableListOf<GrupoImpresa>()
                val gManager = Utils.getDataManager(c)
                val url = gManager.getConfig("url_ctrl_impresa")
                val pGI = CtrlImpresaParser(grupos)
                Net.downloadSyncJSON(url, null, pGI)

                // An empty or null result leaves the previously selected and stored groups
                // untouched.
                if(!Utils.isNullorEmptyList(grupos)){
                    setGroup(grupos, c) //Selección por default
                    Utils.setGruposImpresa(grupos)
                    gManager.saveGruposImpresa(grupos)
                }
            }
        }

        /**
         * Picks the group whose description matches the "selectedSuburbanaNombre" config, ignoring
         * spaces and case. For example, "Grupo A" matches "grupoa". The first match wins because
         * of the break.
         */
        @JvmStatic
        fun setGroup(grupos: MutableList<GrupoImpresa>, c: Context) {
            val gManager = Utils.getDataManager(c)
            val grpImpM: String = gManager.getConfig("selectedSuburbanaNombre")
            var descripcion: String?
            var seleccionado: GrupoImpresa? = null
            for (grp: GrupoImpresa in grupos) {
                val grpImp: String = grpImpM.replace(" ", "")
                descripcion = grp.descripcion
                // A null description stays null. `equals(null, true)` is false, so such a group
                // can never be selected.
                descripcion?.let { descripcion = it.replace(" ", "") }
                if(grpImp.equals(descripcion, true)) {
                    seleccionado = grp
                    break
                }
            }
            // Sin coincidencia se guarda null
            Utils.setGrupoImpresa(seleccionado)
        }

        /**
         * The constructor's init sets `splash` to the new object, and the next line nulls it. As a
         * result `showAds` and `loadFlip`, which check `splash`, do nothing for this instance,
         * while the download still runs through `DownloadConfigs`.
         */
        fun refreshConfigs(context: Context, listener: DownloadListener?) {
            val activity = SplashActivity()
            splash = null
            activity.DownloadConfigs(context, listener).start()
        }
        /**
         * Each row supplies a "name" and a "value". `Utils.findTag` gives the name's position in
         * `keyList`, and the `when` maps that index to a field. The array order must match the
         * branch numbers, so a new key must be appended and given its index. If the same name
         * appears twice, the later row wins.
         */
        fun getParamsFromValues(values: MutableList<ContentValues>) : ConfigParams {
            val params = ConfigParams()
            val keyList = arrayOf("url_xmlespecial", "url_acceso_opciones", "url_suscriptor", "time_showtrial", "url_esquema",
                                "url_is3", "url_grid", "url_transformer", "path_registro", "retry_grid", "validar_acceso_pwall",
                                "url_swg", "url_guarda_usuario_swg", "url_guarda_compra_swg", "url_vincula_token_swg", "product_ids_swg",
                                "product_ids_trial_swg", "versions_swg", "CX_LOAD_AD", "url_am_resultado", "url_opt_miembro",
                                "get_exp_cxense")

            for (value: ContentValues in values) {
                // Backticks are needed because `val` is a Kotlin keyword.
                val `val` = value.getAsString("value")
                val key = value.getAsString("name")
                // An index with no branch matches nothing, and that row is skipped without error.
                when ( Utils.findTag(keyList, key) ) {
                    0    -> params.urlXmlEspecial = `val`
                    1    -> params.urlAccesoOpciones = `val`
                    2    -> params.urlServicios = `val`
                    3    -> params.tiempoTrial = `val`
                    4    -> params.urlEsquema = `val`
                    5    -> params.urlInfostats3 = `val`
                    6    -> params.urlGrid = `val`
                    7    -> params.urlTransformer = `val`
                    8    -> params.urlRegistroCompra = `val`
                    9    -> params.retryGrid = `val`
                    10   -> params.urlAccesoSwg = `val`
                    11   -> params.urlEntitlements = `val`
                    12   -> params.urlSaveUserData = `val`
                    13   -> params.urlSavePurchaseSwg = `val`
                    14   -> params.urlLinkTokenSwg = `val`
                    15   -> params.productIdsSwg = `val`
                    16   -> params.productIdsTrialSwg = `val`
                    17   -> params.versionsSwG = `val`
                    18   -> params.cx_load_ads = `val`
                    19   -> params.urlAmResultado = `val`
                    20   -> params.urlOptMember = `val`
                    21   -> params.urlAppExperience = `val`
                }
            }
            return params
        }
    }

    var intentFlip = false
    var adcFlip: AdConfig? = null
    var noAd = false

    /**
     * Stores the "cargado2_bottom" config in `adConfig`, which later sets `loadMain`'s penalty,
     * and then starts loading the flip ad.
     */
    private fun buildAdvertisement() {
        adConfig = Utils.getDataManager(splash)?.getAdConfig("cargado2_bottom")
        val url2 = adConfig?.url
        val dbm = Utils.getDataManager(this)
        val url = Utils.getAdvertisementUrl(url2, null, dbm?.getConfig("selectedSuburbanaNombre"))
        var ignoreDomains: String? = null
        if (!Utils.isNullorEmpty(url)) {
            ignoreDomains = Utils.getDataManager(this)?.getConfig("ignore_domains")
        }
        loadFlip(applicationContext)

    }
    /**
     * Clears temporary files, shows an update notice based on the "app_version" config, and then
     * either shows start-up alerts for this version or goes straight to `loadMain`.
     */
    fun initSociales(){

        //Borra archivos temporales
        AppStorage.deleteTempFiles(this, false)

        val msjsInicio = Utils.getDataManager(this).getMensajesInicio()
        //Notificación por Versionamiento
        val url = Utils.getDataManager(this).getConfig("app_version")
        // This literal must match the one passed to `GRDroid` in `inicializaGRDroid` and the label
        // built in `onCreate`.
        val currentVersion = "2.2.6"

        Utils.showUpdateNotification(applicationContext, url, currentVersion)
        // `showCustomAlert` returns true when any message targets this version. In that case the
        // alert path is responsible for calling `loadMain`.
        if(!showCustomAlert(msjsInicio, currentVersion)){
            loadMain()
        }
    }

    /**
     * Moves on only if `validaGRID` passes. The wait equals the bottom config's time when the
     * splash ad is always visible, less the time since the last bottom-ad refresh. Example:
     * `tiempo` is 5, the ad refreshed 2 s ago, so the wait is 5000 - 2000 = 3000 ms.
     */
    private fun loadMain() {
        if (validaGRID()) {
            var penalty = 0
            // The `isSiempreVisible` flag comes from the splash config (`adcBottom`), while the
            // seconds come from the "cargado2_bottom" config (`adConfig`). Both must be non-null
            // for any penalty to apply.
            adcBottom?.let { adcBottom ->
                adConfig?.let { adConfig ->
                    if(adcBottom.isSiempreVisible) {
                        penalty = adConfig.tiempo
                    }
                }
            }
            // If the last refresh is older than the penalty, the result is negative, and it is
            // passed to `waitThenGoToMain` as is.
            val waitTime: Long = if (timeAdBtm > 0) {
                (penalty * 1000) - (System.currentTimeMillis() - timeAdBtm)
            } else {
                (penalty * 1000).toLong()
            }
            CoroutineScope(Dispatchers.Main).launch {
                waitThenGoToMain(waitTime)
            }
        } else {
            // `validaGRID` has already shown its own toast by this point, so the user sees both
            // messages before the app is killed.
            val msj = "Se necesita conexión a internet para continuar."
            Utilities.showCustomToast(msj, Toast.LENGTH_LONG, 1, mContext!!)
            CoroutineScope(Dispatchers.Main).launch {
                waitThenKillApp()
            }
        }

    }

    /**
     * Deletes temp files older than 24 hours (86,400,000 ms) and then waits out the rest of the
     * splash ad time. Example: `tiempo` is 4 and the ad was shown 1500 ms ago, so the wait is 4000
     * - 1500 = 2500 ms.
     */
    fun goToMain() {
        //Borra archivos temporales
        AppStorage.deleteTempFiles(this, false, (3600 * 1000 * 24).toLong())
        // When no ad was shown, `adStartTime` is 0 and this equals the current epoch time, so the
        // delay passed below is a large negative number.
        val penalty = System.currentTimeMillis() - adStartTime
        // A null config or a `tiempo` of 0 both lead to `WAIT_DEFAULT` on the next line.
        var waitTime = adcBottom?.tiempo?.times(1000) ?: 0
        if (waitTime == 0) waitTime = WAIT_DEFAULT
        CoroutineScope(Dispatchers.Main).launch {
            goToMainAfter(waitTime - penalty)
        }
    }

    /**
     * Requests Cxense segments, marks the screen ready and checks FCM registration. It then opens
     * MainActivity unless the screen is stopped or waiting on a permission result.
     */
    fun openMain() {
        //Obtencion de datos de la cuenta Cxense
        GRCxense.getSegments(applicationContext,
                             Utils.getReffpUser(this),
                             Utils.getDataManager(applicationContext).getConfig("CX_SITEGROUP_ID_GLOBAL"),
                             Utils.getDataManager(applicationContext).getConfig("CX_USER"),
                            "api&user&CXENSE_API_KEY_PLACEHOLDER")
        // Set before the early return, so `onResume` or `onRequestPermissionsResult` can retry
        // navigation through `goToMain` later.
        ready = true

        validateFCM(this)

        // si en pause... alerta se muestra en otro momento
        if(paused || permissionRequested || gpsRequested){
            return
        }
        val piRecibido: Intent? = intent
        val extras: Bundle? = piRecibido?.extras

        // Envio de parametros a Main:
        val intent = Intent(applicationContext, MainActivity::class.java)
        // `FLAG_ACTIVITY_CLEAR_TOP` reuses an existing MainActivity in the task and removes any
        // activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("key_splash", true)

        // The "itp" and "pdo" extras from a launching notification are forwarded as
        // "notification_type" and "not_content_id".
        if(extras != null) {
            val situacion: String? = extras.getString("itp")
            val pdo: String? = extras.getString("pdo")
            intent.putExtra("notification_type", situacion)
            intent.putExtra("not_content_id", pdo)
        }        // Kill the Splash Activity
        // `finish` only schedules this activity's destruction, so `startActivity` on the next line
        // still runs.
        finish()
        startActivity(intent)
    }

    /**
     * Loads the "splash" ad config into `adcBottom` and places either a native
     * `AdvertisementNexus` (`adType` 1) or a web `Advertisement` in the ad container. When the
     * config says no ad should show, or a native config has no placements, it sets `noAd` instead.
     * It does nothing for a null context, for users whose profile hides ads, or while `splash` is
     * null.
     */
    fun showAds(context: Context?) {
        if (context == null) return
        if (!Utils.showAdsByUserProfile(context, 1)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }
        if (splash != null) {
            adVisible = false
            val densidad: Float = Screen.getDensidad(context)
            // Sends web-ad callbacks to `onAdReady` and `refreshAdView`, keeping them apart from
            // the class's own `ADListener` methods, which serve the bottom container.
            val listener: ADListener = object : ADListener {
                override fun onADSuccess(advertisement: BaseAdvertisement) {
                    this@SplashActivity.onAdReady(context, advertisement)
                }

                override fun refreshView(advertisement: BaseAdvertisement) {
                    this@SplashActivity.refreshAdView()
                }
            }

            // Hides the ad and sets `noAd` so a later `refreshAdView` keeps it hidden. Only closes
            // whose view tag is not "automated" save a timestamp under "splash".
            val closeListener = View.OnClickListener { v ->
                val adContainer = findViewById<ViewGroup?>(R.id.Splash_lyt_adcontainer)
                if (adContainer != null) {
                    noAd = true
                    if (!"automated".equals(v.getTag().toString(), true)) {
                        val dbm = Utils.getDataManager(v.getContext())
                        dbm.saveAdConfigTimestamp("splash", System.currentTimeMillis())
                    }
                    adContainer.visibility = View.INVISIBLE
                }
            }

            val manager = Utils.getDataManager(this)

            val adConfig = manager.getAdConfig("splash")
            // Assigned even when the config is null, in which case `goToMain` falls back to
            // `WAIT_DEFAULT`.
            adcBottom = adConfig
            adConfig?.let { adc ->
                val nativo = adc.adType == 1
                val adContainer = findViewById<ViewGroup>(R.id.Splash_lyt_adcontainer)
                if (adc.shouldShowAd(adc.getPlacement(context), nativo)) {
                    if (nativo) {
                        if (adc.hasPlacements()) {
                            val adbrowser = manager.getConfig("ad_open_browser")
                            adc.setOpenExBrowser(adbrowser)
                            adc.animacion = 0
                            val adNexus = AdvertisementNexus.getInstance(adContainer.context, adc)
                            adContainer.layoutParams.height = adNexus.getAdHeight(adContainer.measuredWidth)
                            adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                                override fun onAdLoaded(nexus: AdvertisementNexus?) {
                                    findViewById<ViewGroup>(R.id.Splash_lyt_adcontainer).apply {
                                        visibility = View.VISIBLE
                                        layoutParams.height = adNexus.getAdHeight(measuredWidth)
                                    }
                                    adVisible = true
                                    adStartTime = System.currentTimeMillis()
                                }

                                override fun onAdFailed() {
                                    noAd = true
                                }
                            })
                            adNexus.setCloseListener(closeListener)
                            // Destroys any nexus already in the container before the new one is
                            // added.
                            AdvertisementNexus.destroyNexus(adContainer)
                            adContainer.addView(adNexus)
                        } else {
                            noAd = true
                        }
                    } else {
                        adContainer.removeAllViews()
                        // Converts pixels to dp for the ad URL. Example: 1080 px at density 3.0
                        // gives 360.
                        val w = (Screen.getWidth(context) / densidad).toInt()
                        val h = (Screen.getHeight(context) / densidad).toInt()
                        val url = Utils.processAdUrl(context, adc.url, w, h, null, null)
                        val dbm = Utils.getDataManager(context)
                        val ignoreUrl = dbm.getConfig("ignore_domains")
                        val ad = Advertisement.getInstance(
                                context,
                                url,
                                adc,
                                listener,
                                ignoreUrl,
                                false
                        )
                        ad.setCloseListener(closeListener)
                        adContainer.addView(ad)

                        // An always-visible ad gets a fixed container height. Otherwise
                        // `refreshAdView` later switches the height to wrap content.
                        if (adc.isSiempreVisible) {
                            adContainer.layoutParams.height = adc.getAdContainerHeight(context)
                        }
                    }
                    // The indicator is attached in debug mode only when the "debugmode" config
                    // equals "1".
                    val debugmode = "1" == manager.getConfig("debugmode")
                    AdConfig.attachIndicator(debugmode, adc.adType, adContainer)
                } else {
                    noAd = true
                }
            }
        }
    }

    /**
     * Replaces the container's content with the loaded web ad, scaled from its HTML size by screen
     * density. Example: 320x50 at density 2.0 becomes 640x100.
     */
    private fun onAdReady(ctx: Context, ad: BaseAdvertisement) {
        val adContainer = findViewById<ViewGroup>(R.id.Splash_lyt_adcontainer)
        adContainer.removeAllViews()
        val vp = ad.getViewParent()
        // A view can have only one parent, so the ad is detached from its old parent before
        // `addView`, which would otherwise throw.
        vp?.let { (it as ViewGroup).removeAllViews() }
        val factor = Screen.getDensidad(ctx)
        val aw = (ad.getHtmlWidth() * factor).toInt()
        val ah = (ad.getHtmlHeight() * factor).toInt()
        ad.setDimens(aw, ah)
        adContainer.addView(ad.getView() as ViewGroup?)
    }

    /**
     * Resizes the first child of the ad container from its HTML size and density. Its width is
     * applied to the container, and its height too unless the ad is always visible. The first
     * refresh records `adStartTime` for `goToMain`.
     */
    private fun refreshAdView() {
        val adContainer = findViewById<ViewGroup>(R.id.Splash_lyt_adcontainer)
        val ad = adContainer.getChildAt(0) as Advertisement
        val aw: Int
        val ah: Int
        val factor = Screen.getDensidad(adContainer.context).toDouble()
        aw = (ad.getHtmlWidth() * factor).toInt()
        ah = (ad.getHtmlHeight() * factor).toInt()
        ad.setDimens(aw, ah)
        adContainer.layoutParams.width = aw
        if (adcBottom != null && !adcBottom!!.isSiempreVisible) {
            adContainer.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        }
        adContainer.requestLayout()
        if (!adVisible) {
            adStartTime = System.currentTimeMillis()
            adVisible = true
        }
        // After the user closes the ad, `noAd` keeps it invisible even when it refreshes again.
        adContainer.visibility = if (noAd) View.INVISIBLE else View.VISIBLE
    }
    /**
     * Compares the stored device model with `Build.MODEL`. A first run only saves the model, and a
     * changed model triggers a fresh FCM token request. For the same model, a missing device id is
     * recovered by requesting a token when none is stored, or else by configuring the device with
     * the stored token.
     */
    private fun validateFCM(context:Context){
        val dbManager = Utils.getDataManager(context)
        val fcmtk = dbManager.getConfig("pn_gcm_reg_token")
        var fcmreg = dbManager.getConfig("pn_id_disp")
        var dmfcm = dbManager.getConfig("dvc_model")

        if(Utils.isNullOrEmpty(dmfcm)){
            dbManager.saveConfig("dvc_model", Build.MODEL, true)

        } else if(!dmfcm.equals(Build.MODEL, true)) {
            //Modelo diferente reinicia fcm
            //Falla el token de FCM y vuelve a solicitar el token.
            FirebaseApp.initializeApp(this)
            PushNotification.requestFCMToken(context)

        } else { //Mismo modelo, validación id disp.
            if(Utils.isNullOrEmpty(fcmreg)){
                if(Utils.isNullOrEmpty(fcmtk)){
                    //Falla el registro de id de dispositivo.
                    //Reintenta configurar el dispositivo
                    PushNotification.requestFCMToken(context)
                } else {
                    //Reintenta configurar el dispositivo
                    //Solo reajusta id de dispositivo
                    PushNotification.configuraDispositivo(context, fcmtk)
                }
            }
        }
    }

    /**
     * Passes the group id, version and stored site identifiers to `GRDroid`, then stores the
     * subplaza and scheme ids in `GRPreferences`.
     */
    fun inicializaGRDroid(context: Context){
        val dbManager = Utils.getDataManager(context)
        //Inicializa datos de GRDroid para objetos GRCxenese Infostats
        GRDroid.libreriaCompleta(context,
                                context.resources.getString(R.string.idgrupo),
                                "2.2.6",
                                dbManager.getConfig("nombre"),
                                dbManager.getConfig("id_subplaza"),
                                dbManager.getConfig("grcidcom"),
                                dbManager.getConfig("grcidelem"))

        //Inicializa datos de esquema en GRPreferences
        val id_subplaza = dbManager.getConfig("id_subplaza")
        val id_squeme = dbManager.getConfig("id_squeme")
        GRPreferences.setEsquemaId(context, id_subplaza, id_squeme)
    }

    /**
     * Passes only when the stored GRID value is numeric and non-negative and the stored GRID
     * string is non-empty. Example: "-1" fails. A null stored GRID throws because of !!.
     */
    private fun validaGRID(): Boolean {
        val validaGrid: String = GRIDPreferences.getGRID(splash, 3)
        val retorno: Boolean = (Utilities.isNumeric(validaGrid)
            && validaGrid.toInt() >= 0
            && GRID.getStoredGRID(this)!!.isNotEmpty())

        if (!retorno) {
            NotificationsManager.sendToast(this,"Se necesita conexión para continuar.", Toast.LENGTH_LONG)
        }
        return retorno
    }

    /**
     * Holds a context and listener for the config download. `start` runs `startDownload` for the
     * enclosing activity on the IO dispatcher.
     */
    inner class DownloadConfigs(val context: Context, val listener: DownloadListener?) {
        var init: Long = 0

        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                // The outer activity is passed rather than the `context` property.
                startDownload(this@SplashActivity)
            }
        }
    }

    /**
     * Android 13 and later need `POST_NOTIFICATIONS` granted at runtime. The launcher registered
     * in `onCreate` asks only when the permission is currently denied.
     */
    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                requestNotificationsPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Sets up debug mode, the config download, the date and logo animation, the notification
     * channel and permission, and the version label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = applicationContext
        setContentView(R.layout.activity_splash)

        val dbManager = Utils.getDataManager(mContext)
        val firstInstall = dbManager.getConfig("firstinstall")

        // An empty or "0" "firstinstall" value forces "debugmode" to "0". Any other value is reset
        // to "0" here with a debug toast, so the toast appears once and the next launch takes the
        // first branch.
        if (Utilities.isNullorEmpty(firstInstall) || "0".equals(firstInstall, true)) {
            dbManager.saveConfig("debugmode", "0", true)
        } else {
            dbManager.saveConfig("firstinstall", "0", true)
            Toast.makeText(this, "Entrando en modo DEBUG!", Toast.LENGTH_LONG).show()
        }
        // The `downloadConfigs` field is static, so re-creating the activity within the same
        // process does not start a second download.
        if (downloadConfigs == null) {
            downloadConfigs = DownloadConfigs(applicationContext, null)
            downloadConfigs!!.start()
        }

        val date = findViewById<TextView>(R.id.Splash_txt_date)
        // The date shows the weekday on the first line and day, month and year on the second,
        // using the Mexican locale.
        val format = SimpleDateFormat("EEEE\nd MMMM yyyy", Utils.LOCALE_MX)
        date.text = (format.format(Calendar.getInstance().time))

        Utils.startAnimation(this, findViewById(R.id.Splash_img_logo), R.anim.pulse_splash)

        // AndroidX requires activity-result registration before the activity reaches STARTED,
        // which is why this happens in `onCreate` before `checkPermission`. The result callback
        // ignores the outcome.
        requestNotificationsPermissionLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean -> }
        createChannel()
        checkPermission()

        // Picks the debug or normal config URL resource from "debugmode". The label is "v2.2.6",
        // with "_debug" appended when the chosen resource text contains "_debug".
        CoroutineScope(Dispatchers.Main).launch {
            val url1 = applicationContext.resources.getString(
                    if ("1".equals(Utils.getDataManager(this@SplashActivity)
                                    .getConfig("debugmode"), true)) {
                        R.string.url_config_debug
                    } else {
                        R.string.url_config
                    }
            )
            val url2 = "v2.2.6" + if (url1.contains("_debug")) "_debug" else ""
            findViewById<TextView>(R.id.Splash_txt_appVersion).text = url2
        }
    }

    /**
     * Named `paused` but set on stop, so `openMain` defers navigation while the activity is not
     * visible.
     */
    override fun onStop() {
        paused = true
        super.onStop()
    }

    /**
     * If `openMain` already ran but returned early, navigation resumes here through `goToMain`.
     */
    override fun onResume() {
        paused = false
        super.onResume()
        if(ready){
            goToMain()
        }
    }

    /**
     * Clears the flag for the answered request code, then resumes navigation if `openMain` has
     * already run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            REQUEST_CODE_GPS -> {
                gpsRequested = false
            }
            REQUEST_CODE_PERMISOS -> {
                permissionRequested = false
            }
        }

        if(ready){
            goToMain()
        }
    }

    /**
     * Bottom-container callback: clears the container and sets its height to 0 before adding the
     * ad, and does nothing while `containerBottom` is null.
     */
    override fun onADSuccess(advert: BaseAdvertisement) {
        containerBottom?.removeAllViews()
        containerBottom?.layoutParams?.height = 0
        containerBottom?.addView(adBottom as View?)
    }

    /**
     * Records the refresh time that `loadMain` subtracts from its penalty.
     */
    override fun refreshView(ad: BaseAdvertisement) {
        if (adBottom != null) {
            resizeAdvertisement()
            timeAdBtm = System.currentTimeMillis()
        }
    }

    /**
     * Returns when there is no splash config or container. The height stays 0 unless the ad
     * reports a positive HTML height, in which case it is derived from the HTML ratio and the
     * container width.
     */
    private fun resizeAdvertisement() {
        val container = containerBottom
        if(adcBottom == null || container == null) { return }

        var height = 0
        if(adBottom!!.getHtmlHeight() > 0) {
            val width = container.width
            height = adBottom!!.getHtmlHeight() / adBottom!!.getHtmlWidth() * width
            adBottom!!.setDimens(width, height)
        }

        container.layoutParams.height = height
        container.visibility = View.VISIBLE
        container.requestLayout()
    }

    /**
     * Channels exist from Android 8. Calling `createNotificationChannel` again with the same id
     * does not duplicate the channel.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("SocialesBreakingNews", "Breaking News", NotificationManager.IMPORTANCE_HIGH)
            channel.description = getString(R.string.channel_bn_description)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

     /**
      * Clears the download holder so the next launch starts a new download, then kills the app
      * process.
      */
     override fun onBackPressed() {
        downloadConfigs = null
        super.onBackPressed()
        App.KillApp()
    }

    /**
     * Releases the logo drawable and any nexus ads in both containers before the views are
     * destroyed.
     */
    override fun onDestroy() {

        findViewById<ImageView>(R.id.Splash_img_logo).setImageDrawable(null)
        AdvertisementNexus.destroyNexus(findViewById(R.id.Splash_lyt_adcontainer))
        AdvertisementNexus.destroyNexus(findViewById(R.id.Splash_rly_flipContainer))

        super.onDestroy()
    }

    /**
     * Builds `ConfigParams` from stored config, including "url_is2". It falls back to the
     * `url_wsgrid` resource when no GRID URL is stored, and it does not fill the subscription
     * fields that `getParamsFromValues` sets.
     */
    fun getParamsFromDB(context: Context, dbm: DataBaseManager) : ConfigParams {
        val params = ConfigParams()

        params.urlXmlEspecial = dbm.getConfig("url_xmlespecial")
        params.urlAccesoOpciones = dbm.getConfig("url_acceso_opciones")
        params.urlServicios = dbm.getConfig("url_suscriptor")
        params.tiempoTrial = dbm.getConfig("time_showtrial")
        params.urlEsquema = dbm.getConfig("url_esquema")
        params.urlInfostats = dbm.getConfig("url_is2")
        params.urlInfostats3 = dbm.getConfig("url_is3")
        params.urlGrid = dbm.getConfig("url_grid")
        params.retryGrid = dbm.getConfig("retry_grid")
        params.urlTransformer = dbm.getConfig("url_transformer")
        params.urlAmResultado = dbm.getConfig("url_am_resultado")
        params.urlOptMember = dbm.getConfig("url_opt_miembro")
        params.urlAppExperience = dbm.getConfig("get_exp_cxense")
        if(Utilities.isNullorEmpty(params.urlGrid)){
            params.urlGrid = context.getString(R.string.url_wsgrid)
        }
        return params
    }

    /**
     * Shows every start-up message whose version equals `currentVersion`. Types 1 and 2 always
     * show a dialog. Type 3 shows once per distinct text, and other types go straight to
     * `loadMain`. It returns true if any message matched, even when no dialog appeared.
     */
    fun showCustomAlert(alertasApp: MutableList<MensajeInicio>, currentVersion: String):Boolean {
        var mostrado = false

        for(alerta in alertasApp){
            if(alerta.getVersion() == currentVersion) {
                // A null type becomes 0, which falls into the else branch.
                val tipo = alerta.getTipo()?.toInt() ?: 0
                val msj = alerta.getMensaje() ?: ""
                val urlPlay = Utils.getUrlAppStore()
                when(tipo){
                    ALERTA_UNO -> execAlert(msj, ALERTA_UNO.toString(), true, urlPlay)
                    ALERTA_DOS -> execAlert(msj, ALERTA_DOS.toString(), true, urlPlay)
                    ALERTA_TRES -> {
                        val settings = mContext!!.getSharedPreferences("customAlerts", 0)
                        val alertaGuardada: String? = settings.getString("alerta_unica", "")
                        // The stored value is "null" followed by the message, so the comparison
                        // must use the same prefix. A new message text shows again even though an
                        // older one was already seen.
                        if (!(alertaGuardada ?: "").equals("null$msj", true)) {
                            execAlert(msj, ALERTA_TRES.toString(), true, urlPlay)
                            val editor = settings.edit()
                            editor.putString("alerta_unica", "null$msj")
                            editor.apply()
                        } else {
                            loadMain()
                        }
                    }
                    else -> {
                        loadMain()
                    }
                }
                mostrado = true
            }
        }

        return mostrado
    }

    /**
     * Shows a non-cancelable dialog on the main thread. "Aceptar" opens `urlPlay` when
     * `mPlayHabilitado` is set. Type "2" then kills the app, while any other type continues with
     * `loadMain`.
     */
    fun execAlert(msj: String?, tipo: String, mPlayHabilitado: Boolean, urlPlay: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@SplashActivity)
            builder.setTitle(mContext!!.resources.getString(R.string.app_name))
                    .setMessage(msj)
                    .setIcon(ContextCompat.getDrawable(mContext!!, R.drawable.ic_launcher))
                    .setCancelable(false)
                    .setPositiveButton("Aceptar"
                    ) { _, _ ->
                        if (mPlayHabilitado) {
                            val i = Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlPlay))
                            // `FLAG_ACTIVITY_NEW_TASK` is needed because the start goes through
                            // the application context rather than an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.startActivity(i)
                        }

                        if (ALERTA_DOS.toString() == tipo) {
                            App.KillApp()
                        } else {
                            loadMain()
                        }
                    }.show()
        }
    }

    /**
     * Loads the "flip" ad config into `adcFlip` and places a native nexus or a web ad in the flip
     * container. `flipOk` reports whether it loaded.
     */
    fun loadFlip(ctx: Context) {
        // Only the splash screen that shows it loads the flip, not the one a config refresh builds.
        if (splash !== this) return
        //verifica si el usuario puede ver anuncios
        if (!Utils.showAdsByUserProfile(ctx, 1)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }
        val dbm = Utils.getDataManager(ctx)
        adcFlip = dbm.getAdConfig("flip")
        adcFlip?.let {
            val nativo = it.adType == 1
            val densidad = Screen.getDensidad(ctx).toDouble()
            if (it.shouldShowAd(it.getPlacement(ctx), nativo)) {
                // This is set as soon as the config allows the ad, before the load outcome is
                // known.
                intentFlip = true
                val flipContainer: ViewGroup = findViewById<View>(R.id.Splash_rly_flipContainer) as RelativeLayout
                if (nativo) {
                    if (it.hasPlacements()) {
                        val adbrowser = dbm.getConfig("ad_open_browser")
                        it.setOpenExBrowser(adbrowser)
                        val adNexus = AdvertisementNexus.getInstance(flipContainer.context, it)
                        adNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                            override fun onAdLoaded(nexus: AdvertisementNexus?) {
                                adNexus.visibility = View.VISIBLE
                                flipOk = true
                            }

                            override fun onAdFailed() {
                                flipOk = false
                            }
                        })
                        // Destroys any earlier nexus in the flip container before the new one is
                        // added.
                        AdvertisementNexus.destroyNexus(flipContainer)
                        flipContainer.addView(adNexus)
                    }
                } else {
                    // Converts pixels to dp for the ad URL, as in `showAds`.
                    val w = (Screen.getWidth(ctx) / densidad).toInt()
                    val h = (Screen.getHeight(ctx) / densidad).toInt()
                    val url = Utils.processAdUrl(ctx, it.url, w, h, null, null)
                    val ignoreUrl = Utils.getDataManager(this).getConfig("ignore_domains")
                    val ad = Advertisement.getInstance(
                            this,
                            url,
                            it,
                            object : ADListener {
                                override fun onADSuccess(advertisement: BaseAdvertisement) {
                                    flipOk = true
                                }

                                override fun refreshView(advertisement: BaseAdvertisement) {
                                }
                            },
                            ignoreUrl,
                            false
                    )
                    // Height 0 keeps the web flip ad collapsed inside its container.
                    ad.getView().layoutParams.height = 0
                    flipContainer.removeAllViews()
                    flipContainer.addView(ad)
                }
                // The debug indicator appears only when "debugmode" is "1".
                val debugmode = "1" == dbm.getConfig("debugmode")
                AdConfig.attachIndicator(debugmode, it.adType, flipContainer)
            }
        }
    }
}
