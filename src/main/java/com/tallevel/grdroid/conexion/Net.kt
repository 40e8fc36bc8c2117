/*
 * Fetches files, ZIP archives, XML, JSON, text and images over HTTP and returns results to callers
 * directly or through a DownloadListener. Requests go three ways: OkHttp through HttpClient, the
 * XmlDownloader class, or an HttpURLConnection from getConnection, which alone reads the shared
 * timeout set by setConectionsTiemout. The asynchronous XML methods download and parse on
 * Dispatchers.IO, then post the outcome to the listener on Dispatchers.Main. Form bodies on every
 * path come from buildParams, often fed by buildContentValues. JSON and image work is handed to
 * DownloadJSON and DownloadImage objects.
 */
package com.tallevel.grdroid.conexion

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Xml
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONObject
import org.xml.sax.ContentHandler
import org.xml.sax.SAXException

@Deprecated(message = "Use net package classes",)
object Net {
    private const val TAG = "Net"
    private const val HANDLER = "\n by handler: "

    /**
     * HttpURLConnection timeouts are in milliseconds, so this default is ten seconds for both
     * connecting and reading.
     */
    private const val TIMEOUT_DEFAUT = 10000
    private const val ZIP = ".zip"
    private const val GZIP = ".gz"
    private const val ONE_KB = 1024

    const val ENCODING_UTF8 = "UTF-8"
    const val ENCODING_GZIP = "gzip"

    const val ACCEPT_ENCODING = "Accept-Encoding"
    const val CONTENT_LENGTH = "Content-Length"
    const val CONTENT_TYPE = "Content-Type"
    const val USER_AGENT = "User-Agent"

    const val APPLICATION_JSON = "application/json"

    private const val GET = "GET"
    private const val POST = "POST"

    /**
     * Object-level state, so a value set by any caller applies to every later getConnection call
     * in the process.
     */
    private var timeout = TIMEOUT_DEFAUT

    /**
     * Pairs arguments in order as name, value: ("a","1","b","2") gives a=1 and b=2. A trailing
     * name without a value is dropped because j passes the end first, and a repeated name keeps
     * its last value because put replaces it.
     */
    @JvmStatic
    fun buildContentValues(vararg nameValuePair: String?): ContentValues {
        val cvValues = ContentValues()
        var i = 0
        var j = 1
        while (j < nameValuePair.size) {
            cvValues.put(nameValuePair[i], nameValuePair[j])
            i += 2
            j += 2
        }
        return cvValues
    }

    /**
     * Joins entries as key=value separated by "&", writing keys and values as they are, without
     * escaping. A null value becomes empty and an empty key writes only the value, so {a=1,
     * b=null} yields "a=1&b=". Entry order follows valueSet iteration.
     */
    fun buildParams(params: ContentValues): String {
        val builder = StringBuilder()
        var concAmp = false
        for((key, value) in params.valueSet()) {
            // The flag puts "&" before every entry except the first, so the result has no leading
            // or trailing separator.
            if(concAmp)
                builder.append("&")
            else concAmp = true

            if (!Utilities.isNullorEmpty(key)) {
                builder.append(key)
                builder.append("=")
            }

            builder.append(value ?: "")
        }
        return builder.toString()
    }

