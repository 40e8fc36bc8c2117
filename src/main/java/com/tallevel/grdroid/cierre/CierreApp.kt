/*
 * Decides whether the app may be used freely or must show a paywall, by asking a remote access
 * service about this device and caching the answer in the shared Cierre state and in preferences.
 * Each check builds a request with a fresh timestamp in valorVerificador and parses the XML reply
 * into a ValidaAcceso. A reply is accepted only when its valorEncriptado matches the digest of
 * that timestamp. If the main service returns no appEstatus, a second escape endpoint is tried.
 * Results flow into Cierre fields, statusNavegacion and the in-memory sCredentials, which
 * updateCredentials persists and announces by local broadcast; the UI entry points read this state
 * to decide whether to open a WebView dialog, keeping at most one of each kind open. Network calls
 * block, so the Sync methods must run off the main thread, as the Async wrappers do with
 * Dispatchers.IO.
 */
package com.tallevel.grdroid.cierre

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Xml.Encoding
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.gps.GPS
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.interfaces.VerificarAccesoListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.objects.UserDataFacebook
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.utilerias.Utilities.Companion.LOCALE_MX
import com.tallevel.grdroid.utilerias.Utilities.Companion.coarseInt
import com.tallevel.grdroid.utilerias.Utilities.Companion.getReffpUser
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object CierreApp {

    private const val TAG = "CierreApp"

    private const val EMPTY = ""
    private const val TRUE = "1"

    /**
     * Navigation status codes returned by the access service in its status field, turned into log
     * text by obtenerMensaje; success is also compared as the string "1" (TRUE) throughout.
     */
    const val STATUS_LOGIN_SUCCESS = 1

    /* Authentication errors */
    const val STATUS_ERR_USR_PSW_INVALID = 0
    const val STATUS_ERR_MAX_DEVICES = 2
    const val STATUS_ERR_TRIAL_EXPIRED = 3
    const val STATUS_ERR_TRIAL_UNAUTHORIZED = 5
    const val STATUS_ERR_SUB_SUSPENDED = 6
    const val STATUS_LOGOUT_SUCCESS = 7
    const val STATUS_LOGOUT_ERROR = 8
    const val STATUS_ERR_FRIENDLY_NAME_REQ = 9
    const val STATUS_ERR_INVALID_SESSION = 10
    const val STATUS_ERR_INVALID_USR_PSW_RETRY = 11
    const val STATUS_ERR_MAX_TRIAL = 12
    const val STATUS_ERR_MAX_TRIAL_2 = 13
    const val STATUS_ERR_INVALID_DATA = 25

    /* Facebook */
    const val STATUS_FB_LINKING_ERROR = 14
    const val STATUS_FB_REGISTRATION_ERROR = 15
    const val STATUS_FB_PERMISSION_ERROR = 16
    const val STATUS_FB_LINKING_SUCCESS = 17
    const val STATUS_FB_USR_ALREADY_LINKED = 18
    const val STATUS_FB_SLOT_UNAVAILABLE = 19

    /**
     * User types carried by the credentials; USER_TYPE_MEMBER keeps its credentials even when a
     * check fails, see the clearing step at the end of validarAccesoSync.
     */
    const val USER_TYPE_ANONYMUS = 0
    const val USER_TYPE_SUBSCRIBER = 1
    const val USER_TYPE_MEMBER = 3

    /**
     * Values written to Cierre.estadoApp: the escape path sets 0 when navigation is allowed and 2
     * when it is not, and existeSubscripcion treats APP_OPEN as access.
     */
    const val APP_OPEN = 0
    const val APP_CLOSED = 2

    /**
     * Set true at the start of threadVerificar and back to false at the end of its background
     * check, so callers can tell whether a verification is under way.
     */
    @JvmStatic
    var isConexionActiva = false
        private set

    const val RESULT_ERROR = 0
    const val RESULT_OK = 1
    const val RESULT_NO_SUSCRIPTOR = 2
    const val RESULT_SUSCRIPTOR = 3
    const val RESULT_TRIAL = 5

    /**
     * Last status string from the access or escape service; "1" means navigation is allowed, and
     * most checks compare it with TRUE rather than parsing it.
     */
    @JvmStatic
    var statusNavegacion = EMPTY
        private set
    /**
     * Status page URL from the last access reply; mostrarAlertas shows it and then empties it, so
     * the same page is not shown again until a new reply sets it.
     */
    private var urlEstatus: String? = null
    /**
     * The open CierreDialog, if any; every path that shows one returns early while this is
     * non-null, and closeAlertDialog clears it so the next one can be created.
     */
    internal var dialogCierre: CierreDialog? = null

    /**
     * Timestamp sent as horaAcceso in the latest request; verificarValorEncriptado hashes it to
     * check the reply, so it must not change between sending a request and checking its answer.
     */
    internal var valorVerificador = EMPTY
    /**
     * GRID cached by the last access check or WebView parameter build; bloquearCompra reuses it
     * and reads GRID storage only while it is empty.
     */
    private var storedGRID: String? = null
    /**
     * Dash-separated list of unlocked module codes; the default holds eight "false" parts until
     * downloadXMLEsquema replaces it, and validaModulo tests it with a plain substring search.
     */
    @JvmStatic
    var esquema = "false-false-false-false-false-false-false-false"

    /**
     * Pattern gives the hour as 01 to 24, then minutes, seconds, milliseconds, then day, month and
     * year digits, so two requests in the same millisecond get the same verifier.
     */
    private var formatter = SimpleDateFormat("kk:mm:ss SSS ddMMyyyy", LOCALE_MX)
    /**
     * Listener taken from the first Activity passed to webViewCierre and kept; it is handed every
     * new CierreDialog.
     */
    private var verificaAccesoListener: VerificarAccesoListener? = null

    /**
     * RAM copy of the stored credentials, loaded lazily from Cierre.getCredentials by the getters
     * below and replaced by updateCredentials.
     */
    private var sCredentials: ValidaAcceso? = null

    @SuppressLint("StaticFieldLeak")
    private var sWebviewCierreDialog: WebviewCierreDialog? = null

    /**
     * Built once on first use and then reused, in the form "Android/<group id>/<app version>".
     */
    private var userAgent = EMPTY

    /**
     * Fresh verifier string from the current time; callers store it in valorVerificador before
     * sending it.
     */
    fun obtenerValorVerificador(): String {
        return formatter.format(Date())
    }

    @JvmStatic
    fun closeAlertDialog() {
        if (dialogCierre != null) {
            dialogCierre!!.dismiss()
            dialogCierre = null
        }
    }

    @JvmStatic
    fun getUserAgent(ctx: Context?): String {
        // ctx is dereferenced only on the first call; later calls return the cached string even
        // with a null context.
        if (isNullorEmpty(userAgent)) {
            userAgent = "Android/" + GRPreferences.getIdGrupo(ctx!!) + "/" + GRPreferences.getAppVersion(ctx)
        }
        return userAgent
    }

    /**
     * True when any one source allows navigation: an open app state, a stored token, the trial
     * flag, or a last status of "1". The stored subscription is reloaded first so the check sees
     * persisted values.
     */
    @JvmStatic
    fun existeSubscripcion(ctx: Context?): Boolean {
        Cierre.recuperarDatosSuscripcion(ctx!!)
        return Cierre.estadoApp == APP_OPEN
                || !isNullorEmpty(Cierre.tokenApp)
                || Cierre.isTrial
                || TRUE.equals(statusNavegacion, ignoreCase = true)
    }

    @JvmStatic
    fun bloquearCompra(ctx: Context?, urlStatus: String?, ticket: String?): Boolean {
        val valuesVal = ContentValues()

        // Prefers the cached GRID and reads storage only when the cache is empty.
        val grid = if (!isNullorEmpty(storedGRID)) storedGRID else GRID.getStoredGRID(ctx)

        val params = Net.buildContentValues("ticketId", ticket, "grid", grid)

        // BasicContentHandler fills valuesVal from the reply; an empty or failed reply leaves it
        // empty.
        Net.downloadSyncXML(urlStatus, Encoding.UTF_8, BasicContentHandler(valuesVal), params, null)
        // True only when the reply carried a "boolean" value that reads as true; a missing key or
        // false gives false.
        return valuesVal.size() > 0 && valuesVal.getAsBoolean("boolean") != null && valuesVal.getAsBoolean("boolean") == true
    }

    /**
     * Sends the main access request and applies its reply through verificarXMLAcceso; returns
     * false when the reply has no appEstatus, which makes validarAcceso fall back to the escape
     * endpoint.
     */
    private fun conexionValidaAcceso(ctx: Context): Boolean {
        var eli = EMPTY

        // eli holds both coordinates, each encoded by GPS.EncriptALfaNum and joined by "_"; it
        // stays empty unless both latitude and longitude are known.
        if (!isNullorEmpty(Cierre.gpsLongitud) && !isNullorEmpty(Cierre.gpsLatitud)) {
            eli = (GPS.EncriptALfaNum(Cierre.gpsLatitud!!)
                    + "_"
                    + GPS.EncriptALfaNum(Cierre.gpsLongitud!!))
        }

        // Must be set before the request so that the reply's valorEncriptado can be checked
        // against this same timestamp.
        valorVerificador = obtenerValorVerificador()
        storedGRID = GRID.getStoredGRID(ctx)
        val params = Net.buildContentValues(
            "cuenta", EMPTY,
            "password", EMPTY,
            "VersionAPP", GRPreferences.getAppVersion(ctx),
            "TokenAPP", Cierre.tokenApp,
            "IdAPP", GRPreferences.getIdGrupo(ctx),
            "IdDispositivo", InfoGR.createDeviceID(ctx),
            "IdDispositivo2", InfoGR.createDeviceID2(ctx),
            "fiendlyName", InfoGR.getModel(),
            "horaAcceso", valorVerificador,
            "grid", storedGRID,
            "eli", eli
        )

        // ticket is added for in-app purchase access; when urlAccesoSwg is set, the same key is
        // written again and tokenRS carries idProfile.
        if (!isNullorEmpty(Cierre.urlAccesoInapp)) {
            params.put("ticket", Cierre.idTicket)
        }

        if (!isNullorEmpty(Cierre.urlAccesoSwg)) {
            params.put("ticket", Cierre.idTicket)
            params.put("tokenRS", Cierre.idProfile)
        }

        Log.d(TAG, "conexionValidaAcceso(): " + Cierre.urlWSAcceso)

        val acceso = ValidaAcceso()

        // Blocks until the reply is parsed into acceso; the user agent identifies the app group
        // and version.
        Net.downloadSyncXML(Cierre.urlWSAcceso, Encoding.UTF_8, ValidaAccesoContentHandler(acceso), params, getUserAgent(ctx))

        return verificarXMLAcceso(ctx, acceso)
    }

    /**
     * Asks the escape endpoint for a status. estadoApp becomes 0 only when the status is "1" and
     * the digest matches, otherwise 2, and isTrial is always cleared. Returns true whenever a
     * valorEncriptado came back, whether or not it matched.
     */
    private fun conexionXmlEscape(ctx: Context): Boolean {
        valorVerificador = obtenerValorVerificador()

        val params = Net.buildContentValues(
            "horaAcceso", valorVerificador,
            "IdDispositivo", InfoGR.createDeviceID(ctx), "IdDispositivo2", InfoGR.createDeviceID2(ctx)
        )

        val acceso = ValidaAcceso()
        Net.downloadSyncXML(Cierre.pathXMLEscape, Encoding.UTF_8, EscapeContentHandler(acceso), params, getUserAgent(ctx))

        // With an empty appEstatus nothing is changed, and the result depends on valorEncriptado
        // alone.
        if (!isNullorEmpty(acceso.appEstatus)) {
            statusNavegacion = acceso.status!!
            var nuevoEstatus = 2 // No navegacion
            if (TRUE == statusNavegacion) {
                val valEnc = acceso.valorEncriptado
                if (verificarValorEncriptado(valEnc!!)) {
                    nuevoEstatus = 0
                }
            }
            Cierre.estadoApp = nuevoEstatus
            Cierre.isTrial = false
        }

        return if (isNullorEmpty(acceso.valorEncriptado)) false else true
    }

    /**
     * Downloads the module schema for status. The last character of the reply is a check digit.
     * Example: a reply "01016" passes checkVerifMod10, loses its last digit to give "0101", splits
     * into "01" and "01", and becomes esquema "01-01", which is also saved through
     * Cierre.guardarEsquema. On an empty reply or a failed check, the previous esquema is returned
     * unchanged.
     */
    @JvmStatic
    fun downloadXMLEsquema(ctx: Context?, status: String?): String {
        val sbEsquemaInhibido = StringBuilder()
        Net.downloadSyncXML(Cierre.pathEsquema, Encoding.UTF_8, EsquemaContentHandler(sbEsquemaInhibido, status))

        val needToUpdateGroups = sbEsquemaInhibido.toString()

        if (!isNullorEmpty(needToUpdateGroups)) {
            if (checkVerifMod10(needToUpdateGroups)) {
                val tempInhibir = needToUpdateGroups.substring(0, needToUpdateGroups.length - 1)
                val partes = getParts(tempInhibir, 2)

                var tempStr = EMPTY

                for (i in partes) {
                    tempStr += "$i-"
                }

                // A one-character reply is only a check digit; it yields no parts and an empty
                // tempStr, so esquema is left as it was.
                if (tempStr.endsWith("-")) {
                    esquema = tempStr.substring(0, tempStr.length - 1)
                    Cierre.guardarEsquema(ctx!!, esquema)
                }
            }
        }

        return esquema
    }

    /**
     * Copies the login result into Cierre and persists it. A status of 1 without a token marks a
     * trial. status must have at least one element.
     */
    @JvmStatic
    fun guardarEstatus(ctx: Context?, status: IntArray, token: String?, cuenta: String?, idSuscriptor: String?, titularCuenta: String?) {
        Cierre.nombreCuenta = cuenta
        Cierre.tokenApp = token
        Cierre.idSuscriptor = idSuscriptor
        Cierre.titularNombre = titularCuenta

        if (status[0] == 1 && isNullorEmpty(token)) {
            Cierre.isTrial = true
        }

        Cierre.saveSubscripcion(ctx!!)
    }

    /**
     * Builds the query string, starting with "?", that is appended to every paywall URL.
     * getAndroidDeviceID must run before the id is read back from preferences. The token is added
     * only for subscriber pages, taken from the RAM credentials when they are loaded and from
     * Cierre.tokenApp otherwise.
     */
    @JvmStatic
    fun getWebViewParams(ctx: Context, isSubscriptor: Boolean): String {

        var appContext = ctx.applicationContext

        comprobarPaths(appContext)

        getAndroidDeviceID(appContext)

        val idDisp = GRPreferences.getAndroidDeviceId(ctx)
        val idDisp2 = InfoGR.createDeviceID2(ctx)
        storedGRID = GRID.getStoredGRID(ctx)

        val appVersion = java.lang.String.valueOf(GRPreferences.getAppVersion(ctx))
        val fName = Build.MODEL

        val grupo = java.lang.String.valueOf(GRPreferences.getIdGrupo(ctx))

        val h: Int = Screen.getHeight(ctx)
        val w: Int = Screen.getWidth(ctx)

        // Width is the shorter side and height the longer, so the values do not depend on
        // orientation: a 1080×2340 screen reports width 1080 and height 2340 whether it is held
        // upright or sideways.
        val height = max(w, h)
        val width = min(w, h)

        var contenido = ("?idDisp=" + idDisp + "&idDisp2=" + idDisp2 + "&grid=" + storedGRID
                + "&idApp=" + grupo + "&version=" + appVersion + "&fname=" + fName
                + "&width=" + width + "&height=" + height + "&Plataforma=" + getPlatform()
                + "&fpcuenta=" + getReffpUser(ctx))

        if (isSubscriptor) {
            contenido += "&token=" + if (sCredentials != null) sCredentials!!.tokenApp else Cierre.tokenApp
        }

        return contenido
    }

/**
 * Turns every "?" after the first into "&", so a URL ends up with a single query separator:
 * "page?a=1?b=2" becomes "page?a=1&b=2". URLs without "?" are returned unchanged.
 */
fun fixUrl(urlEntrada:String): String
{
    var salida = urlEntrada
    try {
        if (urlEntrada.contains("?")) {
            val partes = urlEntrada.split("?")
            val dominio = partes[0]
            val parametros = urlEntrada.substring(dominio.length+1).replace("?","&")
            salida = "$dominio?$parametros"
        }
    }
    catch (e:Exception){
        println("TAG e.Message")
    }
    return salida
}

    /**
     * Opens the options paywall in a CierreDialog unless one is already open. When estadoApp is 1
     * and there is no token, it continues only if showPrecierreAlert reports that the reminder
     * interval has passed. It then opens only when existeSubscripcion is false. The dialog is
     * built in a coroutine on the main dispatcher because Android views must be created on the UI
     * thread; bloquearApp is passed on as cerrarApp.
     */
    @JvmStatic
    fun mostrarWebViewCierre(act: Activity, isSub: Boolean, bloquearApp: Boolean) {
        if (dialogCierre != null) {
            return
        }
        if (Cierre.estadoApp == 1 && isNullorEmpty(Cierre.tokenApp) && !showPrecierreAlert(act)) {
            return
        }
        // Only show the paywall when there is no active subscription
        if (!existeSubscripcion(act)) {
            comprobarPaths(act)

            CoroutineScope(Dispatchers.Main).launch {
                webViewCierre(act, isSub, Cierre.pathAccesoOpciones, agregarToken = false, cerrarApp = bloquearApp)
            }
        }
    }

    /**
     * Opens the options page without the subscription or reminder checks, on the caller's thread.
     */
    @Deprecated(message = "")
    fun mostrarWebViewOpcionesTrial(act: Activity, isSub: Boolean) {
        if (dialogCierre == null) {
            val appContext = act.applicationContext

            comprobarPaths(appContext)
            webViewCierre(act, isSub, Cierre.pathAccesoOpciones, agregarToken = false)
        }
    }

    /**
     * Shows the reusable WebviewCierreDialog for any path after making sure the base paths are
     * loaded, and returns the dialog so callers can keep working with it.
     */
    @JvmStatic
    fun showCierreDialog(act: Activity, path: String, showSubscription: Boolean, agregarToken: Boolean, bloquearApp: Boolean): WebviewCierreDialog? {
        val appContext = act.applicationContext
        comprobarPaths(appContext)

        return createCierreDialog(act, path, showSubscription, agregarToken, bloquearApp)
    }

    /**
     * Opens the subscriber services page with the token added to the query.
     */
    @Deprecated(message = "Use {@link #showCierreDialog(Activity, String, boolean, boolean, boolean)} (Activity)}")
    fun mostrarWebViewSuscriptor(act: Activity, isSub: Boolean) {
        Log.d(TAG, "mostrarWebViewSuscriptor()")
        if (dialogCierre == null) {
            val appContext = act.applicationContext
            comprobarPaths(appContext)
            webViewCierre(act, isSub, Cierre.pathServiciosSubscriptor, agregarToken = true)
        }
    }

    /**
     * Opens urlEstatus in a CierreDialog on the main thread; does nothing when no status URL is
     * pending or a dialog is already open. The URL is copied first, so emptying urlEstatus
     * afterwards in mostrarAlertas does not affect the launched coroutine.
     */
    fun mostrarWebViewUrlEstatus(act: Activity) {
        Log.i(TAG, "mostrarWebViewUrlEstatus() dialogCierre: " + dialogCierre)
        Log.i(TAG, "urlEstatus $urlEstatus")
        if (!isNullorEmpty(urlEstatus) && dialogCierre == null) {
            val url = urlEstatus

            CoroutineScope(Dispatchers.Main).launch {
                webViewCierre(act, false, url, agregarToken = false)
            }
        }
    }

    /**
     * Shows the pending status page after a check. For a trial with alerts on, the page and a
     * notification of the remaining days appear only when more than tiempoAlertaTrial ms have
     * passed since alertaTrialMostrada; for everyone else the page is shown every time. Either way
     * the times are saved and urlEstatus is emptied. Any exception closes an open dialog.
     */
    private fun mostrarAlertas(act: Activity) {
        try {
            Cierre.recuperarDatosSuscripcion(act)
            Cierre.recuperarTiempos(act)

            if (!isNullorEmpty(urlEstatus)) {
                if (Cierre.isTrial && Cierre.isAlertaTrial) {
                    if (System.currentTimeMillis() - Cierre.alertaTrialMostrada > Cierre.tiempoAlertaTrial) {
                        notificacionTrial(act.applicationContext)
                        mostrarWebViewUrlEstatus(act)
                        Cierre.alertaTrialMostrada = System.currentTimeMillis()
                    }
                } else {
                    mostrarWebViewUrlEstatus(act)
                }

                Cierre.saveTiempos(act)
                urlEstatus = EMPTY
            }
        } catch (ex: Exception) {
            Log.e(TAG, "mostrarAlertas: " + ex.message)
            if (!isNullorEmpty(urlEstatus)) {
                closeAlertDialog()
            }
            if (dialogCierre != null) {
                dialogCierre!!.dismiss()
            }

        }
    }

    /**
     * Log text for a navigation status code; the code is parsed by coarseInt with 0 as the
     * default, and codes without an entry get a generic connection error text.
     */
    private fun obtenerMensaje(codigoEstatus: String): String {
        val status = coarseInt(codigoEstatus, 0)
        var msg: String
        when (status) {
            STATUS_ERR_USR_PSW_INVALID -> msg = "Cuenta/Password invalida (no navega)"
            STATUS_LOGIN_SUCCESS -> msg = "Navega"
            STATUS_ERR_MAX_DEVICES -> msg = "Máximos Dispositivos (no navega)"
            STATUS_ERR_TRIAL_EXPIRED -> msg = "Caducada la App Trial (no navega)"
            4 -> msg = "App invalida a la comprada. (no navega)"
            STATUS_ERR_TRIAL_UNAUTHORIZED -> msg = "versión de app Trial no es la autorizada (no navega)"
            STATUS_ERR_SUB_SUSPENDED -> msg = "Suscripción suspendida"
            STATUS_LOGOUT_SUCCESS -> msg = "Deslogueo Correcto"
            STATUS_LOGOUT_ERROR -> msg = "Deslogueo Incorrecto"
            STATUS_ERR_FRIENDLY_NAME_REQ -> msg = "Requiere Friendly Name"
            STATUS_ERR_INVALID_SESSION -> msg = "Sesión inválida, favor de firmarse de nuevo"
            STATUS_ERR_INVALID_USR_PSW_RETRY -> msg = "Cuenta Password invalidos intentarlo mas tarde"

            STATUS_ERR_MAX_TRIAL, STATUS_ERR_MAX_TRIAL_2 -> msg = "Se han alcanzado el máximo de pruebas gratis para este dispositivo"

            STATUS_FB_LINKING_ERROR -> msg = "No se pudo ligar tu cuenta de Facebook con tu cuenta de GR!"
            STATUS_FB_REGISTRATION_ERROR -> msg = "No se pudo registrar tu prueba de 7 días de Facebook!"
            STATUS_FB_PERMISSION_ERROR -> msg = "No se otorgo el permisos de email en Facebook, favor de volver a registrarse"
            STATUS_FB_LINKING_SUCCESS -> msg = "Se ligó correctamente tu cuenta de facebook con la de Grupo Reforma"
            STATUS_FB_USR_ALREADY_LINKED -> msg = "Tu cuenta de facebook ya está asociada con otra suscripción"
            STATUS_FB_SLOT_UNAVAILABLE -> msg = "El slot que estas tratando de vincular fue ocupado por otra cuenta de facebook"
            20 -> msg = "Ya están ocupados todos los espacios, ve a tu perfil a administrarlos"
            21 -> msg = "El slot ya fue asignado a alguien mas o se ha cancelado la invitación"
            22 -> msg = "El slot no está vinculado a ninguna cuenta de facebook"
            23 -> msg = "No se encontró el usuario para asociar la cuenta"
            24 -> msg = "En la cuenta de Google que utilizaste, no se encontró una suscripción a plaza"
            STATUS_ERR_INVALID_DATA -> msg = "Tus datos no son válidos, favor de intentar de nuevo."
            else -> msg = "Ocurrio un Error al tratar de realizar la conexion."
        }
        return msg
    }


    /**
     * Starts a background access check for an Activity. The stored access and subscription data
     * are loaded first so the request uses the saved token and paths. When the check succeeds but
     * the status is not "1", the stored subscription is deleted; when tipoHilo is set, pending
     * alerts are shown too.
     */
    @JvmStatic
    fun threadVerificar(act: Activity, tipoHilo: Boolean) {
        isConexionActiva = true

        Cierre.recuperarDatosAcceso(act)
        Cierre.recuperarDatosSuscripcion(act)

            CoroutineScope(Dispatchers.IO).launch {
                if (validarAcceso(act.applicationContext)) {
                    if (TRUE != statusNavegacion) {
                        Cierre.deleteSubscripcion(act)
                    }
                    if (tipoHilo) {
                        mostrarAlertas(act)
                    }
                }
                isConexionActiva = false
            }

        CoroutineScope(Dispatchers.IO).launch {
            if (validarAcceso(act.applicationContext)) {
                if (TRUE != statusNavegacion) {
                    Cierre.deleteSubscripcion(act)
                }
                if (tipoHilo) {
                    mostrarAlertas(act)
                }
            }
            isConexionActiva = false
        }
    }

    /**
     * Tries the main service first and the escape endpoint only when the main reply had no
     * appEstatus. Without a stored GRID no request is made, the subscription is deleted and the
     * result is false.
     */
    private fun validarAcceso(appCtx: Context): Boolean {
        var isValid: Boolean

        val grid = GRID.getStoredGRID(appCtx)
        if (!isNullorEmpty(grid)) {
            isValid = conexionValidaAcceso(appCtx)
            if (!isValid) {
                isValid = validarXmlEscape(appCtx)
            }
        } else {
            Cierre.deleteSubscripcion(appCtx)
            isValid = false
        }
        return isValid
    }

    /**
     * Synchronous startup check: true when either endpoint answered, with the subscription deleted
     * when the status is not "1". The app state is saved in every case. It blocks on the network,
     * so it must run off the main thread.
     */
    fun validarAccesoInicioApp(context: Context): Boolean {
        var valido = false

        Cierre.recuperarDatosSuscripcion(context)

        if (validarAcceso(context)) {
            if (TRUE != statusNavegacion) {
                Cierre.deleteSubscripcion(context)
            }
            valido = true
        }

        Cierre.guardarEstado(context)

        return valido
    }

    /**
     * Persists the state set by conexionXmlEscape whatever the result.
     */
    private fun validarXmlEscape(appCtx: Context): Boolean {
        val isValid = conexionXmlEscape(appCtx)

        Cierre.saveEstado(appCtx)

        return isValid
    }

    /**
     * Applies a main-service reply. An empty appEstatus changes nothing and returns false.
     * Otherwise estadoApp, statusNavegacion, urlEstatus and usuarioInfostats are always taken, and
     * the remaining data only when the digest matches. A mismatch deletes the stored subscription
     * but still returns true.
     */
    private fun verificarXMLAcceso(ctx: Context, acceso: ValidaAcceso): Boolean {
        var isValid = false

        if (!isNullorEmpty(acceso.appEstatus)) {
            isValid = true
            // 2 is the default passed to coarseInt, the same value as APP_CLOSED.
            val nuevoEstatus = coarseInt(acceso.appEstatus, 2)
            Cierre.estadoApp = nuevoEstatus

            statusNavegacion = acceso.status!!
            urlEstatus = acceso.urlEstatus
            Cierre.usuarioInfostats = acceso.usuarioInfostats

            val valEnc = acceso.valorEncriptado

            if (verificarValorEncriptado(valEnc!!)) {
                val statusNav = coarseInt(statusNavegacion, 0)
                if (statusNav == 1) {
                    val token = acceso.tokenApp
                    // Check if user is trial
                    if (isNullorEmpty(token) && Cierre.estadoApp == 2) {
                        Cierre.isTrial = true

                        val dias = acceso.diasPorNavegarTrial
                        // Stores diasTrial only when it parses to zero or more; -1 is the default
                        // passed, so a missing or non-numeric value keeps the old count that
                        // notificacionTrial reports.
                        if (coarseInt(dias, -1) >= 0) {
                            Cierre.diasTrial = dias!!
                        }

                        val alertaTr = "1".equals(acceso.alertaTrial, ignoreCase = true)
                        Cierre.isAlertaTrial = alertaTr
                    } else {
                        Cierre.isTrial = false
                    }
                    Cierre.nombreCuenta = acceso.userName
                    Cierre.tokenApp = token
                    Cierre.idSuscriptor = acceso.noSubscriptor
                    Cierre.titularNombre = acceso.nombreSuscriptor
                    Cierre.idTicket = acceso.ticket

                    Log.i(TAG, "Guarda setPerfilSuscriptor:: " + acceso.perfilSuscriptor)
                    Cierre.setPerfilSuscriptor(acceso.perfilSuscriptor)

                    Cierre.saveSubscripcion(ctx)
                } else {
                    Cierre.isTrial = false
                    Cierre.isAlertaTrial = false

                    Cierre.saveEstado(ctx)
                }
                Log.i(TAG, "/*------------------------------------------------------------------------*/")
                Log.i(TAG, "verificarXMLAcceso: statusNavegacion (1 login correcto) : $statusNavegacion")
                Log.i(TAG, "verificarXMLAcceso: mensaje : " + obtenerMensaje(statusNavegacion))
                Log.i(TAG, "verificarXMLAcceso: grcuenta : " + acceso.userName)
                Log.i(TAG, "verificarXMLAcceso: urlEstatus : $urlEstatus")
                Log.i(TAG, "verificarXMLAcceso: usuario InfoStats : " + acceso.usuarioInfostats)
                Log.i(TAG, "verificarXMLAcceso: idSuscriptor : " + acceso.noSubscriptor)
                Log.i(TAG, "verificarXMLAcceso: titularCuenta : " + acceso.nombreSuscriptor)
                Log.i(TAG, "verificarXMLAcceso: perfil : " + acceso.perfilSuscriptor)
                Log.i(TAG, "/*------------------------------------------------------------------------*/")
                Log.i(TAG, "verificarXMLAcceso: titularCuenta : " + acceso.nombreSuscriptor)
                Cierre.savePerfilSuscriptor(ctx, acceso.perfilSuscriptor)


            } else {
                Cierre.deleteSubscripcion(ctx)
            }
        }

        return isValid
    }

    /**
     * Builds the URL and shows a new CierreDialog; when offline, a bundled asset page is loaded
     * instead. The first Activity seen must implement VerificarAccesoListener, or the cast throws
     * ClassCastException; later calls reuse that listener.
     */
    private fun webViewCierre(act: Activity, showSubscription: Boolean, path: String?, agregarToken: Boolean, cerrarApp: Boolean = false) {
        val applicationContext = act.applicationContext
        val url = path + getWebViewParams(applicationContext, agregarToken)
        val isOnline = Connectivity.isOnline(act)
        val finalA: String = if (isOnline) {
            url
        } else {
           "file:///android_asset/html/offlinepage.html"
        }

        dialogCierre = CierreDialog(act, finalA, cerrarApp)
        val window = dialogCierre!!.window

        val params = window!!.attributes
        params.dimAmount = 0.5f
        dialogCierre!!.window!!.setAttributes(params)

        val lp = dialogCierre!!.window!!.attributes
        lp.dimAmount = 0.8f
        dialogCierre!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        dialogCierre!!.show()

        if (verificaAccesoListener == null) verificaAccesoListener = act as VerificarAccesoListener

        verificaAccesoListener?.setDialogoCierre(dialogCierre)
    }

    /**
     * Splits any existing query off path so the device parameters come first: "page?a=1" becomes
     * "page" plus "?idDisp=…" plus "&a=1". When offline, the asset page is used. The dialog is
     * built once; later calls load the new URL into the same instance. A BadTokenException, raised
     * when the window's Activity is no longer valid, is logged and the existing dialog is
     * returned.
     */
    private fun createCierreDialog(act: Activity, path: String?, showSubscription: Boolean, agregarToken: Boolean, cerrarApp: Boolean): WebviewCierreDialog? {
        var path = path!!
        var restOfURL = ""
        if (path.contains("?")) {
            restOfURL = path.substring(path.indexOf("?") + 1)
            restOfURL = "&$restOfURL"
            path = path.substring(0, path.indexOf("?"))
        }

        val applicationContext = act.applicationContext
        var url = path + getWebViewParams(applicationContext, agregarToken) + restOfURL

        val isOnline = Connectivity.isOnline(act)

        if (!isOnline) {
            Log.w(TAG, "createCierreDialog() No internet, loading offline webview")
            url = "file:///android_asset/html/offlinepage.html"
        }

        Log.i(TAG, "createCierreDialog() url:$url")

        if (sWebviewCierreDialog == null) {
            sWebviewCierreDialog = WebviewCierreDialog(act, url, cerrarApp, showSubscription)
            sWebviewCierreDialog!!.show()
        } else {
            try {
                sWebviewCierreDialog!!.loadUrl(url)
                sWebviewCierreDialog?.show()
            } catch (ex: WindowManager.BadTokenException) {
                Log.e(TAG, "createCierreDialog() BadTokenException : " + ex.message)
            }
        }
        return sWebviewCierreDialog
    }

    /**
     * Opens the paywall when modulo is not found in esquema. The check is a substring search, so
     * with esquema "01-01" the module "01" passes, and so would "0". modulo must not be null.
     */
    fun validaModulo(act: Activity, modulo: String?) {
        closeAlertDialog()
        val tieneModulo = esquema.contains(modulo!!)

        if (!tieneModulo) {
            mostrarWebViewCierre(act, true, false)
        }
    }

    /**
     * Returns false only when the paywall was opened. If a purchase flow was pending, the flag is
     * reset and true is returned without any check. An isNavleer value of true also skips the
     * subscription check.
     */
    fun validaSubscripcion(act: Activity, isNavleer: Boolean): Boolean {
        var isLibre = true

        val purchaseFlow = Cierre.didPurchase()

        // Check if Cierre was waiting for a purchase
        if (purchaseFlow) {
            Cierre.purchase(false)
        } else {
            closeAlertDialog()

            if (isNavleer == false && !existeSubscripcion(act)) {
                mostrarWebViewCierre(act, true, false)
                isLibre = false
            }
        }
        return isLibre
    }

    /**
     * Mod-10 check in which the last character is the check digit. The digits to its left are
     * summed from right to left, doubling every second one starting with the digit next to the
     * check digit and adding the digits of each doubled value. Example "01016": 1 doubles to 2, 0,
     * 1 doubles to 2, 0, so the sum is 4 and 10 − 4 = 6 matches. An empty string gives false; a
     * non-digit character makes Integer.parseInt throw NumberFormatException.
     */
    private fun checkVerifMod10(modulosCerrados: String): Boolean {
        val size = modulosCerrados.length
        var sumaNon = 0
        var sumaPar = 0
        var restante = 0
        var checkNumber: String
        var residuo = 0
        var b = false

        if (size > 0) {
            var last = size
            checkNumber = modulosCerrados.substring(last - 1, last)
            last -= 1

            var par = 0
            while (last > 0) {
                var actual = modulosCerrados.substring(last - 1, last)

                if (par == 0) {
                    par = 1
                    sumaPar = Integer.parseInt(actual)
                    sumaPar *= 2
                    val nonStr = sumaPar.toString()
                    for (i in 0 until nonStr.length) {
                        val p_str = Integer.parseInt(nonStr[i].toString())
                        restante = restante + p_str
                    }
                } else {
                    par = 0
                    sumaNon = Integer.parseInt(actual)
                    val parStr = sumaNon.toString()
                    for (j in 0 until parStr.length) {
                        val np_str = Integer.parseInt(parStr[j].toString())
                        restante = restante + np_str
                    }
                }
                last -= 1
            }

            residuo = restante % 10

            // A sum that is a multiple of 10 requires a check digit of 0.
            if (residuo > 0) {
                residuo = 10 - residuo
            } else {
                residuo = 0
            }
            b = checkNumber == residuo.toString()
        }

        return b
    }

    /**
     * Cuts the string into chunks of partitionSize, and the last chunk may be shorter: "01010" by
     * 2 gives "01", "01", "0". An empty string gives an empty list.
     */
    private fun getParts(string: String, partitionSize: Int): List<String> {
        val parts = ArrayList<String>()
        val len = string.length

        var i = 0
        while (i < len) {
            parts.add(string.substring(i, min(len, i + partitionSize)))
            i += partitionSize
        }
        return parts
    }

    /**
     * Returns "BB" when os.name is "qnx" or the manufacturer contains "amazon" in any case, and
     * "Android" for every other device. Lowercasing with Locale.ROOT keeps the device locale from
     * changing the match.
     */
    private fun getPlatform(): String {
        val isRim = System.getProperty("os.name") == "qnx" || Build.MANUFACTURER.lowercase(Locale.ROOT).contains("amazon")

        return if (isRim) "BB" else "Android"
    }

    /**
     * Stores ANDROID_ID, or GRID.getUniqueID when the system returns null or empty, so that
     * getWebViewParams reads back the id stored here.
     */
    private fun getAndroidDeviceID(ctx: Context) {
        var androidId = Settings.Secure.getString(ctx.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

        if (androidId.isNullOrEmpty()) {
            androidId = GRID.getUniqueID(ctx)
        }

        GRPreferences.setAndroidDeviceId(ctx, androidId)
    }


    /**
     * True only when Utilities.md5 of the current valorVerificador equals the reply's value
     * exactly, compared as case-sensitive strings. If a newer request overwrites valorVerificador
     * between sending and checking, a matching reply fails.
     */
    private fun verificarValorEncriptado(valorEncriptado: String): Boolean {
        var valido = false

        val inicialMD5 = Utilities.md5(valorVerificador)

        if (inicialMD5 == valorEncriptado) {
            valido = true
        }
        return valido
    }

    /**
     * Reloads the stored access data when either pathAccesoOpciones or urlWSAccesoGPS is empty, so
     * that later URL building has its base paths.
     */
    private fun comprobarPaths(ctx: Context) {
        if (isNullorEmpty(Cierre.pathAccesoOpciones) || isNullorEmpty(Cierre.urlWSAccesoGPS)) {
            Cierre.recuperarDatosAcceso(ctx)
        }
    }

    /**
     * Returns true, and records the time, when more than tiempoAlertaPrecierre ms have passed
     * since the last precierre reminder; both times are reloaded if either is still 0. Example: an
     * interval of 3600000 with the last reminder 1000 ms ago gives false, so mostrarWebViewCierre
     * returns without showing anything.
     */
    private fun showPrecierreAlert(ctx: Context): Boolean {
        var cerrar = false

        val date = Date()

        if (Cierre.tiempoAlertaPrecierre == 0L || Cierre.alertaPrecierreMostrada == 0L) {
            Cierre.recuperarTiempos(ctx)
        }

        if (date.time - Cierre.alertaPrecierreMostrada > Cierre.tiempoAlertaPrecierre) {
            cerrar = true
            Cierre.alertaPrecierreMostrada = date.time

            Cierre.guardarAlertaPrecierre(ctx)
        }
        return cerrar
    }

    /**
     * Posts a notification with the remaining trial days on the app's default channel; that
     * channel must be non-null.
     */
    private fun notificacionTrial(ctx: Context) {
        val mensaje = "Te restan " + Cierre.diasTrial + " días de prueba"

        val appName = GRPreferences.getAppName(ctx)
        val channel = GRPreferences.getDefaultChannel(ctx)

        NotificationsManager.createNotification(ctx, appName, mensaje, channel!!, "")
    }

    /**
     * Same answer as hasGrAccount.
     */
    @JvmStatic
    fun comprobarMostrarSuscriptor(ctx: Context?): Boolean {
        return hasGrAccount(ctx)
    }

    /**
     * Sends the Google account profile to urlSaveUserDataSwg as JSON on an IO coroutine; the reply
     * is only logged. A JSONException stops filling the body, but the partly filled body is still
     * sent.
     */
    @JvmStatic
    fun saveUserDataSwG(ctx: Context?, gsiAccount: GoogleSignInAccount, registro: Int) {
        val url = Cierre.urlSaveUserDataSwg

        val scopes: MutableSet<String> = HashSet()
        scopes.add("email")
        val credential = GoogleAccountCredential.usingOAuth2(ctx, scopes)
        credential.selectedAccount = gsiAccount.account

        val jBody = JSONObject()

        try {
            jBody.put("TokenForBusiness", gsiAccount.id)
            jBody.put("Name", gsiAccount.displayName)
            jBody.put("FirstName", gsiAccount.givenName)
            jBody.put("LastName", gsiAccount.familyName)
            jBody.put("Verified", false)
            jBody.put("Email", gsiAccount.email)
            jBody.put("PictureProfile", gsiAccount.photoUrl)
            jBody.put("Origen", 2)
            jBody.put("registro", registro)
            jBody.put("idApp", GRPreferences.getIdGrupo(ctx!!))

        } catch (e: JSONException) {
            Log.e(TAG, "saveUserDataSwG(): " + e.message)
        }

        CoroutineScope(Dispatchers.IO).launch {
            val saveDataResponse = JSONObject()
            Log.i(TAG, "saveUserDataSwG() url: $url :: jBody: $jBody")

            Net.downloadSyncJSON(url, jBody, saveDataResponse)
            Log.i(TAG, "saveUserDataSwG() :  saveDataResponse: $saveDataResponse")

        }
    }

    /**
     * Builds the same body from the Facebook user data, sending empty strings for missing fields.
     * After the reply, it runs validarAccesoAsync so that access is checked again.
     */
    @JvmStatic
    fun saveUserDataFB(ctx: Context?, userDataFacebook: UserDataFacebook?, registro: Int) {
        val url = Cierre.urlSaveUserDataSwg
        val jBody = JSONObject()

        try {
            jBody.put("TokenForBusiness", userDataFacebook?.tokenForBusiness ?: "")
            jBody.put("Name", userDataFacebook?.name ?: "")
            jBody.put("FirstName", userDataFacebook?.firstName ?: "")
            jBody.put("LastName", userDataFacebook?.lastName ?: "")
            jBody.put("Verified", false)
            jBody.put("Email", userDataFacebook?.email ?: "")
            jBody.put("PictureProfile", userDataFacebook?.profilePicture ?: "")
            jBody.put("Origen", 2)
            jBody.put("registro", registro)
            jBody.put("idApp", GRPreferences.getIdGrupo(ctx!!))
        } catch (e: JSONException) {
            Log.e(TAG, "saveUserDataFB(): " + e.message)
        }

        CoroutineScope(Dispatchers.IO).launch {
            val saveDataResponse = JSONObject()
            Log.i(TAG, "saveUserDataFB() url: $url :: jBody: $jBody")

            Net.downloadSyncJSON(url, jBody, saveDataResponse)
            Log.i(TAG, "saveUserDataFB() :  saveDataResponse: $saveDataResponse")

            // Validate user access after saving the user data
            Log.i(TAG, "saveUserDataFB(): AsyncTask onPostExecute() ")

            validarAccesoAsync(ctx, false)
        }
    }

    /**
     * Closes any open CierreDialog, then runs validarAcceso synchronously; true when either
     * endpoint answered.
     */
    fun validaStatusNavegacion(ctx: Context): Boolean {
        var isSubscriptor: Boolean

        closeAlertDialog()
        isSubscriptor = validarAcceso(ctx)

        return isSubscriptor
    }

    /**
     * Central point where new credentials land. They are cached in sCredentials and saved through
     * Cierre.saveCredentials. When AppExpMgr exists, experiences are fetched again synchronously
     * for the new userType. A local "credentialsUpdated" broadcast is then sent with the status as
     * "statusNav". A null context or null credentials only logs.
     */
    @JvmStatic
    fun updateCredentials(ctx: Context?, credentials: ValidaAcceso?) {
        if (ctx != null && credentials != null) {
            Log.i(TAG, "\n/* ------------------- Credentials updated ------------------- */"
                    + "\nstatusNavegacion: " + credentials.status + " - " + credentials.statusDescription
                    + "\nappEstatus: " + credentials.appEstatus
                    + "\ngrcuenta: " + credentials.userName
                    + "\nurlEstatus: " + credentials.urlEstatus
                    + "\nusuario InfoStats: " + credentials.usuarioInfostats
                    + "\nidSuscriptor: " + credentials.noSubscriptor
                    + "\ntitularCuenta: " + credentials.nombreSuscriptor
                    + "\nperfilSuscriber: " + credentials.perfilSuscriptor
                    + "\nticketId: " + credentials.ticket
                    + "\nuserType (CxStatus): " + credentials.userType + " - " + credentials.userTypeDescription
                    + "\nIdUniversal: " + credentials.idUniversal
                    + "\n/* ------------------- Credentials updated ------------------- */")

            sCredentials = credentials

            Cierre.saveCredentials(ctx, sCredentials!!)

            // Keep Experience updated

            val appExpMgr = AppExpMgr.get()
            if (appExpMgr != null) {
                val url = Cierre.urlAppExperience
                appExpMgr.fetchExperiencesSync(ctx, url, sCredentials!!.userType)
            }

            // Let everyone know about credentials being updated

            val credentialsUpdated = Intent("credentialsUpdated")
            credentialsUpdated.putExtra("statusNav", sCredentials!!.status)

            LocalBroadcastManager.getInstance(ctx).sendBroadcast(credentialsUpdated)
        } else {
            Log.e(TAG, "updateCredentials() context or credentials null")
        }
    }


    /**
     * Parameters for the reassignment request: the same core fields as getValidaAccessoParams,
     * plus IdUsuario from the cached credentials, the ticket in every case, empty eli and tokenRS,
     * and IOs "0". getCredentials may load the credentials from preferences.
     */
    private fun getReasignaRegParams(ctx: Context): ContentValues? {
        Log.w(TAG, "ContentValues getReasignaRegParams()")

        val params = Net.buildContentValues(
            "IdUsuario", getCredentials(ctx).noSubscriptor,
            "IdDispositivo", GRPreferences.getAndroidDeviceId(ctx),
            "IdAPP", GRPreferences.getIdGrupo(ctx),
            "VersionAPP", GRPreferences.getAppVersion(ctx),
            "cuenta", EMPTY,
            "password", EMPTY,
            "TokenAPP", Cierre.tokenApp,
            "fiendlyName", InfoGR.getModel(),
            "horaAcceso", obtenerValorVerificador(),
            "IdDispositivo2", InfoGR.createDeviceID2(ctx),
            "ticket", Cierre.idTicket,
            "grid", GRID.getStoredGRID(ctx),
            "eli", EMPTY,
            "tokenRS", EMPTY,
            "IOs", "0"
        )

        Log.d(TAG, "getReasignaRegParams(): url: " + Cierre.urlReasignaReg)

        return params
    }

    /**
     * Like validarAccesoSync but against urlReasignaReg, and without the freshness shortcut: when
     * online with a GRID, it always asks the service. Offline, it returns the cached credentials;
     * without a GRID, it returns ValidaAcceso.emptyCredentials. In every case updateCredentials
     * runs with the result.
     */
    fun validarAccesoReasignaRegSync(ctx: Context): ValidaAcceso? {
        var credentials: ValidaAcceso?
        var loginFallback = false
        var timestamp: Long

        if (sCredentials == null) {
            Log.w(TAG, "validarAccesoReasignaRegSync() sCredentials == NULL, Get Credentials from Preferences -> RAM.")
            sCredentials = Cierre.getCredentials(ctx)
        }

        // Get valid Credentials
        if (!Connectivity.isOnline(ctx)) {
            Log.w(TAG, "validarAccesoReasignaRegSync() Offline. Get Credentials from Preferences -> RAM.")
            credentials = sCredentials
        } else {
            Log.w(TAG, "validarAccesoReasignaRegSync() Outdated credentials, fetching new ones!.")

            val grid = GRID.getStoredGRID(ctx)
            if (!isNullorEmpty(grid)) {


                credentials = ValidaAcceso()

                Net.downloadSyncXML(
                    Cierre.urlReasignaReg,
                    Encoding.UTF_8,
                    ValidaAccesoContentHandler(credentials),
                    getReasignaRegParams(ctx),
                    getUserAgent(ctx)
                )

                // Timestamp later read by the freshness test in validarAccesoSync.
                timestamp = System.currentTimeMillis()
                credentials.timestamp = timestamp

                if (!isNullorEmpty(credentials.appEstatus)) {
                    // Credentials from WsAcceso.
                    Log.d(TAG, "validarAccesoReasignaRegSync() Credentials from WsAcceso.")

                    // -- Verificar Md5 --
                    val valorEncriptado = credentials.valorEncriptado
                    if (verificarValorEncriptado(valorEncriptado!!)) {
                        if (coarseInt(statusNavegacion, 0) == 1) {
                            credentials.isTrial = !isNullorEmpty(credentials.tokenApp)
                        } else {
                            loginFallback = true
                            credentials.isTrial = false
                        }
                    } else {
                        loginFallback = true
                    }
                } else {
                    // Login credentials not received.
                    Log.e(TAG, "* validarAccesoReasignaRegSync() Look for Credentials using \"Valvúla de Escape\" as Fallback.")

                    // -- Verificar Md5 --

                    val horaAcceso = obtenerValorVerificador()

                    valorVerificador = horaAcceso

                    val params = Net.buildContentValues(
                        "horaAcceso", valorVerificador,
                        "IdDispositivo", InfoGR.createDeviceID(ctx),
                        "IdDispositivo2", InfoGR.createDeviceID2(ctx)
                    )

                    // The escape reply replaces the empty main reply, so the credentials published
                    // are those from the escape endpoint.
                    credentials = ValidaAcceso()

                    Net.downloadSyncXML(Cierre.pathXMLEscape, Encoding.UTF_8, EscapeContentHandler(credentials), params, getUserAgent(ctx))

                    timestamp = System.currentTimeMillis()
                    credentials.timestamp = timestamp

                    if (!isNullorEmpty(credentials.appEstatus)) {
                        statusNavegacion = credentials.status!!
                        var nuevoEstatus = 2 // No navegacion
                        if (TRUE == statusNavegacion) {
                            val valEnc = credentials.valorEncriptado
                            if (verificarValorEncriptado(valEnc!!)) {
                                nuevoEstatus = 0
                            }
                        }
                        Cierre.estadoApp = nuevoEstatus
                        Cierre.isTrial = false
                    }
                    Cierre.saveEstado(ctx)
                }

            } else {
                Log.e(TAG, "GRID doesn´t exist, clearing credentials to avoid access.")
                credentials = ValidaAcceso.emptyCredentials
            }
        }

        // Clear credentials and internal preferences values according with login fallback.
        if (loginFallback) {
            if (TRUE != credentials!!.status && credentials.userType != USER_TYPE_MEMBER) {
                Log.w(TAG, "validarAccesoReasignaRegSync() Invalid login, clearing credentials.")
                credentials.clear()
            }
        }
        updateCredentials(ctx, credentials)

        return credentials
    }


    @JvmStatic
    fun validarAccesoReasignaRegAsync(ctx: Context, isHybrid: Boolean) {
        // NOTE: Checar como va ser el flujo con el (isHybrid = true)
        CoroutineScope(Dispatchers.IO).launch {
            validarAccesoReasignaRegSync(ctx)
        }
    }

    /**
     * Builds the main access parameters and resets valorVerificador and storedGRID as it does, so
     * it must be called right before the request whose reply will be verified.
     */
    @JvmStatic
    fun getValidaAccessoParams(ctx: Context?): ContentValues {
        var eli = EMPTY

        if (!isNullorEmpty(Cierre.gpsLongitud) && !isNullorEmpty(Cierre.gpsLatitud)) {
            eli = (GPS.EncriptALfaNum(Cierre.gpsLatitud!!) + "_" + GPS.EncriptALfaNum(Cierre.gpsLongitud!!))
        }

        valorVerificador = obtenerValorVerificador()

        storedGRID = GRID.getStoredGRID(ctx)

        val params = Net.buildContentValues(
            "cuenta", EMPTY,
            "password", EMPTY,
            "VersionAPP", GRPreferences.getAppVersion(ctx!!),
            "TokenAPP", Cierre.tokenApp,
            "IdAPP", GRPreferences.getIdGrupo(ctx),
            "IdDispositivo", InfoGR.createDeviceID(ctx),
            "IdDispositivo2", InfoGR.createDeviceID2(ctx),
            "fiendlyName", InfoGR.getModel(),
            "horaAcceso", valorVerificador,
            "grid", storedGRID,
            "eli", eli
        )

        if (!isNullorEmpty(Cierre.urlAccesoInapp)) {
            params.put("ticket", Cierre.idTicket)
        }

        if (!isNullorEmpty(Cierre.urlAccesoSwg)) {
            params.put("ticket", Cierre.idTicket)
            params.put("tokenRS", Cierre.idProfile)
        }

        Log.d(TAG, "getValidaAccessoParams(): " + Cierre.urlWSAcceso)

        return params
    }

    /**
     * Returns the current credentials, asking the service only when needed. When offline, or for a
     * hybrid caller with credentials younger than freshTime, the RAM copy is returned. freshTime
     * is Cierre.cierre_refresh_time, or 30000 ms when that is 0. Example: cached status "1" with a
     * timestamp 20000 ms old under a 30000 ms threshold is fresh, so a hybrid caller gets no
     * request.
     */
    fun validarAccesoSync(ctx: Context?, isHybrid: Boolean): ValidaAcceso? {
        val timestamp: Long
        var rebuildCredentials = false
        val refreshThreshold = 30000 // milliseconds

        var freshTime = if (Cierre.cierre_refresh_time == 0) refreshThreshold else Cierre.cierre_refresh_time
        var credentials: ValidaAcceso

        if (sCredentials == null) {
            Log.w(TAG, "validarAccesoSync() sCredentials == NULL, Get Credentials from Preferences -> RAM.")
            sCredentials = Cierre.getCredentials(ctx!!)
        }

        Log.i(TAG, "validarAccesoSync() freshTime: $freshTime")

        // A cached status other than "1" sets freshTime to 0, so such credentials are never fresh
        // and are refetched whenever online.
        if (TRUE != sCredentials!!.status) {
            Log.w(TAG, "validarAccesoSync() *** Status != 1, access not valid! :-(.")
            freshTime = 0
        }

        timestamp = System.currentTimeMillis()
        val freshCredentials = timestamp - sCredentials!!.timestamp < freshTime

        Log.i(TAG, "validarAccesoSync() freshCredentials: (System.currentTimeMillis() - sCredentials!!.timestamp) " + (timestamp - sCredentials!!.timestamp) + " < " + freshTime + " => " + freshCredentials)

        // Get valid Credentials
        if (!Connectivity.isOnline(ctx!!) || isHybrid && freshCredentials) {
            Log.w(TAG, "*** validarAccesoSync() Offline || freshCredential. Get Credentials from Preferences -> RAM.")
            credentials = sCredentials!!
        } else {
            Log.w(TAG, "validarAccesoSync()  Outdated credentials, fetching new ones!.")

            val grid = GRID.getStoredGRID(ctx)
            if (!isNullorEmpty(grid)) {

                credentials = ValidaAcceso()
                Net.downloadSyncXML(Cierre.urlWSAcceso, Encoding.UTF_8, ValidaAccesoContentHandler(credentials), getValidaAccessoParams(ctx), getUserAgent(ctx))
                credentials.timestamp = System.currentTimeMillis()

                // urlEstatus is saved to preferences whenever the reply has one, before the digest
                // is checked.
                if (!isNullorEmpty(credentials.urlEstatus)) {
                    GRPreferences.setUrlEstatus(ctx, credentials.urlEstatus)
                }

                if (!isNullorEmpty(credentials.appEstatus)) {
                    // Credentials from WsAcceso.
                    Log.d(TAG, "validarAcceso() Credentials from WsAcceso $statusNavegacion")

                    val valorEncriptado = credentials.valorEncriptado
                    if (verificarValorEncriptado(valorEncriptado!!)) {
                        // Fills Credentials Validaacceso  Object (nav/registro)
                        if (coarseInt(statusNavegacion, 0) == 1) {
                            credentials.isTrial = !isNullorEmpty(credentials.tokenApp)
                        } else {
                            credentials.isTrial = false
                            rebuildCredentials = true
                        }
                    } else {
                        rebuildCredentials = true
                    }
                } else {
                    // Login credentials not received.
                    Log.e(TAG, "* validarAccesoSync() Look for Credentials using \"Valvúla de Escape\" as Fallback.")

                    // -- Verificar Md5 --
                    valorVerificador = obtenerValorVerificador()

                    val params = Net.buildContentValues(
                        "horaAcceso", valorVerificador,
                        "IdDispositivo", InfoGR.createDeviceID(ctx), "IdDispositivo2", InfoGR.createDeviceID2(ctx)
                    )

                    credentials = ValidaAcceso()
                    Net.downloadSyncXML(Cierre.pathXMLEscape, Encoding.UTF_8, EscapeContentHandler(credentials), params, getUserAgent(ctx))

                    credentials.timestamp = System.currentTimeMillis()

                    if (!isNullorEmpty(credentials.appEstatus)) {
                        statusNavegacion = credentials.status!!
                        var nuevoEstatus = 2 // No navegacion
                        if (TRUE == statusNavegacion) {
                            val valEnc = credentials.valorEncriptado
                            if (verificarValorEncriptado(valEnc!!)) {
                                nuevoEstatus = 0
                            }
                        }
                        Cierre.estadoApp = nuevoEstatus
                        Cierre.isTrial = false
                    }
                    Cierre.saveEstado(ctx)
                }
            } else {
                Log.e(TAG, "GRID doesn´t exist, clearing credentials to avoid access.")
                credentials = ValidaAcceso.emptyCredentials
            }
        }

        // Clear credentials and internal preferences values according login/validaAcceso status.
        // On Offline mode nothing will be overwritten.
        if (rebuildCredentials) {
            if (TRUE != credentials.status && credentials.userType != USER_TYPE_MEMBER) {
                Log.w(TAG, "validarAccesoSync() Invalid login, clearing credentials.")
                credentials.clear()
            }
        }
        // Runs for cached results as well, so listeners get a broadcast on every call.
        updateCredentials(ctx, credentials)

        return credentials
    }

    /**
     * Fire-and-forget version; the result reaches others only through updateCredentials.
     */
    @JvmStatic
    fun validarAccesoAsync(ctx: Context?, isHybrid: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            validarAccesoSync(ctx, isHybrid)
        }
    }


    /**
     * Returns a Deferred that callers await to get the credentials; the work runs on
     * Dispatchers.IO.
     */
    @JvmStatic
    fun validarAccesoAsync2(ctx: Context?, isHybrid: Boolean): Deferred<ValidaAcceso?> {

        return CoroutineScope(Dispatchers.IO).async {
            validarAccesoSync(ctx, isHybrid)
        }
    }

    /**
     * Returns the navigation status of the stored credentials.
     */
    @JvmStatic
    fun getStatusNav(ctx: Context?): Int {
        // Loads the credentials from preferences when none are cached; ctx may be null only once
        // they are in RAM.
        if (sCredentials == null) {
            Log.w(TAG, "getStatusNav() get Credentials from Preferences -> RAM.")
            sCredentials = Cierre.getCredentials(ctx!!)
        }
        Log.i(TAG, "Navigation status: " + sCredentials!!.status)
        return coarseInt(sCredentials!!.status, 0)
    }

    /**
     * Returns the cached credentials, loading them from preferences on first use; ctx may be null
     * only once they are loaded.
     */
    @JvmStatic
    fun getCredentials(ctx: Context?): ValidaAcceso {
        if (sCredentials == null) {
            Log.w(TAG, "getUserType() get credentials Preferemces -> RAM.")
            sCredentials = Cierre.getCredentials(ctx!!)
        }
        return sCredentials!!
    }

    /**
     * True when the cached credentials hold a token, a ticket or the trial flag, or when
     * CloseBehavior reports an active registration.
     */
    @JvmStatic
    fun hasGrAccount(ctx: Context?): Boolean {
        var valido = false
        if (sCredentials == null) {
            Log.w(TAG, "hasGrAccount() Pref -> Ram")
            sCredentials = Cierre.getCredentials(ctx!!)
        }

        val hasToken = !isNullorEmpty(sCredentials!!.tokenApp)
        val hasTicket = !isNullorEmpty(sCredentials!!.ticket)
        val isRegistrationPeriodActive = CloseBehavior.isRegistered(ctx)
        Log.i(TAG, "hasGrAccount() hasToken? $hasToken || hasTicket? $hasTicket || sCredentials.isTrial(): ${sCredentials!!.isTrial} || isRegistered? $isRegistrationPeriodActive")
        if (hasToken || hasTicket || sCredentials!!.isTrial || isRegistrationPeriodActive) {
            valido = true
        }

        return valido
    }


    /**
     * Empties only the token, in RAM and in storage; the other credential fields are kept.
     */
    @JvmStatic
    fun clearToken(ctx: Context) {

        if (sCredentials == null) {
            Log.w(TAG, "clearToken(), get credentials from Preferences -> RAM.")
            sCredentials = Cierre.getCredentials(ctx)
        }
        sCredentials!!.tokenApp = ""

        Cierre.saveCredentials(ctx, sCredentials!!)
    }

    /**
     * Dismisses and drops the reused dialog, so the next createCierreDialog builds a fresh one
     * with the current Activity.
     */
    @JvmStatic
    fun closeWebviewCierreDialog() {
        if (sWebviewCierreDialog != null) {
            sWebviewCierreDialog!!.dismiss();
            sWebviewCierreDialog = null;
        }
    }
}
