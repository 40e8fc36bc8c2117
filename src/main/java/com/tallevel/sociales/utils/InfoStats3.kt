/*
 * Sends statistics hits. sendInfoStat builds an instance holding the module, source-publication
 * ID, date and note type, then send opens a connection on an IO coroutine and closes the reply
 * unread. getISUrl builds the query from data-manager config, device details and the current user,
 * then URL-encodes it. The companion's mReferrer and mGrid are shared by every hit: each URL build
 * records its module as the referrer for the next hit, and the GRID is loaded once and then
 * cached.
 */
package com.tallevel.sociales.utils

import android.content.Context
import android.net.Uri
import android.os.Build

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InfoStats3 {
    private val mContext: Context
    private val mIdModulo: String
    private val mIdFP: String
    private var mExtra: String? = null
    private val mFechaPub: String
    private val mTipo: String

    private constructor(
        context: Context,
        idModulo: String,
        idFP: String,
        fechaPublicacion: String?,
        isLibre: Boolean,
        extra: String?
    ) {
        mContext = context
        mIdModulo = idModulo
        mIdFP = idFP
        // A null date becomes empty, so grcfechapub is still sent, with no value.
        mFechaPub = fechaPublicacion ?: ""
        mTipo = if (isLibre) "0" else "1"
        mExtra = extra
    }

    /**
     * Delegates with a null extra and then assigns extra itself, so the result equals the main
     * constructor called with a null publication date.
     */
    private constructor(
        context: Context,
        idModulo: String,
        idFP: String,
        isLibre: Boolean,
        extra: String?
    ) : this(context, idModulo, idFP, null, isLibre, null) {
        mExtra = extra
    }

    private fun send(context: Context) {
        // Uses a new IO scope that nothing keeps or cancels, so the caller returns at once, and
        // errors are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            var connection: URLConnection? = null
            try {
                connection = Net.getConnection(
                    getISUrl(context),
                    null,
                    Net.buildContentValues("User-Agent", Utils.getUserAgent(mContext))
                )
                (connection as HttpURLConnection).connect()
                // Opening the stream waits for the server's response. The body is never read.
                val input = connection.inputStream
                input.close()
            } catch (e: AssertionError) {
                Log.w(TAG, "AE on stats hit " + e.message)
            } catch (e: IOException) {
                Log.w(TAG, "IOE on stats hit " + e.message)
            } catch (e: Exception) {
                Log.w(TAG, "Ex on stats hit " + e.message)
            } finally {
                // Runs on success and failure alike, including when getConnection threw and
                // connection is still null.
                Net.disconnect(connection)
            }
        }
    }

    private val appId: String
        get() {
            val dm = Utils.getDataManager(mContext)!!
            return dm.getConfig("idgrupo")
        }

    private val appVersion: String
        get() = Utils.getVersionName(mContext)

    private fun getISUrl(context: Context): String {
        val sb = StringBuilder(512)
        // appId, plazaId and urlIS re-read the data manager on each access, and the !! there
        // throws if no data manager is returned.
        sb.append("grcidapp=$appId")
        sb.append("&grcversionapp=$appVersion")
        sb.append("&grcidmodulo=$mIdModulo")
        sb.append("&grcidmoduloreferrer=$mReferrer")
        sb.append("&grcidplazaconsulta=$plazaId")
        sb.append("&grcidtcon=$mTipo")
        sb.append("&grcurl=null")
        sb.append("&grcidfp=$mIdFP")
        sb.append("&grcfechapub=$mFechaPub")
        sb.append("&grciddevicecategory=$deviceCategory")
        sb.append("&grcdevicemodel=$deviceModel")
        sb.append("&grcos=$operatingSystem")
        sb.append("&grcosversion=" + Build.VERSION.RELEASE)
        sb.append("&grcbrowser=null")
        sb.append("&grcuser=$usuario")
        sb.append("&grcid=null&grcipcliente=null")
        sb.append("&grid=${getGrid(context)}")

        // extra is appended as is, so it must start with "&" to form a separate field, as
        // getEdicion's output does.
        if (!Utilities.isNullorEmpty(mExtra)) sb.append(mExtra)

        val url = sb.toString()
        // Updated only after the query text is built. This hit still carries the previous module
        // as its referrer, and the next hit will carry this one.
        mReferrer = mIdModulo
        // &, = and : are kept literal so the field structure survives encoding. Spaces and quotes,
        // such as those in getEdicion's value, are percent-encoded.
        return urlIS + "?" + Uri.encode(url, "&=:")
    }

    private val plazaId: String
        get() {
            val dm = Utils.getDataManager(mContext)!!
            var plaza = dm.getConfig("idplaza")
            // Swaps plaza IDs 1 and 2. For example, config "1" is sent as "2". Any other value is
            // sent unchanged.
            if (plaza.equals("1", ignoreCase = true)) {
                plaza = "2"
            } else if (plaza.equals("2", ignoreCase = true)) {
                plaza = "1"
            }
            return plaza
        }

    private val urlIS: String
        get() {
            val dm = Utils.getDataManager(mContext)!!
            return dm.getConfig("url_is3")
        }

    /**
     * Tablets report category "2" and all other devices report "3".
     */
    private val deviceCategory: String
        get() = if (Screen.isTablet(mContext)) "2" else "3"

    private val deviceModel: String
        get() = Build.MODEL

    private val operatingSystem: String
        get() {
            val brand = Build.BRAND
            return if (brand.contains("BlackBerry")) "BlackBerry 10" else "Android"
        }

    /**
     * Prefers the InfoStats user, then the account name when an app token is also present, and
     * otherwise the device ID.
     */
    private val usuario: String
        get() = when {
            !Utilities.isNullorEmpty(Cierre.usuarioInfostats) -> Cierre.usuarioInfostats!!
            !Utilities.isNullorEmpty(Cierre.tokenApp) && !Utilities.isNullorEmpty(Cierre.nombreCuenta) -> Cierre.nombreCuenta!!
            else -> Utils.getDeviceID(mContext)
        }

    /**
     * The cache lives in the companion, so after the first lookup every instance reuses the stored
     * value. A null result is not cached and is retried on the next hit.
     */
    private fun getGrid(context: Context) = mGrid ?: GRID.getStoredGRID(context).also { mGrid = it }

    companion object {
        private const val TAG = "IS3"

        /**
         * Stays "0" until the first hit or an override sets it.
         */
        private var mReferrer = "0"
        private var mGrid: String? = null

        /**
         * Envia un hit de estadisticas a InfoStats3
         *
         * @param context
         * @param idModulo          ID del Modulo, ejem. "sociales-algo"
         * @param idFP              ID de fuente-publicacion
         * @param fechaPublicacion  fecha de publicacion; si es null se envia vacia
         * @param isLibre           true si es una nota libre (0: nota libre; 1: nota de paquete)
         * @param extra             Campos adicionales que se agregan al final de la consulta (separados por "&")
         */
        fun sendInfoStat(context:Context, idModulo:String, idFP:String, fechaPublicacion:String?, isLibre:Boolean, extra:String?) {
            InfoStats3(context, idModulo, idFP, fechaPublicacion, isLibre, extra).send(context)
        }

        fun getEdicion(context: Context): String {
            val dm = Utils.getDataManager(context)!!
            // A missing edition name yields an empty edition. A name such as "Norte" yields
            // "&grcd1='edicion: norte'", ready to pass as extra.
            val edicion = dm.getConfig("selectedSuburbanaNombre")?.lowercase(Utils.LOCALE_MX!!) ?: ""
            return "&grcd1='edicion: $edicion'"
        }

        fun overrideReferrer(referrer:String) {
            // A null or empty referrer leaves the current value unchanged.
            mReferrer = if (Utilities.isNullorEmpty(referrer)) mReferrer else referrer
        }
    }
}
