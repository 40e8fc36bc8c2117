/*
 * Static helpers used by the share code: HTTP connections, package checks, string and list checks,
 * screen metrics, tag lookup, parameter building, file copying and stream reading. The
 * getConnection overloads chain down to the five-argument form with a default timeout of 6000 ms.
 * That form sends a POST with a form body only when params are non-empty, and writes the body
 * before returning. The caller then reads the response and calls disconnect. The display density
 * is cached in shared state after its first read.
 */
package com.tallevel.grshare

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.util.Xml
import android.view.Display
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import org.xml.sax.ContentHandler

object Util {
    val TAG = "Share-Util"
    private const val TIMEOUT_CONECTIONS = 6000
    val CONTENT_TYPE = "Content-type"
    val USER_AGENT = "User-Agent"
    val ENCODING_BASE64 = "base64"
    private const val REQUEST_METHOD_GET = "GET"
    private const val REQUEST_METHOD_POST = "POST"
    /**
     * A value of 0.0 means the density has not been read yet.
     */
    private var density = 0.0

    /**
     * A null name is looked up as "". An unknown package returns false silently, and any other
     * runtime error is logged and also returns false.
     */
    fun isPackageInstalled(context: Context, packagename: String?): Boolean {
        try {
            val packageManager = context.packageManager
            packageManager.getPackageInfo(packagename ?: "", PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e2: RuntimeException) {
            Log.e(TAG, "RE " + e2.message)
        }

        return false
    }

    /**
     * Metodo para ejecutar la descarga de un XML.
     * */
    fun downloadXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler?,
                    tempPath: String?, listener: DownloadXML.DownloadListener?) {
        DownloadXML(url, encoding, handler, tempPath, listener).start()
    }

    @Throws(MalformedURLException::class, IOException::class)
    fun getConnection(url: String?): HttpURLConnection {
        // This is a plain GET with the default timeout, no user agent and no content type.
        return getConnection(url, null, null, null)
    }

    @Throws(IOException::class)
    fun getConnection(url: String?, params: ContentValues?, userAgent: String?,
                      contentType: String?): HttpURLConnection {
        return getConnection(url, params, userAgent, contentType, TIMEOUT_CONECTIONS)
    }

    @Throws(IOException::class)
    fun getConnection(r_url: String?, params: ContentValues?, userAgent: String?,
                      contentType: String?, time_out: Int): HttpURLConnection {
        // URL throws MalformedURLException for bad or null text. The cast needs an http or https
        // URL.
        val url = URL(r_url)
        val connection = url.openConnection() as HttpURLConnection

        // The same value in milliseconds limits both connecting and each read, for example 6000 by
        // default.
        connection.connectTimeout = time_out
        connection.readTimeout = time_out
        if (userAgent != null) {
            connection.setRequestProperty(USER_AGENT, userAgent)
        }
        // A null or blank content type is skipped, while the user agent is set whenever it is
        // non-null, even if blank.
        if (!isNullorEmpty(contentType)) {
            connection.setRequestProperty(CONTENT_TYPE, contentType)
        }
        connection.doInput = true
        var post = false
        // The presence of params alone decides POST over GET.
        if (params != null && params.size() > 0) {
            post = true
        }
        var body: ByteArray? = null
        val method = if (post) REQUEST_METHOD_POST else REQUEST_METHOD_GET
        connection.requestMethod = method
        if (post) {
            val p = buildParams(params!!)
            body = p.toByteArray()
            connection.doOutput = true
            // The length is counted in bytes. For example, "a=1&b=2" gives 7.
            connection.setRequestProperty("Content-Length",
                body.size.toString() + "")

            // Fixed-length streaming sends the body without buffering it, so the size must match
            // what is written.
            connection.setFixedLengthStreamingMode(body.size)
            // Opening the output stream connects, so the request is already sent when the
            // connection is returned.
            val os: OutputStream = connection.outputStream
            os.write(body, 0, body.size)
            os.flush()
            os.close()
        }
        return connection
    }

