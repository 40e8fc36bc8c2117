package com.tallevel.sociales.fcm

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.util.Xml

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDInstallation
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.AlertasConfig
import com.tallevel.sociales.parser.AlertasConfigContentHandler
import com.tallevel.sociales.parser.GCMContentHandler
import com.tallevel.sociales.utils.Utils

/**
 * Clase para administrar las notificaciones push
 */
object PushNotification {
    private const val TAG = "PushNotification"

    private const val PARAM_IDDISP = "idDispositivo"
    private const val PARAM_IDAPP = "idAplicacion"
    private const val PARAM_HABILITADO = "habilitado"
    private const val PARAM_IDPLAZA = "idPlaza"
    private const val PARAM_DIAS = "dias"
    private const val PARAM_HORAINI = "horaInicial"
    private const val PARAM_HORAFIN = "horaFinal"
    private const val PARAM_TIPO = "tipo"
    private const val TRUE = "1"

    const val DEFAULT_HORA_INI = "00:00:01"
    const val DEFAULT_HORA_FIN = "23:59:00"

    private var configs: AlertasConfig? = null
    private var idApp: String? = null
    /**
     * This is never assigned in the shown code, so it is always null.
     */
    private val cdMensaje: String? = null
    private var cdTipo: String? = null
    private var cdIdDispositivo: String? = null

    /**
     * Consulta las alertas configuradas por el usuario.
     *
     * @param context        El contexto
     * @param url_servicio   URL del servicio que devuelve las alertas configuradas.
     * @param id_dispositivo el identificador del dispositivo.
     * @param itf_respuesta  el objeto que se notifica al recibir la respuesta, puede ser nulo.
     * @return siempre TRUE.
     */
    fun obtenerAlertasConfiguradas(context: Context, url_servicio: String?, id_dispositivo: String?, itf_respuesta: DownloadListener?): Boolean {
        val parametros = Net.buildContentValues(
                PARAM_IDDISP, id_dispositivo,
                PARAM_IDAPP, getIdAPP(context)
        )
        val alertas = AlertasConfig()

        Net.downloadXML(url_servicio, Xml.Encoding.UTF_8, AlertasConfigContentHandler(alertas), parametros, InfoGR.getUserAgent(context),
                object : DownloadListener {
                    override fun onXMLReady(success: Boolean) {
                        if (success) {
                            // The default period is applied only after a successful download.
                            // itf_respuesta is notified either way, and it may fire before that
                            // follow-up request completes.
                            obtenerAlertasConfiguradas(context, alertas)
                        }
                        if (itf_respuesta != null) {
                            itf_respuesta.onXMLReady(success)
                        }
                    }

                    override fun onImagesReady() {}
                }
        )
        return true
    }

    internal fun obtenerAlertasConfiguradas(context: Context, alertas: AlertasConfig) {

        //Verifico que existan partes por configurar o habilitar...
        if (Utilities.isNullorEmpty(alertas.dias)) {
            //No existe periodo de alerta configurada... El dispositivo colocará una por default.
            val dataMan = Utils.getDataManager(context)
            val urlServicio = dataMan.getConfig("url_pn_ws") + "/" + dataMan.getConfig("pn_cpa")
            val idDispositivo = dataMan.getConfig("pn_id_disp")

            configuraPeriodoAlertas(
                    context, urlServicio,
                    idDispositivo, getIdAPP(context),
                    context.getString(R.string.plazaft), "127",
                    DEFAULT_HORA_INI, DEFAULT_HORA_FIN, TRUE
            )
        } else {
            // Existen configuraciones por parte del usuario... no hay necesidad de consultar y cargar una por default.
            configs = alertas
        }
    }

