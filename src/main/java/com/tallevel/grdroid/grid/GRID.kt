/*
 * Obtains and keeps the device's GRID from a web service. authGetSyncGRID posts an XML list of
 * identifiers built by getGRIDParams and gathers the reply's elements through GRIDContentHandler.
 * It then stores the GRID, error and date in GRIDPreferences slots 0-2 and in database config
 * entries. A counter in slot 3 lets failed calls fall back to the stored GRID until it drops below
 * zero, when all stored copies are cleared; slot 4 holds the counter's reset value. Identifiers
 * are cached in object fields. requestGRID returns a parsed reply without storing it.
 */
package com.tallevel.grdroid.grid

import android.content.ContentValues
import android.content.Context
import android.util.Xml

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.database.DatabaseUtils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Static utility class for processing GRID.
 *
 */
object GRID {

    // ==================================================================
    // region Constants
    // ==================================================================
    private const val TAG = "GRID"
    private const val TAG_GRID = "GRID"
    private const val TAG_ERROR = "Error"
    private const val TAG_FECHA = "Fecha"
    private const val VAL_GRID = "grid"
    private const val VAL_GRID_FECHA = "grid_fecha"
    // ==================================================================
    // endregion Constants
    // ==================================================================

    // ==================================================================
    // region Fields
    // ==================================================================
    private var fName = ""
    /**
     * The GRID sent with each request. It is loaded lazily from storage, replaced by each reply
     * with elements, and set to null when retries run out, so the next read reloads it.
     */
    private var GRIDResult: String? = null
    private var mcAddress: String? = null
    private var direccionIP: String? = null
    private var sID: String? = null
    private var uID1: String? = null
    private var fechaResult: String? = null
    /**
     * Copy of preferences slot 3, reread at the start of each authGetSyncGRID call.
     */
    private var intentosRestantes = 0
    // ==================================================================
    // endregion Fields
    // ==================================================================

    // ==================================================================
    // region Getters
    /**
     * Gets the stored GRID date.
     *
     * @param context
     * @return The stored GRID date, if available, null otherwise.
     */
    private fun getStoredDateGRID(context: Context): String? {
        val dataManager = DatabaseUtils.getDataManager(context)
        var res: String? = null
        if (dataManager != null) {
            val data = dataManager.getConfig(VAL_GRID_FECHA)
            if (data != null) {
                res = data[0]
            }
        }
        // Slot 2 is used only when the database gives null. An empty database value, as written
        // when retries run out, is returned as is.
        if (res == null) {
            res = GRIDPreferences.getGRID(context, 2)
        }
        return res
    }

    /**
     * Gets the stored GRID.
     *
     * @param context
     * @return The stored GRID, if available, an empty string otherwise.
     */
    @JvmStatic
    fun getStoredGRID(context: Context?): String {
        val dataManager = DatabaseUtils.getDataManager(context)
        val data = dataManager?.getConfig(VAL_GRID)
        var res: String? = if (dataManager != null && data != null) data[0] else null
        // Unlike the date lookup, an empty database value also falls back to preferences slot 0.
        if (res.isNullOrEmpty()) {
            res = GRIDPreferences.getGRID(context, 0)
        }
        return res
    }

    /**
     * Gets the uId encoded with UTF-8.
     *
     * @param context
     * @return The uId1 encoded with UTF-8, an empty string otherwise.
     */
    private fun getUID1(context: Context): String {
        try {
            // The encoded device ID is cached in uID1. If UTF-8 encoding fails, the raw ID is
            // cached instead.
            if (Utilities.isNullorEmpty(uID1)) {
                uID1 = URLEncoder.encode(InfoGR.createDeviceID(context), "UTF-8")
            }
        } catch (e: UnsupportedEncodingException) {
            uID1 = InfoGR.createDeviceID(context)
        }
        return uID1 ?: ""
    }

    /**
     * Gets the current GRID.
     *
     * @param context
     * @return The current GRID.
     */
    private fun getCurrentGRID(context: Context): String {
        // Loaded from storage only while null. Once set, later storage changes are not seen until
        // authGetSyncGRID replaces or clears it.
        if (GRIDResult == null) {
            GRIDResult = getStoredGRID(context)
        }
        return GRIDResult!!
    }

    /**
     * Gets the MAC address.
     *
     * @param context
     * @return The MAC address.
     */
    private fun getMacAddress(context: Context): String {
        // Read once, then reused for the rest of the process; the IP getter below works the same
        // way.
        if (mcAddress == null) {
            mcAddress = App.getMacAddress(context)
        }
        return mcAddress!!
    }

    private val ipAddress: String
        /**
         * Gets the IP address.
         *
         * @return The IP address.
         */
        get() {
            if (direccionIP == null) {
                direccionIP = App.IP
            }
            return direccionIP!!
        }

