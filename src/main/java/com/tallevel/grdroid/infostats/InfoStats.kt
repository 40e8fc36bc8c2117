package com.tallevel.grdroid.infostats

import android.content.Context
import android.os.Build

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Utilizada para enviar datos al servidor de estadisticas
 * con la finalidad de tener la estadistica de las pantallas visitadas.
 */
class InfoStats private constructor(
    ctx: Context, private var grcuser: String?, // AD_ID de dispositivo android.
    private val grcidcom: String, private val grcidgrupo: String,
    private val grcidelem: String, private val grcidcat: String,
    private val grcidsubc: String, url: String, private val grctit: String,
) {
    private val grcidfte: String
    private val grcidtcon: String
    private val uRLdata: String // ruta de la nota, seccion, columna, etc

    /**
     *
     * @param ctx contexto de la aplicacion
     * @param grcuser obtenido de GRPreferences.getAndroidDeviceId
     * @param grcidcom obtenido de InfoStatsVariables
     * @param grcidgrupo obtenido de GRPreferences.getIdGrupo
     * @param grcidelem obtenido de InfoStatsVariables
     * @param grcidcat categoria de la nota, seccion, columna, etc.
     * @param grcidsubc subcategoria de la nota, tipo: seccion, columna, ixp, etc.
     * @param url ruta de la nota, seccion, columna, etc.
     * @param grctit Titulo de la nota, de la seccion, columna, etc.
     */
    init {
        // The infostats user from the stored credentials takes priority; the device id passed in
        // as grcuser is always overwritten here, and the !! throws if no credentials are stored.
        val idUsuario = Cierre.getCredentials(ctx)!!.usuarioInfostats
        if (Utilities.isNullorEmpty(idUsuario)) {
            val nombreCuenta = Cierre.nombreCuenta
            // The account name is used only when both the app token and the name are present;
            // otherwise the identifier falls back to GRPreferences.getUid1.
            this.grcuser = if (Utilities.isNullorEmpty(Cierre.tokenApp) ||
                Utilities.isNullorEmpty(nombreCuenta)
            ) GRPreferences.getUid1(ctx)
            else nombreCuenta
        } else {
            this.grcuser = idUsuario
        }
        this.grcidfte = "1"
        this.grcidtcon = "2"
        // Only the first... every ".htm" occurrence is replaced, so "/nota.htm" is sent as
        // "/nota.xml" and "/a.html" as "/a.xmll".
        this.uRLdata = url.replace(".htm", ".xml")
    }

    /**
     * Ejecuta la peticion HTTP que registra la estadistica.
     * @param context El contexto de la aplicación.
     */
    internal fun execHttpGet(context: Context) {
        try {
            val app = GRPreferences.getAppName(context)
            val appV = GRPreferences.getAppVersion(context)
            val disp = Build.DEVICE
            val marc = Build.PRODUCT
            val model = Build.MODEL
            val version = Build.VERSION.RELEASE
            val grid = GRID.getStoredGRID(context)
            var url = "?grcuser=$grcuser&grcsesion=null&grcidcom=$grcidcom&grcfrom=null&grcfecha=null&grcidfte=$grcidfte&grcidgrupo=$grcidgrupo&grcidelem=$grcidelem&grcidcat=$grcidcat&grcidsubc=$grcidsubc&grcidtcon=$grcidtcon&grcliga=$uRLdata&grctit=$grctit&grcautornota=null&grcjver=null"
            url += "&grcDisp1=" + GRPreferences.getUid1(context)
            url += "&grcDisp2=" + GRPreferences.getUid2(context)
            url += "&grcDisp3=$grid"
            // Only spaces become %20; the query is otherwise unescaped, so '&', '=' or '#' inside
            // a title, category or path would split or cut the parameters.
            url = URLEncoder(url)
            val isTablet = if (Screen.isTablet(context)) "1" else "0"
            var user = SEP + appV + SEP + disp + COMMA + marc + COMMA +
                    model + COMMA + Screen.getResolucion(context) + COMMA +
                    isTablet + SEP + "Android" + SEP + version
            // Spaces become '+' before encoding, so URLEncoder turns them into "%2B" rather than
            // "+"; the app name is prefixed with no separator, e.g.
            // "App/1.0/dev,prod,model,res,0/Android/13".
            user = URLEncoder.encode(app + user.replace(SPACE, "+"), "utf-8")
            val headers = Net.buildContentValues("User-Agent", user)
            // The base address is prepended after space-escaping, so it is never altered by the
            // replacement.
            url = InfoStatsVariables.getUrlInfoStats(context) + url
            SimpleRequest.get(url, headers)
        } catch (e: Exception) {
            Log.e(TAG, "execHttpGet(): " + e.message)
        }
    }

    /**
     * Shadows java.net.URLEncoder only for unqualified calls; the qualified URLEncoder.encode
     * below still reaches the JDK class.
     */
    private fun URLEncoder(data: String): String = data.replace(SPACE, HEX_SPACE)

    companion object {
        private const val TAG = "InfoStats"

        // Caracteres/URL a reemplazar
        private const val URL_IS = "http://estadisticas.example/hit20.tif"
        private const val SPACE = " "
        private const val HEX_SPACE = "%20"
        private const val SEP = "/"
        private const val COMMA = ","

        /**
         *
         * @param context      Contexto de la aplicacion
         * @param descripcion  la descripcion del pixel
         * @param categoria    categoria de la nota, seccion, columna, etc.
         * @param subCategoria subcategoria de la nota, tipo: seccion, columna, ixp, etc.
         * @param url          ruta de la nota, seccion, columna, etc.
         */
        fun sendInfoStat(
            context: Context, descripcion: String,
            categoria: String, subCategoria: String, url: String,
        ) {
            // Each call starts a new unscoped IO coroutine, so the request outlives the caller and
            // nothing cancels it; a failed lookup below is caught and logged inside the coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    InfoStats(
                        ctx = context,
                        grcuser = GRPreferences.getAndroidDeviceId(context),
                        grcidcom = InfoStatsVariables.getGrcIdCom(context),
                        grcidgrupo = GRPreferences.getIdGrupo(context)!!,
                        grcidelem = InfoStatsVariables.getGrcIdElem(context),
                        grcidcat = categoria,
                        grcidsubc = subCategoria,
                        url = url,
                        grctit = descripcion
                    ).execHttpGet(context)
                } catch (e: Exception) {
                    Log.e(TAG, "sendInfoStat(): " + e.message)
                }
            }
        }
    }
}
