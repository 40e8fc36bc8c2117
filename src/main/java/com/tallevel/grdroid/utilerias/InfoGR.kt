/*
 * Builds and caches strings that identify the device and app: a user-agent line, padded device
 * IDs, the app version and a cleaned-up model name. Most getters compute their value on the first
 * call and keep it in a private field of this object for the rest of the process, so the Context
 * passed to later calls is ignored. The user agent combines the version name with screen data from
 * Screen, and the device IDs fall back to GRID when ANDROID_ID is empty. Several results have
 * every "<" removed before they are stored.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets

object InfoGR {
    private const val USER_LENGTH = 21
    private const val ID2_LENGTH = 27
    private const val TAG = "InfoGR"
    private const val ZERO = "0"

    /**
     * Cached results; each getter recomputes only when its test (Utilities.isNullorEmpty, null, or
     * 0 for versionCode) finds the field unset.
     */
    private var dvc1: String? = null
    private var dvc2: String? = null
    private var versionName: String? = null
    private var versionCode = 0
    private var userAgent: String? = null
    private var model: String? = null

    fun getModel(): String? {
        if (Utilities.isNullorEmpty(model)) {
            model = Build.MODEL
            model = model!!.replace("<".toRegex(), "")
        }
        return model
    }

    @JvmStatic
    fun getUserAgent(context: Context): String? {
        // Example: version 2.3, device d, product p, model M, a phone screen of 1080 by 2340 gives
        // "Android/2.3/d,p,M,1080x2340,0/Android/" followed by the release; x is always the
        // shorter side, so orientation does not change the text.
        if (userAgent == null) {
            val version = getVersionName(context)
            val device = Build.DEVICE
            val product = Build.PRODUCT
            val model = Build.MODEL
            val systemVersion = Build.VERSION.RELEASE
            val tablet = if (Screen.isTablet(context)) "1" else "0"
            val y = max(Screen.getHeight(context), Screen.getWidth(context))
            val x = min(Screen.getHeight(context), Screen.getWidth(context))
            val buffer =
                ("Android/" + version + "/" + device + "," + product + "," + model + ","
                        + x + "x" + y + "," + tablet + "/Android/" + systemVersion)
            userAgent = buffer
            userAgent = userAgent!!.replace("<".toRegex(), "")
        }
        return userAgent
    }

    @JvmStatic
    fun createDeviceID(ctx: Context): String? {
        if (Utilities.isNullorEmpty(dvc1)) {
            var androidId = Settings.Secure.getString(ctx.applicationContext.contentResolver,
                    Settings.Secure.ANDROID_ID)

            if (Utilities.isNullorEmpty(androidId)) androidId = GRID.getUniqueID(ctx)

            var deviceModel = Build.MODEL
            val userLength: Int
            // The ID is ANDROID_ID cut or left-padded with "0" to 21 characters, followed by the
            // model cut or left-padded to 6, for 27 characters before removals. Example: a
            // 16-character id gets five zeros, and model "AB 12345" becomes "AB 123", then
            // "AB_123".
            if (androidId.length > USER_LENGTH) {
                androidId = androidId.substring(0, USER_LENGTH)
                userLength = 0
            } else userLength = USER_LENGTH - androidId.length

             var userStrBuilder = StringBuilder()

            for (i in 0..<userLength) userStrBuilder.append(ZERO)
             var userStr = userStrBuilder
                    .append(androidId).toString()
            if (deviceModel.length > 6) deviceModel = deviceModel.substring(0, 6)
            val userModelLength = 6 - deviceModel.length
            userStrBuilder = StringBuilder()
            for (i in 0..<userModelLength) userStrBuilder.append(ZERO)
            val modelStrBuilder = userStrBuilder.append(deviceModel)
            val modelStr = modelStrBuilder.toString()
            userStr += modelStr
            // Spaces become underscores before "<" is stripped, so stripping can leave the result
            // shorter than 27 characters.
            userStr = userStr.replace(" ".toRegex(), "_")
            userStr = userStr.replace("<".toRegex(), "")

            // Stores the id after the 21-character cut but without the zero padding or model
            // suffix.
            GRPreferences.setAndroidDeviceId(ctx, androidId)
            dvc1 = userStr
        }
        return dvc1
    }

    @JvmStatic
    fun createDeviceIDGRApps(ctx: Context): String {
        var android_id = Settings.Secure.getString(ctx.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID)

        // Same source and 21-character cut as createDeviceID, but with no padding, no model suffix
        // and no caching; a shorter id is returned unchanged.
        if (Utilities.isNullorEmpty(android_id)) android_id = GRID.getUniqueID(ctx)
        if (android_id.length > USER_LENGTH) android_id = android_id.substring(0, USER_LENGTH)

        return android_id
    }

    @JvmStatic
    fun createDeviceID2(context: Context): String? {
        if (Utilities.isNullorEmpty(dvc2)) {
            var macAddress: String?
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            @Suppress("DEPRECATION")
            val wifiInfo = wifiManager?.getConnectionInfo()
            macAddress = wifiInfo?.getMacAddress()

            // The literal NOTGET is cached when no MAC is read, and because it is not empty it is
            // never retried.
            if (Utilities.isNullorEmpty(macAddress)) macAddress = "NOTGET"
            else {
                macAddress = macAddress!!.replace(":".toRegex(), "")
                // Colons are removed and the rest is left-padded with "0" to 27 characters; a
                // 17-character MAC leaves 12 hex digits and gains 15 zeros, while a longer value
                // is kept uncut.
                var faltan = ID2_LENGTH - macAddress.length
                while (faltan > 0) {
                    macAddress = ZERO + macAddress
                    faltan--
                }
            }

            dvc2 = macAddress
        }
        return dvc2
    }

    @JvmStatic
    fun getVersionName(ctx: Context): String? {
        if (Utilities.isNullorEmpty(versionName)) {
            // If the package lookup fails, the version saved in GRPreferences is used instead; a
            // null or empty result leaves the cache unset, so the lookup runs again on the next
            // call.
            try {
                versionName = ctx.packageManager
                    .getPackageInfo(ctx.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = GRPreferences.getAppVersion(ctx)
                Log.e(TAG, "getVersionName() NameNotFoundException, Message: " + e.message)
            }
        }
        return versionName
    }

    @JvmStatic
    fun getVersionCode(ctx: Context): Int {
        // Zero marks the code as unread; a failed lookup stores 1, which is kept from then on.
        if (versionCode == 0) {
            try {
                versionCode =
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                versionCode = 1
                Log.e(TAG, "getVersionCode() NameNotFoundException, Message: " + e.message)
            }
        }
        return versionCode
    }

    /**
     * Recomputed on every access from the cached model name.
     */
    val modelToLongString: String
        get() = convertToNumbers(getModel())

    /**
     * Appends the decimal value of each of the first str.length bytes of the UTF-8 encoding, e.g.
     * "AB" gives "6566"; null gives an empty string. Bytes are signed, so a byte above 127 adds a
     * negative number with its minus sign.
     */
    private fun convertToNumbers(str: String?): String {
        var nombre = ""
        if (str != null) {
            val cadena = str.toByteArray(Charsets.UTF_8)
            val tamCadena = str.length

            for (i in 0..<tamCadena) nombre+= cadena[i].toInt()
        }
        return nombre
    }

    /**
     * Not cached: Build is read on every call, and the text begins with two line breaks followed
     * by manufacturer and model, OS release, app name and version.
     */
    @JvmStatic
    fun deviceInformation(appname: String, version: String): String =
                "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + appname + " " + version
}
