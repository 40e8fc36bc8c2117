/*
 * Keeps the app's account, subscription, service-URL, ad-profile and alert-timing state in one
 * process-wide singleton and mirrors it to a single private SharedPreferences file. Groups of
 * fields move between memory and storage through paired methods: recuperarDatosAcceso and
 * guardarPaths for service URLs and product ids, recuperarDatosSuscripcion and saveSubscripcion
 * for account data, and recuperarTiempos and saveTiempos for alert timings. The in-memory fields
 * start as null, zero or EMPTY, so the matching recovery call must run before readers see stored
 * values, and a save call must follow any change that should survive a restart. saveCredentials
 * and getCredentials instead convert a ValidaAcceso directly to and from the stored keys without
 * touching the fields.
 */
package com.tallevel.grdroid.cierre

import android.content.Context
import android.net.Uri
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

object Cierre {
    private const val EMPTY = ""
    private const val KEY_ALERTA_TRIAL_SHOWN = "gralerta_trial" // a qué hora se mostró la alerta de trial
    /**
     * Every method opens this same preferences name, and a value round-trips only when its save
     * method and its recovery method use the same KEY_ constant.
     */
    private const val PREFS_CUENTA = "GR_Noticias_Cuenta"
    private const val KEY_ESTADO_APP = "grestado"
    private const val KEY_URL_REGISTROCOMPRA = "grpath_accesoRegistro"
    private const val KEY_URL_ACCESOOPCIONES = "grpath_accesoOpciones"
    private const val KEY_STATUSCX = "estatuscx"
    private const val KEY_ALERTA_PRECIERRE = "gralerta_precierre" // a que hora se mostró la alerta de precierre
    private const val KEY_TIEMPO_PRECIERRE = "grtiempo_precierre" // Tiempo para alerta de precierre
    private const val KEY_URL_ACCESOGPS = "grpath_validarAccesoGPS"
    private const val KEY_USUARIO_IS = "usuario_infostats" // Cadena para medición de Infostats
    private const val KEY_TIEMPO_TRIAL = "grtiempo_trial" // Tiempo para alerta de trial
    private const val KEY_URL_ESCAPE = "grpath_escape"
    private const val KEY_ALERTA_TRIAL = "grcuenta_alertaTrial"
    private const val KEY_URLSTATUS = "urlEstatus"
    private const val KEY_STATUS_NAV = "statusNav"
    private const val KEY_ESQUEMA = "esquema" // Esquema que indica el acceso para autenticar al servicio de escape.
    private const val KEY_URL_ACCESOINAPP = "grpath_validarAccesoInapp"
    private const val KEY_NOMBRE = "grcuenta_nombre"
    private const val KEY_TOKEN_APP_ACTUAL = "grcuenta_tokenSus" // tokenApp actual
    private const val KEY_URL_SERVICIOS = "grpath_servicios"
    private const val KEY_TRIAL = "grcuenta_trial"
    private const val KEY_TITULAR = "grcuenta_titular"
    private const val KEY_TICKET = "grcuenta_ticket"
    private const val KEY_IDSUBSCRIPTOR = "grcuenta_idSuscriptor"
    private const val KEY_URL_ACCESO_SWG = "grpath_acceso_swg"
    private const val KEY_VERSIONS_SWG = "grpath_versions_swg"
    private const val KEY_PRODUCT_IDS_SWG = "grpath_product_ids_swg"
    private const val KEY_PRODUCT_IDS_TRIAL_SWG = "grpath_product_ids_trial_swg"
    private const val KEY_INFO_SWG = "info_swg_extra"
    private const val KEY_ENTITLEMENTS_PUBID = "entitlements_pubId" // Identificador publicación
    private const val KEY_URL_LINK_TOKEN_SWG = "grpath_link_token_swg"
    private const val KEY_URL_SAVE_USER_DATA = "grpath_save_user_data" // Permite guarda datos gratuitos de usuario
    private const val KEY_URL_SAVE_PURCHASE_SWG = "grpath_save_purchase_swg"
    private const val KEY_PERFIL_SUBSCRIPTION = "perfil_suscriptor"  // Perfil de suscripción que determina los anuncios que se muestran
    private const val KEY_URL_ENTITLEMENTS = "grpath_entitlements" // Ruta para activar/cancelar nota gratis
    private const val KEY_URL_APP_EXPERIENCE = "grpath_app_experience"
    private const val KEY_URL_LOG_REQUEST = "url_log_request" // Request a la URL logged
    private const val KEY_URL_OPT_MEMBER = "url_opt_miembro"
    private const val KEY_URL_REASIGNA_REG = "url_reasigna_reg" // Dirección para migrad datos de un usuario registrado
    private const val KEY_CIERRE_REFRESH_TIME = "cierre_refresh_time" // tiempo en minutos que refresca cierre.txt
    private const val TAG = "GrCierre"
    private const val statusNav = 0

