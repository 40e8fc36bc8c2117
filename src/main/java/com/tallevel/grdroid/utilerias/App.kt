/*
 * Collects device and app helpers: platform detection, install and last-run timestamps kept in a
 * SharedPreferences file, Spanish-language date strings, duration and date formatting, network
 * identifiers and process termination. CheckFirstInstall, setLastTimeRun and resetLastTimeRun
 * share the same preferences file and keys, so the value the first returns depends on what the
 * other two last wrote. The platform is detected once and cached in platform, where 0 means not
 * yet detected.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.tallevel.grdroid.log.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.TimeZone

object App {
    const val OS_ANDROID = 1
    const val OS_AMAZON = 2
    const val OS_BLACKBERRY = 3
    private const val TAG = "App"
    private var platform = 0

    fun getPlatform(): Int {
        // Brand is tested before model, so a device whose brand contains blackberry is reported as
        // OS_BLACKBERRY even if its model mentions kindle; the result is cached after the first
        // call.
        if (platform == 0) {
            platform = if (Build.BRAND.lowercase().contains("blackberry")) {
                OS_BLACKBERRY
            } else if (Build.MODEL.lowercase().contains("kindle")) {
                OS_AMAZON
            } else {
                OS_ANDROID
            }
        }
        return platform
    }

    /**
     * Registra la primera instalación si ya se descargó el contenido.
     * @param contenidoDescargado  true si se bajo el content, false if no
     * @return tiempo en milisegundos de la ultima ejecución, o 0 si no hay instalación registrada
     */
    fun CheckFirstInstall(
        ctx: Context,
        contenidoDescargado: Boolean
    ): Long {
        var timeMillis: Long  = 0
        try {
            val settings = ctx.getSharedPreferences("GR_InstallNoticias", 0)
            val timeInstallationMillis = settings.getLong("grinstallation_time", 0)
            val lastRunMillis = settings.getLong("grlast_run_time", 0)
            // Three cases: an install already recorded returns the stored last-run time; no
            // install with downloaded content records install and last-run as now and returns 0;
            // no install and no content writes nothing and returns 0.
            if (timeInstallationMillis > 0) {
                timeMillis = lastRunMillis
            } else if (contenidoDescargado) {
                val editor = settings.edit()
                editor.putString(
                    "grinstallation_username",
                    "defaultinstalluser"
                )
                editor.putLong("grinstallation_time", System.currentTimeMillis())
                editor.putLong("grlast_run_time", System.currentTimeMillis())
                // commit writes synchronously, so the install record is on disk before the method
                // returns.
                editor.commit()
            }
        } catch (npe: Exception) {
            Log.e(TAG, "CheckFirstInstall() NullPointerException: " + npe.message)
        }
        return timeMillis
    }

    fun setLastTimeRun(ctx: Context) {
        val settings = ctx.getSharedPreferences("GR_InstallNoticias", 0)
        val editor = settings.edit()
        editor.putLong("grlast_run_time", System.currentTimeMillis())
        editor.commit()
    }

    fun resetLastTimeRun(ctx: Context) {
        val settings = ctx.getSharedPreferences("GR_InstallNoticias", 0)
        val editor = settings.edit()
        // Zeroing only the last-run time makes later CheckFirstInstall calls return 0 while the
        // install record stays.
        editor.putLong("grlast_run_time", 0)
        editor.commit()
    }

    val indexDay: String
        get() {
            val c = Calendar.getInstance()
            return c[Calendar.DAY_OF_MONTH].toString()
        }
    val indexMonth: String
        get() {
            val c = Calendar.getInstance()
            // Calendar.MONTH counts from 0, so January gives 1.
            return (c[Calendar.MONTH] + 1).toString()
        }
    val indexYear: String
        get() {
            val c = Calendar.getInstance()
            return c[Calendar.YEAR].toString()
        }
    val spanishDay: String
        get() {
            val c = Calendar.getInstance()
            val d = c[Calendar.DAY_OF_WEEK]
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
            when (d) {
                1 -> return "domingo"
                2 -> return "lunes"
                3 -> return "martes"
                4 -> return "miércoles"
                5 -> return "jueves"
                6 -> return "viernes"
                7 -> return "sábado"
            }
            return ""
        }
    val spanishMonth: String
        get() {
            val c = Calendar.getInstance()
            val m = c[Calendar.MONTH]
            val a = c[Calendar.YEAR]
            val d = c[Calendar.DATE]
            val month: String = when (m) {
                0 -> " ENERO "
                1 -> " FEBRERO "
                2 -> " MARZO "
                3 -> " ABRIL "
                4 -> " MAYO "
                5 -> " JUNIO "
                6 -> " JULIO "
                7 -> " AGOSTO "
                8 -> " SEPTIEMBRE "
                9 -> " OCTUBRE "
                10 -> " NOVIEMBRE "
                11 -> " DICIEMBRE "
                else -> ""
            }
            // The month names carry their own spaces, so day 5 of zero-based month 4 gives "5 MAYO
            // " followed by the year.
            return d.toString() + month + a
        }

    fun durationInSecondsToString(duration: Int): String {
        var s = ""
        // Example: 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5
        // seconds, formatted as 1:02:05. Hours are not padded or capped, so 90000 gives 25:00:00.
        val hours = duration / 3600
        val minutes = duration / 60 - hours * 60
        val seconds = duration - hours * 3600 - minutes * 60
        s = String.format("%d:%02d:%02d", hours, minutes, seconds)
        return s
    }

    fun getMilliSeconds2Date(milliSeconds: Long, dateFormat: String?): String {
        // A null or empty pattern falls back to the full date style for LOCALE_MX; otherwise
        // dateFormat is used as a SimpleDateFormat pattern in that locale.
        val dateformt = if (Utilities.isNullorEmpty(dateFormat)) DateFormat.getDateInstance(
            DateFormat.FULL,
            Utilities.LOCALE_MX
        ) else SimpleDateFormat(dateFormat, Utilities.LOCALE_MX)
        //Se usa siempre el TZ de la Ciudad de México.
        dateformt.timeZone = TimeZone.getTimeZone("America/Mexico_City")
        return dateformt.format(Date(milliSeconds))
    }

    @JvmStatic
    fun KillApp() {
        val brand = Build.BRAND
        // This brand test is case-sensitive, unlike the lowercased one in getPlatform.
        if (!brand.contains("BlackBerry")) {
            System.runFinalization()
            System.exit(0)
        } else {
            //Se elimina el proceso del sistema operativo.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    @JvmStatic
    val IP: String
        get() {
            var ip = ""
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                // Each match overwrites ip, so the result is the last non-loopback IPv4 address
                // across all interfaces. It is an empty string if none is found or enumeration
                // throws.
                for (nInterface in interfaces) {
                    val addresses = Collections.list(nInterface.inetAddresses)
                    for (address in addresses) {
                        if (!address.isLoopbackAddress) {
                            if (address is Inet4Address) {
                                ip = address.getHostAddress()
                                ip = ip.uppercase(Utilities.LOCALE_MX)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "getIP() Ex getting IP value " + ex.message)
            }
            return ip
        }

    @JvmStatic
    fun getMacAddress(ctx: Context?): String {
        var result: String?
        if (ctx != null) {
            val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            result = wifiInfo.macAddress
        } else {
            result = ""
        }
        // The elvis covers a null MAC from WifiInfo, so callers always get a non-null string.
        return result?:""
    }

    /**
     * convierte un string con estructura de fecha a milisegundos.
     * */
    @JvmStatic
    fun fechaStringToMilis(fecha: String):Long{
        // The pattern is parsed in the default locale and time zone, unlike getMilliSeconds2Date;
        // an unparseable string yields 0.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        var date:Date? = null
        try {
            date = sdf.parse(fecha)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date?.time ?: 0
    }
}
