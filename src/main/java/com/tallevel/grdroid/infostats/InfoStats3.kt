/*
 * Builds a query string of app, device, user and content fields and sends it as a GET to a stats
 * url, off the main thread. The companion has two entry points. The first sendInfoStat builds an
 * instance without a context and calls execHttpGet, which replaces spaces and may use an alternate
 * base url. The second stores the context and goes through send and request. Both paths build the
 * query in getISUrl, which reads the shared referrer set by overrideReferrer.
 */
package com.tallevel.grdroid.infostats

import android.content.ContentValues
import android.content.Context
import android.os.Build
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InfoStats3 {

    /**
     * Set only by the context constructors; request() sends nothing while it is null, whereas
     * execHttpGet takes its context as an argument instead.
     */
    private var mContext: Context? = null
    private var mIdModulo: String? = null
    private var mIdFP: String? = null
    private var mFechaPub: String? = null
    private var mTipo: String? = null
    private var mBusqueda: String? = null
    private var mIdPartido: String? = null
    /**
     * Extra query text from the first constructor, appended after "&" with no encoding in
     * getISUrl.
     */
    private var mParams: String? = null
    private var mAlternateUrl: String? = null

    private constructor(idModulo: String?, idFP: String?, fechaPub: String?, isLibre: Boolean, params: String?, alternateUrl: String?) {
        this.mIdModulo = idModulo
        this.mIdFP = idFP
        // A null publication date is sent as an empty grcfechapub value, while other null fields
        // such as mIdFP are concatenated as the text null.
        this.mFechaPub = fechaPub ?: ""
        // isLibre true gives grcidtcon=0 and false gives grcidtcon=1.
        this.mTipo = if (isLibre) "0" else "1"
        this.mParams = params
        this.mAlternateUrl = alternateUrl
    }

    private constructor(context: Context?, idModulo: String?, idFP: String?, fechaPub: String?, isLibre: Boolean, textoBusqueda: String?) {
        this.mContext = context
        this.mIdModulo = idModulo
        this.mIdFP = idFP
        this.mFechaPub = fechaPub ?: ""
        this.mTipo = if (isLibre) "0" else "1"
        this.mBusqueda = textoBusqueda
    }

    /**
     * Delegates with no date and no search text, so a hit from this path carries the match id in
     * grcd1 instead.
     */
    private constructor(context: Context?, idModulo: String?, idFP: String?, isLibre: Boolean, idPartido: String?) : this(context, idModulo, idFP, null, isLibre, null) {
        this.mIdPartido = idPartido
    }

    private fun send() {
        CoroutineScope(Dispatchers.IO).launch {
            request()
        }
    }

    /**
     * Runs on the IO dispatcher from send(). Failures are only logged as warnings, so a lost hit
     * is never retried or reported to the caller.
     */
    private fun request() {
        mContext?.let { context ->
            val headers = ContentValues()
            // The User-Agent header is only added when InfoGR returns a non-empty value.
            if (!isNullorEmpty(InfoGR.getUserAgent(context))) {
                headers.put("User-Agent", InfoGR.getUserAgent(context))
            }
            try {
                SimpleRequest.get(InfoStatsVariables.getUrlInfoStats3(context) + getISUrl(context), headers)
            } catch (e: AssertionError) {
                Log.w(TAG, "AE on stats hit " + e.message)
            } catch (e: IOException) {
                Log.w(TAG, "IOE on stats hit " + e.message)
            } catch (e: Exception) {
                Log.w(TAG, "Ex on stats hit " + e.message)
            }
        }
    }

    /**
     * Builds the query starting with "?", so it is appended straight after the base url. Values
     * are concatenated without encoding.
     */
    private fun getISUrl(context: Context): String {
        val plazaId = getPlazaId(context)
        StringBuilder().apply {
            append("?grcidapp=" + GRPreferences.getIdGrupo(context))
            append("&grcversionapp=" + GRPreferences.getAppVersion(context))
            append("&grcidmodulo=" + this@InfoStats3.mIdModulo)
            // Reads the companion-wide referrer, which a caller sets through overrideReferrer
            // before triggering a hit.
            append("&grcidmoduloreferrer=" + mReferrer)
            append("&grcidplazaconsulta=$plazaId")
            append("&grcidtcon=" + this@InfoStats3.mTipo)
            append("&grcurl=null")
            append("&grcidfp=" + this@InfoStats3.mIdFP)
            append("&grcfechapub=" + this@InfoStats3.mFechaPub)
            append("&grciddevicecategory=" + getDeviceCategory(context))
            append("&grcdevicemodel=" + getDeviceModel())
            append("&grcos=" + getOS())
            append("&grcosversion=" + getOSVersion())
            append("&grcbrowser=null")
            append("&grcuser=" + getUsuario(context))
            append("&grcid=null&grcipcliente=null")
            append("&grid=" + getGrid(context))
            // Inserted as raw query text, so mParams should already be in name=value form.
            if (!isNullorEmpty(mParams)) {
                append("&$mParams")
            }
            if (!isNullorEmpty(this@InfoStats3.mBusqueda)) {
                append("&grcd1=busquedapalabras:")
                append(this@InfoStats3.mBusqueda)
            }
            if (!isNullorEmpty(mIdPartido)) {
                append("&grcd1=idpartido:$mIdPartido")
            }
            // Reads the credentials again after getUsuario did, and sends the user type as
            // estatuscx in grcd5.
            append("&grcd5=estatuscx:" + Cierre.getCredentials(context).userType)
        }.toString().run {
            // The referrer only applies to the next hit
            overrideReferrer("0")
            return this
        }
    }

    internal fun execHttpGet(context: Context?) {
        val headers = ContentValues()
        try {
            // Spaces in the whole query are the only characters replaced; for example, "busqueda
            // libre" becomes "busqueda%20libre". A null context throws here and is caught below,
            // so nothing is sent.
            URLEncoder(getISUrl(context!!)).run {
                if (!isNullorEmpty(InfoGR.getUserAgent(context))) {
                    headers.put("User-Agent", InfoGR.getUserAgent(context))
                }
                // A non-empty alternateUrl replaces the stored InfoStats 3 url as the base, and
                // the query is appended directly to whichever one is chosen.
                val url = if (!isNullorEmpty(mAlternateUrl)) {
                    mAlternateUrl
                } else {
                    InfoStatsVariables.getUrlInfoStats3(context)
                }
                SimpleRequest.get(url + this, headers)
                Log.d(TAG, "Hitting IS3 url: $url$this")
            }
        } catch (e: Exception) {
            // Catches every failure, including those from SimpleRequest, and logs it at error
            // level without telling the caller.
            Log.e(TAG, "ex Hitting IS3: " + e.message)
        }
    }

    // Plaza ids 1 and 2 are swapped for the stats service
    private fun getPlazaId(context: Context): String {
        // A stored plaza id other than 1 or 2, for example 5, passes through unchanged; a null id
        // makes the !! below throw.
        var plazaId = GRPreferences.getPlazaId(context)
        if (plazaId == "1") {
            plazaId = "2"
        } else if (plazaId == "2") {
            plazaId = "1"
        }
        return plazaId!!
    }

    private fun getDeviceCategory(context: Context): String {
        // Tablets report category 2 and every other device reports 3.
        return if (Screen.isTablet(context)) "2" else "3"
    }

    private fun getDeviceModel(): String {
        return Build.MODEL.replace(("^[a-zA-Z0-9_]*$").toRegex(), "")
    }

    private fun getOS(): String {
        // Any brand containing BlackBerry is reported as BlackBerry 10, and every other brand as
        // Android.
        return if (Build.BRAND.contains("BlackBerry")) "BlackBerry 10" else "Android"
    }

    private fun getOSVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * Chooses the user in this order: the stored infostats user, then the account name (only while
     * an app token is also set), then a device id. It falls back to an empty string when
     * createDeviceID returns null.
     */
    private fun getUsuario(context: Context): String {
        val credentials = Cierre.getCredentials(context)
        var usuario: String? = credentials.usuarioInfostats
        return if (!isNullorEmpty(usuario)) {
            usuario!!
        } else if (!isNullorEmpty(Cierre.tokenApp)
                && !isNullorEmpty(Cierre.nombreCuenta)) {
            Cierre.nombreCuenta!!
        } else {
            InfoGR.createDeviceID(context) ?: ""
        }
    }

    private fun getGrid(context: Context): String? {
        return GRID.getStoredGRID(context)
    }

    private fun URLEncoder(data: String): String {
        // Replaces only spaces with %20; characters such as & or = inside values pass through and
        // can change how the query is split.
        return data.replace(SPACE, HEX_SPACE)
    }

    companion object {

        private const val TAG = "InfoStats3"
        private const val SPACE = " "
        private const val HEX_SPACE = "%20"

        /**
         * Shared by every InfoStats3 hit. It starts at 0, the same value getISUrl restores after
         * each build.
         */
        private var mReferrer = "0"

        /**
         * Use this method to send events to the InfoStats 3.0 service. This method runs in a separate thread.
         * Apart from replacing spaces, parameters are not encoded by this method and need to be encoded
         * by the caller if necessary.
         *
         * @param context The context, to be used to fetch user information from Preferences.
         * @param idModulo The module name.
         * @param idFP The content id of whatever is being sent to the service. If null or empty, nothing is sent.
         * @param textoBusqueda Appended as-is to the query string when not empty.
         * @param alternateUrl Base url used instead of the stored InfoStats 3 url when not empty.
         */
        @JvmStatic
        @JvmOverloads
        fun sendInfoStat(
                context: Context,
                idModulo: String, idFP: String?,
                fechaPub: String?, isLibre: Boolean,
                textoBusqueda: String?,
                alternateUrl: String? = null
        ) {
            // Validation and the request both run on the IO dispatcher, so this returns
            // immediately and the caller never learns whether the hit succeeded.
            CoroutineScope(Dispatchers.IO).launch {
                if (isNullorEmpty(idFP)) {
                    Log.e(TAG, "sendInfoStat() HitIS3 incorrecto!, idModulo:$idModulo,idFP:$idFP,fechaPub:$fechaPub,isLibre:$isLibre")
                } else {
                    // textoBusqueda goes into the params slot, so it reaches the query as raw "&"
                    // text rather than as grcd1 search words.
                    InfoStats3(idModulo, idFP!!, fechaPub, isLibre, textoBusqueda, alternateUrl).execHttpGet(context)
                    // Logged once execHttpGet returns, which also happens when it has caught and
                    // logged a failure.
                    Log.i(TAG, "sendInfoStat() HitIS3, idModulo:$idModulo,idFP:$idFP,fechaPub:$fechaPub,isLibre:$isLibre")
                }
            }
        }

        @JvmStatic
        fun sendInfoStat(context: Context, idModulo: String, idFP: String, isLibre: Boolean, partidoId: String) {
            // This path stores the context and sends through request(), which hits the stored
            // InfoStats 3 url plus getISUrl with no space replacement.
            InfoStats3(context, idModulo, idFP, isLibre, partidoId).send()
        }

        /**
         * A null referrer is ignored and keeps the current value; otherwise the value is used by
         * the next getISUrl call from any instance.
         */
        fun overrideReferrer(referrer: String?) {
            if (referrer != null) {
                mReferrer = referrer
            }
        }
    }
}