    const val PROFILE_NAME = "nameProfile"
    const val PROFILE_EMAIL = "emailProfile"
    const val PROFILE_URLIMG = "urlPhotoProfile"
    const val PROFILE_ID = "idProfile"


    /**
     * Persisted by guardarPaths and restored by recuperarDatosAcceso, which yields 0 when the key
     * has never been written.
     */
    @JvmStatic
    var cierre_refresh_time: Int = 0
    /**
     * Starts at 0 in memory, but recuperarDatosSuscripcion and getCredentials fall back to 2 when
     * nothing is stored, so a fresh install reads as state 2 once recovered; the meaning of each
     * code is listed beside saveCredentials.
     */
    @JvmStatic
    var estadoApp: Int = 0

    @JvmStatic
    var entitlemensPubId: String? = null
    @JvmStatic
    var productIdsSwg: String? = null
    @JvmStatic
    var productIdsTrialSwg: String? = null
    @JvmStatic
    var urlWSAccesoGPS: String? = null
    @JvmStatic
    var infoSwG: String? = null
    @JvmStatic
    var urlEntitlements: String? = null
    @JvmStatic
    var versionesSwG: String? = null
    /**
     * Not among the fields that guardarPaths or recuperarDatosAcceso handle, so it exists only in
     * memory for the life of the process.
     */
    @JvmStatic
    var urlAsociaFBSlotPrincipal: String? = null
    @JvmStatic
    var urlSaveUserDataSwg: String? = null
    @JvmStatic
    var urlSavePurchaseSwg: String? = null
    @JvmStatic
    var urlLinkTokenSwg: String? = null
    @JvmStatic
    var urlOptMember: String? = null
    @JvmStatic
    var urlReasignaReg: String? = null
    @JvmStatic
    var urlAppExperience: String? = null
    @JvmStatic
    var urlLogRequest: String? = null
    @JvmStatic
    var urlAccesoInapp: String? = null
    @JvmStatic
    var urlAccesoSwg: String? = null
    /**
     * Holds milliseconds when assigned through setTiempoAlertaTrial; recuperarTiempos overwrites
     * it with the stored value, or 0 if none was saved.
     */
    @JvmStatic
    var tiempoAlertaTrial: Long = 0
    @JvmStatic
    var tiempoAlertaPrecierre: Long = 0
    @JvmStatic
    var alertaTrialMostrada: Long = 0 // fecha de la última alerta  de trial. (Muestra alertas 1 vez al día).
    @JvmStatic
    var alertaPrecierreMostrada: Long = 0 // fecha de la última alerta de precierre. (Muestra la alerta 1 vez al día).
    @JvmStatic
    var isTrial = false // Indica que está usando una versión Trial
    @JvmStatic
    var isAlertaTrial = false // determina si se muestra alerta una vez al dia.
    @JvmStatic
    var gpsLatitud: String? = null
    @JvmStatic
    var gpsLongitud: String? = null
    @JvmStatic
    var usuarioInfostats: String? = null
    /**
     * These account fields start as EMPTY, are replaced by recuperarDatosSuscripcion, and are
     * reset to EMPTY by deleteSubscripcion.
     */
    @JvmStatic
    var nombreCuenta: String? = EMPTY
    @JvmStatic
    var titularNombre: String? = EMPTY
    @JvmStatic
    var idSuscriptor: String? = EMPTY
    /**
     * The getter maps a null backing field to EMPTY, so Kotlin callers never receive null even
     * though the type allows it; every read and write logs a warning, including the assignments
     * made inside recuperarDatosSuscripcion and deleteSubscripcion.
     */
    @JvmStatic
    var tokenApp: String? = EMPTY
        get() {
            Log.w(TAG, "tokenAPP getTokenApp()")
            return field ?: EMPTY
        }
        set(value) {
            Log.w(TAG, "tokenAPP setTokenApp()")
            field = value
        }
    @JvmStatic
    var diasTrial = EMPTY
    @JvmStatic
    var urlQuitarSesion: String? = null
    @JvmStatic
    var urlAmResultado: String? = null
    @JvmStatic
    var idTicket: String? = EMPTY
    @JvmStatic
    var pathAccesoOpciones: String? = EMPTY
    @JvmStatic
    var pathEsquema: String? = EMPTY
    @JvmStatic
    var pathXMLEscape: String? = EMPTY
    @JvmStatic
    var pathServiciosSubscriptor: String? = EMPTY
    @JvmStatic
    var pathRegistroCompra: String? = EMPTY
    @JvmStatic
    var urlPhotoProfile: Uri? = null