    /**
     * Gets the friendly name.
     */
    private fun getFName(): String {
        // The model name is URL-encoded before it goes into the request. If encoding fails it
        // falls back to the raw model, or to an empty string when there is none.
        if (Utilities.isNullorEmpty(fName)) {
            try {
                fName = URLEncoder.encode(InfoGR.getModel(), "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "UnsupportedEncodingException, Message: " + e.message)
                fName = InfoGR.getModel() ?: ""
            }
        }
        return fName
    }

    /**
     * Gets the current GRID date.
     *
     * @param context
     * @return The current GRID date.
     */
    private fun getCurrentDateGRID(context: Context): String {
        if (fechaResult == null) {
            fechaResult = getStoredDateGRID(context)
        }
        return fechaResult!!
    }

    /**
     * Gets the unique ID for this application device
     *
     * @return A randomly generated UUID or one previously generated
     */
    @JvmStatic
    fun getUniqueID(context: Context): String {
        // Lookup order: GRIDInstallation.id, then the UniqueID profile entry, then a new random
        // UUID. The new UUID is saved to that entry so it is found the next time the installation
        // id is empty.
        if (sID == null) {
            sID = GRIDInstallation.id(context)
        }
        if (sID.isNullOrEmpty()) {
            sID = GRPreferences.getProfileData(context, "UniqueID")
            if (sID.isNullOrEmpty()) {
                sID = GRIDInstallation.getRandomUUID()
                GRPreferences.setProfileData(context, "UniqueID", sID)
            }
        }
        return sID!!
    }
    // ==================================================================
    // endregion Getters
    // ==================================================================

    // ==================================================================
    // region Methods
    // ==================================================================
    /**
     * Resets the GRID tries.
     *
     * @param context
     */
    private fun resetIntentosRestantes(context: Context?) {
        // Slot 4 holds the number of retries to grant, and 5 is the fallback passed to coarseInt.
        // The result is written to slot 3, where authGetSyncGRID reads it.
        val temp = GRIDPreferences.getGRID(context, 4)
        intentosRestantes = Utilities.coarseInt(temp, 5)
        GRIDPreferences.setGRID(context, 3, intentosRestantes.toString())
    }

    /**
     * Gets a new GRID.
     * Note: Uses synchronous approach getting the GRID.
     *
     * @param context
     * @return true if a GRID is available, false otherwise.
     */
    fun authGetSyncGRID(context: Context): Boolean {
        val res: Boolean
        val temp = GRIDPreferences.getGRID(context, 3)
        // When coarseInt falls back to 0, the first failed call drops the counter to -1 and clears
        // the stored GRID.
        intentosRestantes = Utilities.coarseInt(temp, 0)
        // The GRID WS url from the config (stored by GRDroid.setConfigParams), or the bundled one
        // until a config has been stored.
        val url = GRIDPreferences.getGRID(context, GRIDPreferences.URL)
            .ifEmpty { context.resources.getString(R.string.url_wsgrid) }
        val v = ContentValues()
        val post: ContentValues =
            Net.buildContentValues("parametros", getGRIDParams(context))
        // When a log URL is configured, both the posted parameters and the parsed reply are sent
        // to it.
        val logUrl = Cierre.getValue(context, "url_log_request")
        Log.i(TAG, "authGetSyncGRID() urlLogRequest:$logUrl")
        if (logUrl != null) {
            Utilities.logHttpRequest(context, logUrl, "?DatosAppRequest=1&and&", post)
        }
        Net.downloadSyncXML(
            url, Xml.Encoding.UTF_8,
            GRIDContentHandler(v), post, null
        )
        if (logUrl != null) {
            Utilities.logHttpRequest(
                context, logUrl,
                "?DatosAppResponse=1&and&UID1=" + getUID1(context) + "&", v
            )
        }
        // An empty result means no element was parsed, because the handler records every element
        // it sees. Example: with slot 3 at 2, the first two failures leave 1 and 0 and return the
        // stored GRID. The third makes it -1, clears every copy and returns false.
        if (v.size() == 0) {
            intentosRestantes--
            if (intentosRestantes >= 0) {
                // Se comprueba que sigan quedando intentos para devolver el
                // ultimo GRID conocido y seguir intentando ante nuevas llamadas
                GRIDResult = getStoredGRID(context)
                res = true
            } else {
                // Si se agotaron los intentos se borra el GRID del dispositivo
                GRIDResult = null
                fechaResult = null
                GRIDPreferences.deleteGRID(context, 0)
                GRIDPreferences.deleteGRID(context, 1)
                GRIDPreferences.deleteGRID(
                    context,
                    2
                )
                val dataManager = DatabaseUtils.getDataManager(context)
                dataManager?.saveConfig(VAL_GRID, "", true)
                val dataManager2 = DatabaseUtils.getDataManager(context)
                dataManager2?.saveConfig(VAL_GRID_FECHA, "", true)
                res = false
            }
            // The counter is persisted, so it carries over between calls. After exhaustion it
            // keeps falling until a reply without Error resets it.
            GRIDPreferences.setGRID(context, 3, intentosRestantes.toString())
        }
        else {
            // A reply with an Error but no GRID still returns true. Nothing is stored, and
            // GRIDResult becomes null, so the next request reloads the stored GRID.
            GRIDResult = v.getAsString(TAG_GRID)
            val codeError = v.getAsString(TAG_ERROR)
            fechaResult = v.getAsString(TAG_FECHA)
            if (!Utilities.isNullorEmpty(GRIDResult)) {
                // El nuevo GRID se guarda en las preferencias
                GRIDPreferences.setGRID(context, 0, GRIDResult)
                GRIDPreferences.setGRID(context, 1, codeError)
                GRIDPreferences.setGRID(context, 2, fechaResult)
                //El nuevo GRID se almacena en la base de datos
                val dataManager = DatabaseUtils.getDataManager(context)
                dataManager?.saveConfig(VAL_GRID, GRIDResult, true)
                val dataManager2 = DatabaseUtils.getDataManager(context)
                dataManager2?.saveConfig(VAL_GRID_FECHA, fechaResult, true)
            }
            // Only a reply whose Error is absent or empty restores the retry budget. A reply with
            // an error leaves the counter unchanged.
            if (Utilities.isNullorEmpty(codeError)) {
                resetIntentosRestantes(context)
            }
            res = true
        }
        return res
    }

    private fun getGRIDParams(context: Context): String {
        val strPrms = ("<ParametrosWS>" +
                "<Parametro><nombre>IdApp</nombre><valor>" + GRPreferences.getIdGrupo(context) + "</valor></Parametro>" +
                "<Parametro><nombre>UID1</nombre><valor>" + getUID1(context) + "</valor></Parametro>" +
                "<Parametro><nombre>GRID</nombre><valor>" + getCurrentGRID(context) + "</valor></Parametro>" +
                "<Parametro><nombre>McAddress</nombre><valor>" + getMacAddress(context) + "</valor></Parametro>" +
                "<Parametro><nombre>FName</nombre><valor>" + getFName() + "</valor></Parametro>" +
                "<Parametro><nombre>Resolucion</nombre><valor>" + Screen.getResolucion(context) + "</valor></Parametro>" +
                "<Parametro><nombre>IP</nombre><valor>" + ipAddress + "</valor></Parametro>" +
                "<Parametro><nombre>VersionApp</nombre><valor>" + InfoGR.getVersionName(context) + "</valor></Parametro>" +
                "<Parametro><nombre>Agente</nombre><valor>" + InfoGR.getUserAgent(context) + "</valor></Parametro>" +
                "<Parametro><nombre>UniqueID</nombre><valor>" + getUniqueID(context) + "</valor></Parametro>" +
                "<Parametro><nombre>Fecha</nombre><valor>" + getCurrentDateGRID(context) + "</valor></Parametro>" +
                "</ParametrosWS>")

        // Removes every occurrence of the text null, which concatenation produces for null values.
        // The removal applies anywhere in the string, including inside other values.
        return strPrms.replace("null", "")
    }

    fun requestGRID(
        context: Context,
        url: String?, previousGrid: String?,
        previousFecha: String?
    ): GRIDResponse {
        // Sends the same parameters as authGetSyncGRID but stores nothing, apart from the
        // identifiers cached while building them.
        val gridResponse = GRIDResponse()


        val strPrms = ("<ParametrosWS>" +
                "<Parametro><nombre>IdApp</nombre><valor>" + GRPreferences.getIdGrupo(context) + "</valor></Parametro>" +
                "<Parametro><nombre>UID1</nombre><valor>" + getUID1(context) + "</valor></Parametro>" +
                "<Parametro><nombre>GRID</nombre><valor>" + getCurrentGRID(context) + "</valor></Parametro>" +
                "<Parametro><nombre>McAddress</nombre><valor>" + getMacAddress(context) + "</valor></Parametro>" +
                "<Parametro><nombre>FName</nombre><valor>" + getFName() + "</valor></Parametro>" +
                "<Parametro><nombre>Resolucion</nombre><valor>" + Screen.getResolucion(context) + "</valor></Parametro>" +
                "<Parametro><nombre>IP</nombre><valor>" + ipAddress + "</valor></Parametro>" +
                "<Parametro><nombre>VersionApp</nombre><valor>" + InfoGR.getVersionName(context) + "</valor></Parametro>" +
                "<Parametro><nombre>Agente</nombre><valor>" + InfoGR.getUserAgent(context) + "</valor></Parametro>" +
                "<Parametro><nombre>UniqueID</nombre><valor>" + getUniqueID(context) + "</valor></Parametro>" +
                "<Parametro><nombre>Fecha</nombre><valor>" + getCurrentDateGRID(context) + "</valor></Parametro>" +
                "</ParametrosWS>")

        Net.downloadSyncXML(
            url, Xml.Encoding.UTF_8, GRIDContentHandler(gridResponse),
            Net.buildContentValues("parametros", strPrms), null
        )
        // When the first reply has an Error and no GRID, the request is repeated once into the
        // same response object. Fields the second reply lacks keep their first values.
        if (Utilities.isNullorEmpty(gridResponse.grid) && !Utilities.isNullorEmpty(gridResponse.error)) {
            Net.downloadSyncXML(
                url, Xml.Encoding.UTF_8,
                GRIDContentHandler(gridResponse), Net.buildContentValues("parametros", strPrms), null
            )
        }
        return gridResponse
    }
    // ==================================================================
    // endregion Methods
    // ==================================================================
}