    /**
     * Runs the OkHttp call synchronously on the calling thread and copies the body into fos in 1
     * KB chunks. fos is closed afterwards, so the caller must not write to it again. A response
     * without a body closes fos having written nothing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadFile(fos: FileOutputStream, url: String?) {
        val request: Request = Request.Builder()
            .url(url!!)
            .build()

        HttpClient().client.newCall(request).execute().use { response ->
            val inputByte = response.body?.byteStream()
            val buffer = ByteArray(ONE_KB)
            var size: Int
            inputByte?.let { input ->
                while (input.read(buffer).also { size = it } >= 0) {
                    fos.write(buffer, 0, size)
                }

                input.close()
            }

            fos.close()
        }
    }

    /**
     * Empties the target folder, downloads the whole archive into memory, writes it to external
     * storage and unzips it into the storage path plus folder. Returns true only when the unzip
     * reports success. Every exception is logged and turned into false, so callers see only the
     * boolean.
     */
    @JvmStatic
    fun downloadZip(mContext: Context?, url: String?, folder: String?): Boolean {
        var success = false
        try {
            if (!Utilities.isNullorEmpty(url) && !Utilities.isNullorEmpty(folder) ) {
                val deleted = AppStorage.deleteFilesinDirectory(mContext, folder!!)
                if (!deleted) {
                    Log.e(TAG, "Error deleting files in folder $folder!")
                }

                val conn : URLConnection? = getConnection(url, null, null)

                // Naming the archive by the URL's md5 means the same URL always maps to the same
                // file, which is overwritten because the stream below opens with append set to
                // false.
                val localFile = AppStorage.getExternalStoragePath(mContext) + Utilities.md5(url!!) + ZIP

                val path = File(AppStorage.getExternalStoragePath(mContext))
                // mkdirs also returns false when the directory already exists, so its result is
                // not used as a failure signal.
                val ddirs = path.mkdirs()

                conn?.let{
                    conn.connect()
                }
                val buff = getStreamAsBytes(conn?.inputStream)
                // An empty array means either no data or a read failure, since getStreamAsBytes
                // returns empty in both cases; unzip is then skipped and success stays false.
                if (buff.isNotEmpty()) {
                    val fos = FileOutputStream(localFile, false)
                    fos.write(buff)
                    fos.flush()
                    fos.close()
                    success =
                        UnZipper(localFile, AppStorage.getExternalStoragePath(mContext) + folder).unzip()
                }
                // Reached only when no exception was thrown above.
                disconnect(conn)
            }
        } catch (ISE: IllegalStateException) {
            Log.e(TAG, "IllegalStateException: Message:" + ISE.message + " URL: " + url)
        } catch (AE: AssertionError) {
            Log.e(TAG, "AssertionError: Message:" + AE.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception downloadZip : " + e.message)
        }
        return success
    }

    @JvmStatic
    fun getStreamAsBytes(inputStream: InputStream?): ByteArray {
        val buff: ByteArray
        var `in` = inputStream
        val res = ByteArray(0)

        if (`in` != null) {
            val buffer = ByteArray(ONE_KB)
            val byteArrayOutputStream = ByteArrayOutputStream()

            try {
                var len: Int
                while (`in`!!.read(buffer).also { len = it } >= 0) {
                    byteArrayOutputStream.write(buffer, 0, len)
                }
                buff = byteArrayOutputStream.toByteArray()
            } catch (e: Exception) {
                Log.w(TAG, "Ex getting stream as bytes " + e.message)
                return res
            } finally {
                try {
                    byteArrayOutputStream.close()
                    `in`.close()
                } catch (e: IOException) {
                    Log.w(TAG, "IOE closing buffer " + e.message)
                }
            }
            return buff
        }
        return res
    }

    /**
     * Only connections built by getConnection pick this up; the OkHttp and XmlDownloader paths in
     * this object never read it.
     */
    fun setConectionsTiemout(timeout: Int) {
        this.timeout = timeout
    }

    /**
     * Connects immediately and returns the open connection, or null when the server reports a
     * content type without "pdf": "application/pdf" passes, "text/html" gives null. A missing
     * content type is accepted. The caller owns a returned connection and should pass it to
     * disconnect.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getPdfFileStream(url: String?) : URLConnection? {
        var urlConnection: URLConnection? = URL(url).openConnection() as HttpURLConnection
        urlConnection?.let {
            it.connect()

            val contentType = it.contentType
            if (!contentType.isNullOrEmpty()) {
                if (!contentType.contains("pdf")) {
                    urlConnection = null
                }
            }
        }

        return urlConnection
    }

    /**
     * Only non-null options are applied to the downloader, and params become a form body through
     * buildParams. The call returns at once, because each call starts its own CoroutineScope that
     * is not tied to any lifecycle. The listener gets true whenever a response string arrived,
     * even with a null handler, and false when none arrived or parsing threw SAXException.
     */
    @JvmStatic
    fun downloadXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler?, params: ContentValues?, userAgent: String?, contentType: String?, listener: DownloadListener?) {
        // Launch a new coroutine in background and continue
        CoroutineScope(Dispatchers.IO).launch {
            val xmlDownloader = XmlDownloader()
            encoding?.let{
                xmlDownloader.encoding(it)
            }

            userAgent?.let {
                xmlDownloader.userAgent(it)
            }

            params?.let {
                xmlDownloader.body(buildParams(it))
            }

            contentType?.let {
                xmlDownloader.contentType(it)
            }

            val ond = xmlDownloader.sync(url)

            val str = ond["xmlResponse"] as String?
            try {
                str?.let { s ->
                    handler?.let{
                        Xml.parse(s, it)
                    }
                }
                // Hops to the main dispatcher so the listener can touch UI state.
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(str != null)
                }
            } catch (e: SAXException) {
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(false)
                }
            }
        }
    }

    /**
     * Same flow as the overload above, but no content type is set.
     */
    @JvmStatic
    fun downloadXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler?, params: ContentValues?, userAgent: String?, listener: DownloadListener?) {
        // Launch a new coroutine in background and continue
        CoroutineScope(Dispatchers.IO).launch {
            val xmlDownloader = XmlDownloader()
            encoding?.let{
                xmlDownloader.encoding(it)
            }

            userAgent?.let {
                xmlDownloader.userAgent(it)
            }

            params?.let {
                xmlDownloader.body(buildParams(it))
            }
            
            val ond = xmlDownloader.sync(url)

            val str = ond["xmlResponse"] as String?
            try {
                str?.let { s ->
                    handler?.let{
                        Xml.parse(s, it)
                    }
                }
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(str != null)
                }
            } catch (e: SAXException) {
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(false)
                }
            }
        }
    }

    /**
     * Sends no body, and only encoding and the user agent are configured.
     */
    @JvmStatic
    fun downloadXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler?, cstmUserAgent: String?, listener: DownloadListener?) {
        // Launch a new coroutine in background and continue
        CoroutineScope(Dispatchers.IO).launch {
            val xmlDownloader = XmlDownloader()
            encoding?.let{
                xmlDownloader.encoding(it)
            }

            cstmUserAgent?.let{
                xmlDownloader.userAgent(it)
            }
            
            val ond = xmlDownloader.sync(url)

            val str = ond["xmlResponse"] as String?
            try {
                str?.let { s ->
                    handler?.let{
                        Xml.parse(s, it)
                    }
                }
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(str != null)
                }
            } catch (e: SAXException) {
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(false)
                }
            }
        }
    }

    /**
     * Here Xml.parse runs whenever a response string arrived, with handler passed through as
     * given.
     */
    @JvmStatic
    fun downloadXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler?, listener: DownloadListener?) {
        // Launch a new coroutine in background and continue
        CoroutineScope(Dispatchers.IO).launch {
            val xmlDownloader = XmlDownloader()
            encoding?.let{
                xmlDownloader.encoding(it)
            }

            val ond = xmlDownloader.sync(url)

            val str = ond["xmlResponse"] as String?
            try {
                str?.let { s ->
                    Xml.parse(s, handler)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(str != null)
                }
            } catch (e: SAXException) {
                CoroutineScope(Dispatchers.Main).launch {
                    listener?.onXMLReady(false)
                }
            }
        }
    }

    /**
     * Blocks the calling thread for the whole download. Returns false only when parsing throws
     * SAXException; a missing response still returns true, so true does not prove that data
     * arrived.
     */
    @JvmStatic
    fun downloadSyncXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler) : Boolean {
        val xmlDownloader = XmlDownloader()
        encoding?.let{
            xmlDownloader.encoding(it)
        }
        val ond = xmlDownloader.sync(url)

        ond["xmlResponse"]?.let { str ->
            try {
                Xml.parse(str as String, handler)
            } catch (e: SAXException) {
                return false
            }
        }
        return true
    }

    /**
     * Only values shape the request here, as a form body built by buildParams. The result follows
     * the same rule as the overload above.
     */
    @Deprecated("Use XmlDownloader from net package")
    @JvmStatic
    fun downloadSyncXML(url: String?, encoding: Xml.Encoding?, handler: ContentHandler, values: ContentValues?, userAgent: String?) : Boolean {
        Log.d(TAG, "Using downloadSyncXML() method from Net class. Do not use")
        
        val xmlDownloader = XmlDownloader()
        xmlDownloader.body(values?.let { buildParams(it) })
        val ond = xmlDownloader.sync(url)

        ond["xmlResponse"]?.let { str ->
            try {
                Xml.parse(str as String, handler)
            } catch (e: SAXException) {
                return false
            }

        }

        return true
    }

    @JvmStatic
    fun downloadImage(context: Context?, container: ByteArrayOutputStream?, imgUrl: String?, listener: DownloadListener?) {
        val xml = DownloadImage(container, imgUrl, listener)
        xml.start()
    }

    /**Descarga informacion de una url y la agrega al StringBuilder recibido*/
    fun downloadAsString(url: String?, container: StringBuilder?, dListener: DownloadListener?)  {
        // Launch a new coroutine in background and continue
        CoroutineScope(Dispatchers.IO).launch {
            // Unlike downloadXML, this uses the downloader's callback, so the listener is called
            // from wherever async delivers it rather than explicitly on the main dispatcher.
            val d = XmlDownloader()

            // Data is appended before the listener is notified, so a listener reading container at
            // once sees it filled.
            d.async(url) { fine, data ->
                (data?.get("xmlResponse") as String?)?.let { container?.append(it) }
                dListener?.onXMLReady(fine)
            }
        }
    }

    /**
     * This overload gives DownloadJSON a JSONObject to fill, and the next one gives it a parser.
     * Both are started here without waiting.
     */
    @JvmStatic
    fun downloadJSON(url: String?, params: JSONObject?, response: JSONObject?, listener: DownloadListener?) {
        val js = DownloadJSON(url, params, response, listener)
        js.start()
    }

    @JvmStatic
    fun downloadJSON(url: String?, params: JSONObject?, parser: JSONParser?, listener: DownloadListener?) {
        val js = DownloadJSON(url, params, parser, listener)
        js.start()
    }

    /**
     * The sync variants build the same object with no listener, call download on the calling
     * thread and return its result.
     */
    @JvmStatic
    fun downloadSyncJSON(url: String?, params: JSONObject?, response: JSONObject?) : Boolean {
        val js = DownloadJSON(url, params, response, null)
        return js.download()
    }

    @JvmStatic
    fun downloadSyncJSON(url: String?, params: JSONObject?, parser: JSONParser?) : Boolean {
        val js = DownloadJSON(url, params, parser, null)
        return js.download()
    }

    /**
     * Opens an HttpURLConnection with the shared timeout, copies headers, and writes non-empty
     * params as a form body. Setting doOutput switches HttpURLConnection to POST, and writing the
     * body already connects, so a later connect() by the caller does nothing.
     */
    @Deprecated("Avoid using this method, use methods that use OkHttp implementation")
    @JvmStatic
    @Throws(IOException::class)
    fun getConnection(url: String?, httpPostParams: ContentValues?, header: ContentValues?): HttpURLConnection? {
        var urlConnection: HttpURLConnection? = null
        Log.d("Net", "Se usa Net")
        urlConnection = URL(url).openConnection() as HttpURLConnection
        urlConnection?.let {
            urlConnection!!.connectTimeout = timeout
            urlConnection!!.readTimeout = timeout

            header?.let { hd ->
                for ((key, value) in hd.valueSet()) {
                    if (value == null) {
                        Log.w(TAG, "Header: Ignoring key \"$key\" with null value.")
                        continue
                    }
                    // Header values must be strings; any other stored type makes this cast throw.
                    urlConnection!!.setRequestProperty(key, value as String?)
                }
            }

            httpPostParams?.let { params ->
                if (params.size() > 0) {
                    // toByteArray encodes as UTF-8, so the length counts bytes: "a=ñ" is three
                    // characters but four bytes.
                    val dataToSend = buildParams(params).toByteArray()
                    urlConnection!!.doOutput = true
                    urlConnection!!.setRequestProperty(
                        CONTENT_LENGTH,
                        dataToSend.size.toString()
                    )
                    // Fixed-length mode streams the body unbuffered and requires exactly this many
                    // bytes to be written, which is why the header and the write below share
                    // dataToSend.size.
                    urlConnection!!.setFixedLengthStreamingMode(dataToSend.size)
                    val os: OutputStream = urlConnection!!.outputStream
                    os.write(dataToSend, 0, dataToSend.size)
                    os.flush()
                    os.close()
                }
            }
        }
        return urlConnection
    }

    @JvmStatic
    fun disconnect(connection: URLConnection?) {
        // HttpsURLConnection extends HttpURLConnection, so both branches call the same method.
        // null and other connection types are ignored.
        if(connection is HttpsURLConnection){
            connection.disconnect()
        }
        else if (connection is HttpURLConnection){
            connection.disconnect()
        }
    }

    /**
     * Runs on the calling thread. Returns null for an empty URL, for an IOException, or when
     * BitmapFactory cannot decode the data, since decodeStream returns null in that case.
     */
    fun downloadBitmap(url : String?) : Bitmap? {
        if(Utilities.isNullorEmpty(url)) return null
        var bm : Bitmap? = null

        try{
            val inputStream: InputStream = URL(url).openStream()   // Download Image from URL
            bm  = BitmapFactory.decodeStream(inputStream)       // Decode Bitmap
        } catch (e: IOException) {
            Log.e(TAG, "Error descargando bitmap desde url :: " + e.message)
        }

        return bm
    }
}