    /**
     * Only the setter is customised, to log each new value; reads return the field as is, and it
     * is never persisted here.
     */
    @JvmStatic
    var idProfile: String? = null
        set(value) {
            Log.w(TAG, "Set TokenForBussiness( $value ) (Google profileid || FB tokenforbusiness)")
            field = value
        }

    /**
     * Kept private behind explicit accessors so each read can log a null or blank value and each
     * write can log what is assigned; it lives only in memory.
     */
    private var emailProfile: String? = null

    /**
     * Obtiene el email de usuario desde SWG si está registrado.
     *
     * @return String email
     */
    fun getEmailProfile(): String? {
        // The check only logs; the possibly null or blank value is still returned to the caller.
        if (Utilities.isNullorEmpty(emailProfile)) {
            Log.e(TAG, "*** Valor emailSwG es ${emailProfile}")
        }

        return emailProfile
    }

    @JvmStatic
    fun setEmailProfile(emailProfile: String) {
        Log.i(TAG, "setEmailSwG( $emailProfile )")
        Cierre.emailProfile = emailProfile
    }

    private var nameProfile: String? = null

    @JvmStatic
    fun setNameProfile(nameProfile: String) {
        Log.i(TAG, "setNameSwG( $nameProfile )")
        Cierre.nameProfile = nameProfile
    }


    /**
     * Held only in memory, so it returns to false whenever the process restarts.
     */
    private var purchased = false

    @JvmStatic
    fun didPurchase(): Boolean {
        return purchased
    }

    @JvmStatic
    fun purchase(purchased: Boolean) {
        Cierre.purchased = purchased
    }

    @JvmStatic
    fun setTiempoAlertaTrial(tiempoAlertaTrial: String?){
        // A numeric string is read as minutes and converted to milliseconds, e.g. "30" gives 30 ×
        // 60000 = 1,800,000; null or non-numeric input gives 86,400,000 (one day). The result is
        // not stored until saveTiempos runs.
        this.tiempoAlertaTrial = if (Utilities.isNumeric(tiempoAlertaTrial)) {
            tiempoAlertaTrial!!.toLong() * 60000
        } else {
            86400000L //Si no está informada la variable se le asigna un dia en milisegundos.
        }
    }

    // Url del WS que se usa para obtener la cuenta: SwG, InApp o GPS
    @JvmStatic
    val urlWSAcceso: String?
        get() = if (!Utilities.isNullorEmpty(urlAccesoSwg)) {
            // SwG takes priority whenever it is non-empty. Otherwise InApp is used only when it
            // has a value, and the GPS URL is returned even if it is also empty; e.g. SwG "",
            // InApp "a", GPS "b" yields "a", and SwG "", InApp "", GPS "" yields the empty GPS
            // value.
            urlAccesoSwg
        } else if (Utilities.isNullorEmpty(urlAccesoInapp)) {
            urlWSAccesoGPS
        } else {
            urlAccesoInapp
        }