    /**
     * Null or non-HTTP connections are ignored.
     */
    fun disconnect(connection: URLConnection?) {
        if (connection is HttpURLConnection) {
            connection.disconnect()
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun buildParams(params: ContentValues): String {
        val sb = StringBuilder()
        var first = true
        // Gives "a=1&b=2". A blank name adds no "=", and a null value adds nothing. Names and
        // values are URL-encoded as UTF-8; a value with a blank name is the raw body and is sent
        // as it is.
        for ((paramName, paramValue) in params.valueSet()) {
            if (first) {
                first = false
            } else {
                sb.append("&")
            }
            sb.append(URLEncoder.encode(paramName, "UTF-8"))
            if (!isNullorEmpty(paramName)) {
                sb.append("=")
                sb.append(URLEncoder.encode(paramValue?.toString() ?: "", "UTF-8"))
            } else {
                sb.append(paramValue?.toString() ?: "")
            }
        }
        return sb.toString()
    }

    /**
     * parseDouble also accepts forms such as " 2 ", "1e3", "NaN" and "Infinity", so those count as
     * numeric. Text that fails to parse is logged and returns false.
     */
    fun isNumeric(number: String?): Boolean {
        if (number != null) {
            try {
                java.lang.Double.parseDouble(number)
                return true
            } catch (e1: NumberFormatException) {
                Log.w("Utils", "NFException value: $number")
            }
        }
        return false
    }

    fun isNullorEmpty(str: String?): Boolean {
        // Whitespace-only text counts as empty, so "  " gives true.
        return str == null || str.trim().isEmpty()
    }

    fun isNullorEmptyList(lst: MutableList<*>?): Boolean {
        return lst == null || lst.isEmpty()
    }

    fun getHeight(ctx: Context): Int {
        val winmgr = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // API 30 and later read the current window bounds. Older versions read the default display
        // size, because defaultDisplay is deprecated from 30.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = winmgr.currentWindowMetrics
            metrics.bounds.height()
        } else {
            val pt = Point()
            val display = getDisplay(ctx)
            display.getSize(pt)
            pt.y
        }
    }

    private fun getDisplay(ctx: Context): Display {
        val winmgr = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return winmgr.defaultDisplay
    }

    fun getDensity(ctx: Context): Double {
        // Only the first context's density is read. Every later call returns the cached value,
        // whatever context it is given.
        if (density == 0.0) {
            density = ctx.resources.displayMetrics.density.toDouble()
        }
        return density
    }

    /**
     * A case-insensitive linear search returns the first matching index, or -1. For example,
     * "Twitter" in TAGS_SOCIAL gives 1.
     */
    fun findTag(tagGroup: Array<String>, tag: String): Int {
        for (i in tagGroup.indices) {
            if (tag.equals(tagGroup[i], ignoreCase = true)) {
                return i
            }
        }
        return -1
    }

    /**
     * Metodo para crear un ContentValues con los diferentes
     * parametros
     *
     * @param nameValuePair Arreglo [param,valor] a agregar
     *
     * @return ContentValues con los parametros establecidos
     */
    fun buildContentValues(vararg nameValuePair: String?): ContentValues {
        // Arguments are taken as name, value pairs. A trailing name without a value is dropped, so
        // ("a","1","b") gives only a=1.
        val contentValues = ContentValues()
        var i = 0
        var j = 1
        while (j < nameValuePair.size) {
            contentValues.put(nameValuePair[i], nameValuePair[j])
            i += 2
            j += 2
        }
        return contentValues
    }

    /**
     * The target is split at its last "/" into a directory, which is created, and a file name. A
     * target without "/" throws inside the try and returns false, as does any other exception.
     */
    fun copyFile(from: String?, to: String): Boolean {
        try {
            val path1 = to.substring(
                0,
                to.lastIndexOf("/")
            )
            val dir = File(path1)
            dir.mkdirs()
            val path2 = to.substring(to.lastIndexOf("/") + 1)
            val file = File(dir, path2)

            // Si el origen no existe no seguimos.
            if (!File(from).exists()) {
                // A missing source counts as success even though nothing is copied.
                return true
            }
            val fis = FileInputStream(from)
            val fos = FileOutputStream(file)
            val buffer = ByteArray(1444)
            var len: Int
            while (fis.read(buffer).also { len = it } != -1) {
                fos.write(buffer, 0, len)
            }
            fis.close()
            fos.close()
        } catch (ex: Exception) {
            return false
        }
        return true
    }

    /**
     * A null stream or a read error gives an empty array. In both cases with a stream, the stream
     * and the buffer are closed in finally.
     */
    fun getStreamAsBytes(inputStream: InputStream?): ByteArray {
        val buffer = ByteArray(1024)
        val result = ByteArray(0)
        val bout = ByteArrayOutputStream()
        var size = 0
        if (inputStream != null) {
            try {
                do {
                    // Each pass writes the chunk read in the pass before, so the first pass writes
                    // zero bytes. For example, 2500 bytes read as 1024, 1024 and 452 are all
                    // written before read returns -1 and ends the loop.
                    bout.write(buffer, 0, size)
                    size = inputStream.read(buffer)
                } while (size > 0)
                return bout.toByteArray()
            } catch (ex: Exception) {
                Log.w(TAG, "Ex getting stream as bytes " + ex.message)
            } finally {
                try {
                    bout.close()
                    inputStream.close()
                } catch (io: IOException) {
                    Log.w(TAG, "IOE closing buffer " + io.message)
                }
            }
        }
        return result
    }
}