    /**
     * This always returns true. The registration result arrives asynchronously and is applied by
     * the internal overload, so the return value says nothing about success.
     */
    fun configuraDispositivo(context: Context, GCM_token: String?): Boolean {

        val grid = GRID.getStoredGRID(context)

        // The grid is read before the check, and a missing GRID or token makes this a no-op apart
        // from the Cierre call.
        Cierre.recuperarDatosSuscripcion(context)

        //Sin token o sin GRID no tiene caso enviar datos.
        if (!Utilities.isNullorEmpty(GCM_token) && !Utilities.isNullorEmpty(grid)) {
            val dataMan = Utils.getDataManager(context)
            val url_servicio = dataMan.getConfig("url_pn_ws") + "/" + dataMan.getConfig("pn_rd")
            var id_dispositivo = dataMan.getConfig("pn_id_disp")

            if (Utilities.isNullorEmpty(id_dispositivo)) {
                // "0" is sent when no id was stored yet, so the first registration still reaches
                // the service, which answers with the id to keep.
                id_dispositivo = "0"
            }

            val idPlaza = context.getString(R.string.plazaft)

            val parametros = Net.buildContentValues(
                    "idDispositivo", id_dispositivo,
                    "idAplicacion", getIdAPP(context),
                    "idAppInfoStats", dataMan.getConfig("idgrupo"),
                    "idPlaza", idPlaza,
                    "registrationId", GCM_token,
                    "usuario", Cierre.usuarioInfostats,
                    "grid", grid,
                    "udid1", InfoGR.createDeviceID(context),
                    "uniqueID", GRIDInstallation.id(context),
                    "macAddress", App.getMacAddress(context),
                    "friendlyName", Build.MODEL,
                    "ip", App.IP,
                    "versionApp", InfoGR.getVersionName(context),
                    "versionOS", Build.VERSION.SDK_INT.toString(),
                    "modelo", Build.MODEL,
                    "marca", Build.BRAND,
                    "userAgent", InfoGR.getUserAgent(context)
            )
            val result = ContentValues()

            Net.downloadXML(url_servicio, Xml.Encoding.UTF_8, GCMContentHandler(result), parametros, InfoGR.getUserAgent(context),
                    object : DownloadListener {
                        override fun onXMLReady(success: Boolean) {
                            if (success) {
                                configuraDispositivo(context, result, idPlaza)
                            }
                        }

                        override fun onImagesReady() {}
                    }
            )
        }
        return true
    }

    internal fun configuraDispositivo(context: Context, parametros: ContentValues, idPlaza: String) {
        // The key may be absent from the reply. In that case the previous cdIdDispositivo is kept
        // and may be saved again below.
        if (parametros.containsKey(PARAM_IDDISP)) {
            cdIdDispositivo = parametros.getAsString("idDispositivo")
        }

        if (parametros.containsKey(PARAM_TIPO)) {
            cdTipo = parametros.getAsString("tipo")
        }

        //Solo se configura el dispositivo si el servicio devolvió un tipo válido.
        if (Utilities.isNumeric(cdTipo) && Integer.parseInt(cdTipo!!) > 0) {

            val dataMan = Utils.getDataManager(context)
            val urlServicio = dataMan.getConfig("url_pn_ws") + "/" + dataMan.getConfig("pn_cpa")

            // The id returned by the service is persisted before the follow-up calls, so later
            // runs send it instead of "0".
            dataMan.saveConfig("pn_id_disp", cdIdDispositivo, true)

            // se configura la noticia y el periodo de alertas...
            configurarAlertaNoticias(context, cdIdDispositivo, "1")

            configuraPeriodoAlertas(
                    context, urlServicio, cdIdDispositivo,
                    getIdAPP(context), idPlaza,
                    "127", DEFAULT_HORA_INI, DEFAULT_HORA_FIN, TRUE
            )
        }
    }