    fun guardarAlertaTrial(context: Context) {
        // Writes only the timestamp of the last trial alert; MODE_PRIVATE has the value 0, so this
        // opens the same file as the calls that pass 0.
        context.getSharedPreferences(PREFS_CUENTA, Context.MODE_PRIVATE).edit().putLong(KEY_ALERTA_TRIAL_SHOWN, alertaTrialMostrada).apply()
    }

    @JvmStatic
    fun recuperarEsquema(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        // The result goes to CierreApp.esquema rather than to a field of this object;
        // guardarEsquema only writes storage, so this must run afterwards for CierreApp to see a
        // new scheme.
        val esquema = sharedPrefs.getString(KEY_ESQUEMA, EMPTY).toString()
        CierreApp.esquema = esquema
    }

    @JvmStatic
    fun guardarEsquema(context: Context, esquema: String?) {
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        sharedPrefs.edit().putString(KEY_ESQUEMA, esquema).apply()
    }

    @JvmStatic
    fun guardarEstado(context: Context) {
        // Persists only estadoApp; the other subscription fields are written by saveSubscripcion
        // or saveEstado.
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        sharedPrefs.edit().putInt(KEY_ESTADO_APP, estadoApp).apply()
    }

    @JvmStatic
    fun guardarAlertaPrecierre(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        sharedPrefs.edit().putLong(KEY_ALERTA_PRECIERRE, alertaPrecierreMostrada).apply()
    }

    fun guardarTicket(context: Context, idTicket: String?) {
        // Updates memory before storage. Passing null stores null, which SharedPreferences treats
        // as removing the key, so a later recovery returns the EMPTY default.
        this.idTicket = idTicket
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        sharedPrefs.edit().putString(KEY_TICKET, idTicket).apply()
    }

    @JvmStatic
    fun recuperarDatosAcceso(context: Context) {
        // Absent keys become EMPTY, and the refresh time becomes 0. This reads the same 20 string
        // keys and 1 int key that guardarPaths writes, so a new persisted path must be added to
        // both methods.
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        pathAccesoOpciones = sharedPrefs.getString(KEY_URL_ACCESOOPCIONES, EMPTY)
        pathRegistroCompra = sharedPrefs.getString(KEY_URL_REGISTROCOMPRA, EMPTY)
        urlWSAccesoGPS = sharedPrefs.getString(KEY_URL_ACCESOGPS, EMPTY)
        pathXMLEscape = sharedPrefs.getString(KEY_URL_ESCAPE, EMPTY)
        pathServiciosSubscriptor = sharedPrefs.getString(KEY_URL_SERVICIOS, EMPTY)
        urlAccesoInapp = sharedPrefs.getString(KEY_URL_ACCESOINAPP, EMPTY)
        urlAccesoSwg = sharedPrefs.getString(KEY_URL_ACCESO_SWG, EMPTY)
        urlOptMember = sharedPrefs.getString(KEY_URL_OPT_MEMBER, EMPTY)
        urlReasignaReg = sharedPrefs.getString(KEY_URL_REASIGNA_REG, EMPTY)
        urlEntitlements = sharedPrefs.getString(KEY_URL_ENTITLEMENTS, EMPTY)
        urlSaveUserDataSwg = sharedPrefs.getString(KEY_URL_SAVE_USER_DATA, EMPTY)
        urlSavePurchaseSwg = sharedPrefs.getString(KEY_URL_SAVE_PURCHASE_SWG, EMPTY)
        urlLinkTokenSwg = sharedPrefs.getString(KEY_URL_LINK_TOKEN_SWG, EMPTY)
        urlAppExperience = sharedPrefs.getString(KEY_URL_APP_EXPERIENCE, EMPTY)
        urlLogRequest = sharedPrefs.getString(KEY_URL_LOG_REQUEST, EMPTY)
        productIdsSwg = sharedPrefs.getString(KEY_PRODUCT_IDS_SWG, EMPTY)
        productIdsTrialSwg = sharedPrefs.getString(KEY_PRODUCT_IDS_TRIAL_SWG, EMPTY)
        versionesSwG = sharedPrefs.getString(KEY_VERSIONS_SWG, EMPTY)
        infoSwG = sharedPrefs.getString(KEY_INFO_SWG, EMPTY)
        entitlemensPubId = sharedPrefs.getString(KEY_ENTITLEMENTS_PUBID, EMPTY)
        cierre_refresh_time = sharedPrefs.getInt(KEY_CIERRE_REFRESH_TIME, 0)
    }