    /**
     * Configura la recepción de noticias del usuario.
     *
     * @param context        El contexto
     * @param id_dispositivo el identificador del dispositivo; si es vacío no se envía nada.
     * @param habilitado     si `habilitado = 1`, se activa la recepción, de lo contrario se desactiva.
     * @return siempre TRUE.
     */
    @JvmStatic
    fun configurarAlertaNoticias(context: Context?, id_dispositivo: String?, habilitado: String?): Boolean {
        val dataMan = Utils.getDataManager(context)
        val url_servicio = dataMan.getConfig("url_pn_ws") + "/" + dataMan.getConfig("pn_can")

        val parametros = Net.buildContentValues(
                PARAM_IDDISP, id_dispositivo,
                PARAM_IDAPP, getIdAPP(context), PARAM_HABILITADO, habilitado
        )
        val result = ContentValues()
        // Without a device id no request is made, but true is still returned.
        if (!Utilities.isNullorEmpty(id_dispositivo)) {
            // context must be non-null here, although the first use in getDataManager accepts
            // null.
            Net.downloadXML(url_servicio, Xml.Encoding.UTF_8, GCMContentHandler(result), parametros, InfoGR.getUserAgent(context!!),
                    object : DownloadListener {
                        override fun onXMLReady(success: Boolean) {
                            // Only tipo is kept from the reply. Its value replaces cdTipo for
                            // whichever flow reads it next.
                            if (success && result.containsKey(PARAM_TIPO)) {
                                cdTipo = result.getAsString("tipo")
                            }
                        }

                        override fun onImagesReady() {}
                    }
            )
        }
        return true
    }

    @JvmStatic
    fun getConfigs(): AlertasConfig {
        // Before any configuration has loaded, this returns a fresh empty AlertasConfig rather
        // than null. That object is not stored, so each call gets a new instance.
        return configs ?: AlertasConfig()
    }

    @JvmStatic
    fun requestFCMToken(context: Context) {
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val res = task.result
                    if (res != null) {
                        val FCMToken = res.token
                        if (!Utils.isNullOrEmpty(FCMToken)) {
                            // The token is stored before registering, so it survives even if the
                            // registration request fails.
                            Utils.getDataManager(context).saveConfig("pn_gcm_reg_token", FCMToken, true)
                            configuraDispositivo(context, FCMToken)
                        }
                    }
                })
    }

    /**
     * Configura el periodo de alertas del usuario
     * para la recepción de noticias.
     *
     * @param context        El contexto
     * @param url_servicio   La ruta del servicio que configura el periodo de alertas.
     * @param id_dispositivo el identificador del dispositivo.
     * @param id_aplicacion  el identificador de la aplicación.
     * @param id_plaza       el identificador de la plaza.
     * @param dias           los días del periodo de alertas.
     * @param hora_ini       la hora inícial del periodo de alertas.
     * @param hora_fin       la hora final del periodo de alertas.
     * @param habilitado     si habilitado = 1, entonces se activa la configuración, de lo contrario es
     * desactivada.
     * @return siempre TRUE.
     */
    @JvmStatic
    fun configuraPeriodoAlertas(context: Context?, url_servicio: String?,
                                id_dispositivo: String?, id_aplicacion: String?,
                                id_plaza: String?, dias: String?,
                                hora_ini: String?, hora_fin: String?, habilitado: String?): Boolean {

        val parametros = Net.buildContentValues(
                PARAM_IDDISP, id_dispositivo,
                PARAM_IDAPP, id_aplicacion,
                PARAM_IDPLAZA, id_plaza,
                PARAM_DIAS, dias,
                PARAM_HORAINI, hora_ini,
                PARAM_HORAFIN, hora_fin,
                PARAM_HABILITADO, habilitado
        )
        val result = ContentValues()
        // context!! throws when null, before any request is made.
        Net.downloadXML(url_servicio, Xml.Encoding.UTF_8, GCMContentHandler(result), parametros, InfoGR.getUserAgent(context!!),
                object : DownloadListener {
                    override fun onXMLReady(success: Boolean) {
                        if (success && result.containsKey(PARAM_TIPO)) {
                            cdTipo = result.getAsString("tipo")
                        }
                    }

                    override fun onImagesReady() {}
                }
        )
        return true
    }

    @JvmStatic
    fun getIdAPP(context: Context?): String {
        if (Utilities.isNullorEmpty(idApp)) {
            idApp = Utils.getDataManager(context).getConfig("pn_idapp")
        }
        // Cached after the first successful read; if the stored config is null, the next call
        // reads it again, and the `!!` throws on null.
        return idApp!!
    }
}