    @JvmStatic
    fun guardarPaths(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        // All paths go through one editor and one apply, so they are committed together; apply
        // updates the in-memory preferences at once and writes to disk in the background.
        val editor = sharedPrefs.edit()
        editor.putString(KEY_URL_ACCESOOPCIONES, pathAccesoOpciones)
        editor.putString(KEY_URL_ACCESOGPS, urlWSAccesoGPS)
        editor.putString(KEY_URL_ACCESOINAPP, urlAccesoInapp)
        editor.putString(KEY_URL_REGISTROCOMPRA, pathRegistroCompra)
        editor.putString(KEY_URL_ESCAPE, pathXMLEscape)
        editor.putString(KEY_URL_SERVICIOS, pathServiciosSubscriptor)
        editor.putString(KEY_URL_ACCESO_SWG, urlAccesoSwg)
        editor.putString(KEY_URL_OPT_MEMBER, urlOptMember)
        editor.putString(KEY_URL_REASIGNA_REG, urlReasignaReg)
        editor.putString(KEY_URL_ENTITLEMENTS, urlEntitlements)
        editor.putString(KEY_URL_SAVE_USER_DATA, urlSaveUserDataSwg)
        editor.putString(KEY_URL_SAVE_PURCHASE_SWG, urlSavePurchaseSwg)
        editor.putString(KEY_URL_LINK_TOKEN_SWG, urlLinkTokenSwg)
        editor.putString(KEY_URL_APP_EXPERIENCE, urlAppExperience)
        editor.putString(KEY_URL_LOG_REQUEST, urlLogRequest)
        editor.putString(KEY_PRODUCT_IDS_SWG, productIdsSwg)
        editor.putString(KEY_PRODUCT_IDS_TRIAL_SWG, productIdsTrialSwg)
        editor.putString(KEY_VERSIONS_SWG, versionesSwG)
        editor.putString(KEY_INFO_SWG, infoSwG)
        editor.putString(KEY_ENTITLEMENTS_PUBID, entitlemensPubId)
        editor.putInt(KEY_CIERRE_REFRESH_TIME, cierre_refresh_time)
        editor.apply()
    }

    @JvmStatic
    fun recuperarDatosSuscripcion(context: Context) {
        Log.w(TAG, "recuperarDatosSuscripcion() ")
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        // Restores the account fields saved by saveSubscripcion. A missing estado falls back to 2
        // and missing booleans fall back to false.
        nombreCuenta = sharedPrefs.getString(KEY_NOMBRE, EMPTY)
        titularNombre = sharedPrefs.getString(KEY_TITULAR, EMPTY)
        idSuscriptor = sharedPrefs.getString(KEY_IDSUBSCRIPTOR, EMPTY)
        tokenApp = sharedPrefs.getString(KEY_TOKEN_APP_ACTUAL, EMPTY)
        isTrial = sharedPrefs.getBoolean(KEY_TRIAL, false)
        isAlertaTrial = sharedPrefs.getBoolean(KEY_ALERTA_TRIAL, false)
        estadoApp = sharedPrefs.getInt(KEY_ESTADO_APP, 2)
        idTicket = sharedPrefs.getString(KEY_TICKET, EMPTY)
    }

    /**
     * Recibe y guarda esta información en SharedPreferences.
     *
     * @param ctx Contexto
     */
    @JvmStatic
    fun saveCredentials(ctx: Context, crendentials: ValidaAcceso) {
        // Writes storage only; the in-memory fields keep their old values until
        // recuperarDatosSuscripcion runs. The string status is converted with Utilities.coarseInt
        // using 0 as the fallback.
        Log.w(TAG, "saveCredentials() save Credentials to SharedPreferences.")
        val sharedPrefs = ctx.getSharedPreferences(PREFS_CUENTA, Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putInt(KEY_STATUS_NAV, Utilities.coarseInt(crendentials.status, 0))
        editor.putString(KEY_TOKEN_APP_ACTUAL, crendentials.tokenApp)
        editor.putString(KEY_NOMBRE, crendentials.userName)
        editor.putInt(KEY_ESTADO_APP, crendentials.statusApp)  // Estado de acceso a la APP: 1:Activo, 2:CX en Standby, 3:Suscripción Caducada, 4: SuscripciónNoIdentificada.
        editor.putString(KEY_IDSUBSCRIPTOR, crendentials.noSubscriptor)
        editor.putString(KEY_TITULAR, crendentials.nombreSuscriptor)
        // The trial-alert flag is stored as true only when the field is exactly "1"; any other
        // value, including null, stores false.
        editor.putBoolean(KEY_ALERTA_TRIAL, "1" == crendentials.alertaTrial)
        editor.putString(KEY_TICKET, crendentials.ticket)
        editor.putString(KEY_USUARIO_IS, crendentials.usuarioInfostats)
        editor.putString(KEY_PERFIL_SUBSCRIPTION, crendentials.perfilSuscriptor)
        editor.putInt(KEY_STATUSCX, crendentials.userType)
        editor.putString(KEY_URLSTATUS, crendentials.urlEstatus)
        editor.apply()
    }

    @JvmStatic
    fun getCredentials(ctx: Context): ValidaAcceso {
        Log.i(TAG, "getCredentials() set userCredentials from Preferences.")
        val sharedPrefs = ctx.getSharedPreferences(PREFS_CUENTA, 0)
        // Builds a new ValidaAcceso from storage, reversing saveCredentials: int entries come back
        // as strings (status 3 becomes "3"), the trial-alert boolean becomes "1" or "0", and
        // timestamp records when this read happened rather than when the data was saved.
        val actualAcceso = ValidaAcceso()

        with(sharedPrefs) {
            actualAcceso.timestamp = System.currentTimeMillis()
            actualAcceso.status = getInt(KEY_STATUS_NAV, 0).toString()
            actualAcceso.tokenApp = getString(KEY_TOKEN_APP_ACTUAL, "")
            actualAcceso.userName = getString(KEY_NOMBRE, "")
            // statusApp is written by saveCredentials, but it is read back into appEstatus as a
            // string, with "2" when the key is absent.
            actualAcceso.appEstatus = getInt(KEY_ESTADO_APP, 2).toString()
            actualAcceso.noSubscriptor = getString(KEY_IDSUBSCRIPTOR, "")
            actualAcceso.nombreSuscriptor = getString(KEY_TITULAR, "")
            actualAcceso.alertaTrial = if (getBoolean(KEY_ALERTA_TRIAL, false)) "1" else "0"
            actualAcceso.ticket = getString(KEY_TICKET, "")
            actualAcceso.usuarioInfostats = getString(KEY_USUARIO_IS, "")
            actualAcceso.perfilSuscriptor = getString(KEY_PERFIL_SUBSCRIPTION, "")
            actualAcceso.userType = getInt(KEY_STATUSCX, 0)
            actualAcceso.urlEstatus = getString(KEY_URLSTATUS, "")
        }

        return actualAcceso
    }

    @JvmStatic
    fun recuperarTiempos(ctx: Context) {
        // Missing entries load as 0; the one-day default in setTiempoAlertaTrial does not apply on
        // this path.
        val sharedPrefs = ctx.getSharedPreferences(PREFS_CUENTA, 0)
        tiempoAlertaTrial = sharedPrefs.getLong(KEY_TIEMPO_TRIAL, 0)
        tiempoAlertaPrecierre = sharedPrefs.getLong(KEY_TIEMPO_PRECIERRE, 0)
        alertaTrialMostrada = sharedPrefs.getLong(KEY_ALERTA_TRIAL_SHOWN, 0)
        alertaPrecierreMostrada = sharedPrefs.getLong(KEY_ALERTA_PRECIERRE, 0)
    }

    @JvmStatic
    fun saveTiempos(ctx: Context) {
        val sharedPrefs = ctx.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        // Writes the two interval settings and both last-shown timestamps in one apply, mirroring
        // recuperarTiempos.
        editor.putLong(KEY_TIEMPO_TRIAL, tiempoAlertaTrial)
        editor.putLong(KEY_TIEMPO_PRECIERRE, tiempoAlertaPrecierre)
        editor.putLong(KEY_ALERTA_TRIAL_SHOWN, alertaTrialMostrada)
        editor.putLong(KEY_ALERTA_PRECIERRE, alertaPrecierreMostrada)
        editor.apply()
    }


    @JvmStatic
    fun saveSubscripcion(ctx: Context) {
        // Saves the fields that recuperarDatosSuscripcion restores, plus usuarioInfostats; the
        // tokenApp getter turns a null token into EMPTY before it is stored.
        Log.w(TAG, "saveSubscripcion() ")
        val sharedPrefs = ctx.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()

        editor.putString(KEY_USUARIO_IS, usuarioInfostats)

        editor.putString(KEY_NOMBRE, nombreCuenta)
        editor.putString(KEY_IDSUBSCRIPTOR, idSuscriptor)
        editor.putString(KEY_TITULAR, titularNombre)
        editor.putString(KEY_TOKEN_APP_ACTUAL, tokenApp)
        editor.putBoolean(KEY_TRIAL, isTrial)
        editor.putBoolean(KEY_ALERTA_TRIAL, isAlertaTrial)
        editor.putInt(KEY_ESTADO_APP, estadoApp)
        editor.putString(KEY_TICKET, idTicket)
        editor.apply()
    }

    @JvmStatic
    fun saveEstado(ctx: Context) {
        // Saves only state and trial flags, leaving the stored name, subscriber id, token and
        // ticket unchanged.
        val sharedPrefs = ctx.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_USUARIO_IS, usuarioInfostats)
        editor.putBoolean(KEY_TRIAL, isTrial)
        editor.putBoolean(KEY_ALERTA_TRIAL, isAlertaTrial)
        editor.putInt(KEY_ESTADO_APP, estadoApp)
        editor.apply()
    }

    @JvmStatic
    fun deleteSubscripcion(context: Context) {
        Log.i(TAG, "deleteSubscripcion() ... ")
        // Clears the stored identity fields and then the matching memory fields. estadoApp,
        // isAlertaTrial, usuarioInfostats and the subscriber profile are left unchanged in both
        // places.
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()

        editor.putString(KEY_NOMBRE, EMPTY)
        editor.putString(KEY_TITULAR, EMPTY)
        editor.putString(KEY_IDSUBSCRIPTOR, EMPTY)
        editor.putString(KEY_TOKEN_APP_ACTUAL, EMPTY)
        editor.putString(KEY_TICKET, EMPTY)
        editor.putBoolean(KEY_TRIAL, false)
        editor.apply()

        nombreCuenta = EMPTY
        titularNombre = EMPTY
        tokenApp = EMPTY
        idTicket = EMPTY
        idSuscriptor = EMPTY
        isTrial = false

    }

    @JvmStatic
    fun saveTicket(context: Context, idTicket: String) {
        Log.i(TAG, "saveTicket() Guarda TICKET.")
        // Keeps KEY_TICKET and idTicket in step; the non-null parameter means this path never
        // removes the key, unlike guardarTicket.
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_TICKET, idTicket)
        Cierre.idTicket = idTicket
        editor.apply()
    }

    @JvmStatic
    fun deleteTicket(context: Context) {
        Log.w(TAG, "deleteTicket() elimina TICKET.")
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_TICKET, EMPTY)
        editor.apply()
        idTicket = EMPTY
    }

    /**
     * Almacena tokenApp en preferencias.
     *
     * @param context Contexto
     * @param tokenApp Identificador de aplicación para suscriptores
     */
    fun saveTokenApp(context: Context, tokenApp: String ){
        Log.i(TAG, "saveTokenApp() Guarda tokenApp.")

        with(context.getSharedPreferences(PREFS_CUENTA, Context.MODE_PRIVATE).edit()) {
            putString(KEY_TICKET, tokenApp)
            Cierre.idTicket = tokenApp
            apply()
        }
    }

    @JvmStatic
    fun deleteTokenApp(context: Context) {
        Log.i(TAG, "deleteTokenApp() elimina tokenApp")
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_TICKET, EMPTY)
        editor.apply()
        tokenApp = EMPTY
    }

    // region perfil suscriptor
    //----------------------------------------------------------------
    // # Perfil Suscriptor #
    // Para determinar los anuncios que se muestran en una sección
    //----------------------------------------------------------------

    private var perfilSuscriptor: String? = null

    /**
     * Reads memory only and returns null until getPerfilSuscriptorStored, setPerfilSuscriptor or
     * savePerfilSuscriptor has run.
     */
    fun getPerfilSuscriptor(): String? {
        Log.e(TAG, "getPerfilSuscriptor RAM: $perfilSuscriptor")
        return perfilSuscriptor
    }


    /**
     * Obtiene el valor asignado a perfil de subscripción. En preferencias
     *
     * @param context Contexto
     * @return string con valor de perfil subscripción
     */
    @JvmStatic
    fun getPerfilSuscriptorStored(context: Context): String? {
        // Loads the stored profile into memory and returns it, or EMPTY if none is stored. If a
        // NullPointerException occurs, it is logged and the previous in-memory value is returned.
        try {
            val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
            perfilSuscriptor = sharedPrefs.getString(KEY_PERFIL_SUBSCRIPTION, EMPTY)
            Log.i(TAG, "Perfil Suscriptor: " + perfilSuscriptor
                    + " (1: No muestra anuncios; 2: muestra anuncios de arranque, 3: Muestra todos los anuncios.)")
        } catch (e: NullPointerException) {
            Log.e(TAG, "getPerfilSuscriptorStored() NullPointerException ${e.message}")
        }
        return perfilSuscriptor
    }

    @JvmStatic
    fun setPerfilSuscriptor(perfilSuscriptor: String?) {
        // Changes memory only; savePerfilSuscriptor is needed for the value to persist.
        Cierre.perfilSuscriptor = perfilSuscriptor
    }

    /**
     * Guarda el perfil de subscripción en preferencias
     *
     * @param context        Contexto
     * @param perfilSuscriptor perfil de subscripción
     */
    @JvmStatic
    fun savePerfilSuscriptor(context: Context, perfilSuscriptor: String?) {
        // Uses commit rather than apply, so the value is written to disk before memory is updated
        // and before the method returns, blocking the calling thread.
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_PERFIL_SUBSCRIPTION, perfilSuscriptor)
        editor.commit()
        Cierre.perfilSuscriptor = perfilSuscriptor
    }

    fun deletePerfilSuscriptor(context: Context) {
        // Also uses commit, so the cleared profile is on disk before the in-memory value becomes
        // EMPTY.
        Log.i(TAG, "PREFS_CUENTA deleteTicket() elimina PerfilSuscriptor")
        val sharedPrefs = context.getSharedPreferences(PREFS_CUENTA, 0)
        val editor = sharedPrefs.edit()
        editor.putString(KEY_PERFIL_SUBSCRIPTION, EMPTY)
        editor.commit()
        perfilSuscriptor = EMPTY
    }

    // endregion
    //----------------------------------------------------------------


    @JvmStatic
    fun getValue(ctx: Context, key: String): String? {
        // Raw lookup by any key string in the same file. It returns null when the key is absent,
        // unlike the typed readers that default to EMPTY. Because the KEY_ constants are private,
        // callers must supply the literal key. Asking for a key stored as an int or boolean, such
        // as the estado entry, makes SharedPreferences throw ClassCastException.
        return ctx.getSharedPreferences(PREFS_CUENTA, 0).getString(key, null)
    }
}
