/*
 * Provides general helpers for the app, most of them static functions in the companion object:
 * image loading, URL building, number and date parsing, text clean-up, toasts and profile-based
 * preference access. Image requests start in loadImage or loadUrlImageToDisk. They pass through
 * getTransformedURL, which wraps the source URL in a resizing service address read from
 * GRPreferences, and then go to Picasso with a circle or blur transformation chosen from the
 * view's tag. loadUrlImageToDisk also saves each loaded bitmap as a JPEG in external storage,
 * named from the MD5 of the URL plus transformation and size, and reads that file first on later
 * calls. The screen-based widths and the transformer URL are cached in companion fields for the
 * life of the process once they are non-null. Most other helpers are independent and return a
 * fallback value instead of throwing on null or malformed input.
 */
package com.tallevel.grdroid.utilerias

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.TextView
import android.widget.Toast
import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.imagenes.CropCircleTransformation
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.storage.AppStorage
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Picasso.LoadedFrom
import com.squareup.picasso.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

class Utilities private constructor() {

    // Método para guardar en las preferencias el estado de la compra del usuario
    fun savePurchasePreferences(context: Context, bodyPost: String?) {
        // Purchase state lives in its own private preferences file, apart from GRPreferences,
        // under the single key bodyPost; each call overwrites the previous value.
        val settings = context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE)
        settings.edit().apply {
            putString("bodyPost", bodyPost)
            // commit() writes synchronously, so the calling thread blocks until the value is on
            // disk, unlike apply().
            commit()
        }
    }

    // Método para obtener el estado de la compra del usuario
    fun getPurchasetoPreferences(context: Context): String? {
        val settings = context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE)
        // Returns an empty string, not null, when nothing has been saved yet.
        return settings.getString("bodyPost", "")
    }

    /**
     * Chooses the width used by the SIZE overload of getTransformedURL: BIG maps to the longer
     * screen side, while SMALL and null map to half the shorter side.
     */
    enum class SIZE {
        SMALL,
        BIG
    }


    companion object {
        private const val TAG = "Utilities"
        const val WAIT_DEFAULT = 500
        /**
         * These values equal Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so showCustomToast passes
         * them straight to Toast.
         */
        const val LENGTH_SHORT = 0
        const val LENGTH_LONG = 1
        /**
         * Positions understood by showCustomToast; any other value is handled like TOAST_BOTTOM.
         */
        const val TOAST_TOP: Int = 0
        const val TOAST_CENTER: Int = 1
        const val TOAST_BOTTOM: Int = 2

        const val ONE_SECOND = 1

        private const val EMPTY = ""
        private const val STR_ZERO = "0"
        const val UTF_8 = "UTF-8"
        const val USERAGENT_REFORMA = "exampleapp/iphonenoticias"
        const val BASE64 = "base64"
        const val MIME_HTML = "text/html"
        /**Locale México

        Se usa este Locale (es_MX), para tener los meses en formato español.*/
        val LOCALE_MX = Locale("es", "MX")

        @JvmStatic
        fun asUpperCaseFirstChar(target: String): String {
            // A blank input is returned unchanged, because isNullorEmpty trims first. Otherwise
            // only the first character is uppercased and the rest keeps its case, e.g. "méxico DF"
            // becomes "México DF".
            var finalString = target
            if (!isNullorEmpty(target)) {
                finalString = target[0].uppercaseChar().toString() + if (target.length > 1) target.substring(1) else EMPTY
            }
            return finalString
        }

        @JvmStatic
        @JvmOverloads
        fun loadImage(iv: ImageView?, urlImage: String?, tipo: String?, w: Int, h: Int, fitCenterCrop: Boolean, circleImage: Boolean = false) {
            // The public entry point resolves the storage path from the view's context and
            // delegates. Through JvmOverloads, Java callers also get a version without
            // circleImage, which then defaults to false.
            loadImage(iv, urlImage, AppStorage.getExternalStoragePath(iv?.context), tipo, w, h, fitCenterCrop, circleImage)
        }

        @SuppressLint("DefaultLocale")
        private fun loadImage(iv: ImageView?, urlImage: String?, path: String?,
                              tipo: String?, w: Int, h: Int, fitCenterCrop: Boolean, circleImage: Boolean) {
            if (iv == null || isNullorEmpty(urlImage)) {
                Log.e(TAG, "loadImage() imageview null or empty url img")
                return
            }

            // The view's tag works as a flag string: containing "circleImage" forces a circular
            // crop, and containing "blur" asks for blur.
            val tag: String = if (iv.tag != null) iv.tag.toString() else ""
            val hasTag = !isNullorEmpty(tag)
            val toApplyCircleImage = hasTag && tag.contains("circleImage")
            // isNotLollipop always returns true, so blur depends only on the tag.
            val useBlurTransformer = hasTag && tag.contains("blur") && isNotLollipop
            // The source is rewritten through getTransformedURL so the server returns an image
            // already sized to at most w by h.
            val tUrl = getTransformedURL(iv.context, urlImage, tipo, w, h)
            val creator = Picasso.get().load(tUrl)
            if (fitCenterCrop) {
                iv.scaleType = ScaleType.CENTER_CROP
            }
            // Here circle and blur exclude each other, with the circle taking priority;
            // loadUrlImageToDisk can apply both.
            if (toApplyCircleImage || circleImage) {
                creator.transform(CropCircleTransformation())
            } else if (useBlurTransformer) {
                creator.transform(BlurTransformation(iv.context))
            }
            // The callback only logs success or failure and changes nothing on the view.
            creator.into(iv, object : Callback {
                override fun onSuccess() {
                    android.util.Log.d(TAG, "loadImage() Picasso onSuccess() tUrl:$tUrl")
                }

                override fun onError(e: Exception?) {
                    android.util.Log.e(TAG, "loadImage() Picasso onError() ${e?.message} tUrl:$tUrl")
                }
            })
        }

        @SuppressLint("DefaultLocale")
        fun loadUrlImageToDisk(iv: ImageView?, urlImage: String?, tipo: String?, w: Int, h: Int, fitCenterCrop: Boolean, circleImage: Boolean) {
            // A null view or blank URL stops here before any cache file name is built.
            if (iv == null || isNullorEmpty(urlImage)) {
                Log.e(TAG, "loadUrlImageToDisk() imageview null or empty url img")
                return
            }
            val tag: String = if (iv.tag != null) iv.tag.toString() else ""
            val hasTag = !isNullorEmpty(tag)
            val applyCircleImage = hasTag && tag.contains("circleImage")
            val useBlurTransformer = hasTag && tag.contains("blur") && isNotLollipop
            // The cache file name is built from the URL's MD5, "-b" for blur, "-c" for a
            // tag-requested circle and the size, e.g. a circle-tagged 300x200 request gives
            // "<md5>-c_300x200". Each variant of the same URL therefore gets its own file.
            val imgConcatParams = urlImage?.let {
                md5(it) + (if (useBlurTransformer) "-b" else "") + (if (applyCircleImage) "-c" else "") + "_" + w + "x" + h
            }
            val externalStoragePath = AppStorage.getExternalStoragePath(iv.context)
            val f = File(externalStoragePath + imgConcatParams)
            // On a cache hit the stored JPEG is loaded without blur, since a blurred image was
            // saved already blurred. The circular crop is applied again, which also covers
            // circleImage requests whose name has no "-c".
            if (f.exists()) {
                val creator = Picasso.get().load(f)
                if (fitCenterCrop) {
                    iv.scaleType = ScaleType.CENTER_CROP
                }
                if (applyCircleImage || circleImage) {
                    creator.transform(CropCircleTransformation())
                }
                creator.into(iv)
            } else {
                // Clears the previous image first, so a recycled view does not show another item's
                // picture while the download runs.
                iv.setImageDrawable(null)
                // Picasso holds a Target only weakly, which is why it is also stored on the view
                // under R.id.targetPicasso below. Without that strong reference, the target could
                // be collected before onBitmapLoaded runs.
                val target: Target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: LoadedFrom) {
                        if (fitCenterCrop) {
                            iv.scaleType = ScaleType.CENTER_CROP
                        }
                        iv.setImageBitmap(bitmap)
                        // The fade-in animation plays only for network loads, not for cache hits.
                        iv.startAnimation(
                            AnimationUtils
                                .loadAnimation(iv.context, R.anim.load_image)
                        )
                        // Picasso delivers the bitmap on the main thread, so compression and the
                        // file write are moved to the IO dispatcher.
                        val dispatcher = CoroutineScope(Dispatchers.IO)
                        dispatcher.launch {
                            val file = File(externalStoragePath + imgConcatParams)
                            try {
                                val fOut = FileOutputStream(file)
                                val bos = ByteArrayOutputStream()
                                // The copy is saved as JPEG at quality 60 whatever the source
                                // format was.
                                bitmap?.compress(CompressFormat.JPEG, 60, bos)
                                val bitmapData = bos.toByteArray()
                                bos.close()
                                fOut.write(bitmapData, 0, bitmapData.size)
                                fOut.flush()
                                fOut.close()
                            } catch (e: IOException) {
                                Log.e(TAG, "loadUrlImageToDisk() IOE loading image ${e.message}")
                            }
                        }
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        Log.e(TAG, "loadUrlImageToDisk() onBitmapFailed ${e.message}")
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Log.d(TAG, "onPrepareLoad() Drawable")
                    }
                }
                // On a cache miss the same transformed URL as in loadImage is requested, but here
                // circle and blur can both be applied before the bitmap is saved.
                val transformedURL = getTransformedURL(iv.context, urlImage, tipo, w, h)
                val creator = Picasso.get().load(transformedURL)
                if (applyCircleImage || circleImage) {
                    creator.transform(CropCircleTransformation())
                }
                if (useBlurTransformer) {
                    creator.transform(BlurTransformation(iv.context))
                }
                creator.into(target)
                iv.setTag(R.id.targetPicasso, target)
            }
        }

        @JvmStatic
        fun isNumeric(number: String?): Boolean {
            try {
                if (number != null) {
                    number.toDouble()
                    return true
                }
            } catch (e: NumberFormatException) {
                Log.w(TAG, "NFException value: $number")
            }
            return false
        }


        @SuppressLint("DefaultLocale")
        @JvmStatic

        fun md5(s: String): String {
            var md5s = EMPTY
            try {
                // Each digest byte becomes two lowercase hex digits, so a successful result has 32
                // characters; an empty result means hashing failed.
                val digest = MessageDigest.getInstance("MD5")
                digest.update(s.toByteArray(Charsets.UTF_8))
                val messageDigest = digest.digest()
                val hexString = StringBuilder()
                for (aMessageDigest in messageDigest) {
                    // Masking with 0xFF turns a negative byte such as -1 into 255 before
                    // formatting. Single-digit values are left-padded, e.g. 0x0A gives "a" and
                    // becomes "0a".
                    val h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    var hLength = h.length
                    while (hLength < 2) {
                        hexString.append(STR_ZERO)
                        hLength++
                    }
                    hexString.append(h)
                }
                md5s = hexString.toString()
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "md5() NoSuchAlgorithmException: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "md5() Exception: ${e.message}")
            }
            return md5s
        }

        fun getRandom(): String {
            // Keeps the last eight digits of the current epoch milliseconds. The value repeats
            // every 10^8 ms (about 27.8 hours) and is identical for calls in the same millisecond.
            val time: String = System.currentTimeMillis().toString()
            return time.substring(time.length - 8, time.length)
        }

        /**
         * Screen-based widths are computed on first use and kept for the life of the process; min
         * and max make them the same in portrait and landscape.
         */
        private var bigSize: Int? = null
        private var smallSize: Int? = null

        private fun getSmall(context: Context): Int {
            if (smallSize == null) {
                // Half the shorter screen side, e.g. 1080x2340 gives 540.
                smallSize = min(Screen.getWidth(context), Screen.getHeight(context)) / 2
            }
            return smallSize!!
        }

        private fun getBig(context: Context): Int {
            if (bigSize == null) {
                // The longer screen side, e.g. 2340 on a 1080x2340 screen.
                bigSize = max(Screen.getWidth(context), Screen.getHeight(context))
            }
            return bigSize!!
        }

        /**
         * The transformer service URL read from GRPreferences by the tipo overload of
         * getTransformedURL. It is loaded once and reused afterwards, and is re-read only while it
         * is still null.
         */
        private var transformerUrl: String? = null

        fun getTransformedURL(context: Context, transformerUrl: String?, imgURL: String, size: SIZE?,
                              height: Int, extraParams: String): String {
            // The caller supplies the transformer URL here, so this path ignores the cached
            // transformerUrl field.
            val ancho = when (size) {
                SIZE.BIG -> getBig(context)
                else -> getSmall(context)
            }

            return getTransformedURL(context, transformerUrl, imgURL, ancho, height, extraParams)
        }

        @SuppressLint("DefaultLocale")
        private fun getTransformedURL(context: Context, transformerUrl: String?, imgURL: String?,
                                      ancho: Int, alto: Int, extraParams: String): String {
            val builder = StringBuilder()
            // A null transformer URL yields an empty string, and an empty one returns imgURL
            // untouched. Otherwise the image URL is appended without encoding, e.g. transformer T,
            // image I, alto 0, ancho 540 and no extras give "T?img=I&maxwidth=540".
            if (transformerUrl != null) {
                builder.delete(0, builder.length)
                if (!TextUtils.isEmpty(transformerUrl)) {
                    builder.append(transformerUrl)
                        .append("?img=")
                        .append(imgURL)
                        .append(if (alto > 0) "&maxheight=$alto" else "")
                        .append(if (ancho > 0) "&maxwidth=$ancho" else EMPTY)
                    if (!TextUtils.isEmpty(extraParams)) {
                        // extraParams is appended verbatim, so it needs its own leading "&" to
                        // form a valid query.
                        builder.append(extraParams)
                    }
                } else {
                    builder.append(imgURL)
                }
            }
            return builder.toString()
        }

        @SuppressLint("DefaultLocale")
        @JvmStatic
        fun getTransformedURL(context: Context?, imgURL: String?, tipo: String?, ancho: Int, alto: Int): String {
            // The shared cache is filled on the first call that has a context. With a null context
            // it stays null, and calls return imgURL unchanged until a later call with a context
            // loads it.
            if (transformerUrl == null)
                transformerUrl = context?.let { GRPreferences.getTransformerUrl(it) }
            val builder = StringBuilder()
            builder.delete(0, builder.length)
            // No wrapping happens when no transformer is configured, when the image URL is blank,
            // or when it already contains "/imagetransformer" in any case; this last check keeps
            // an address from being wrapped twice.
            if (isNullorEmpty(transformerUrl) || isNullorEmpty(imgURL) || imgURL!!.lowercase().contains("/imagetransformer")) {
                builder.append(imgURL)
            } else {
                builder.append(transformerUrl)
                    .append("?img=")
                    .append(imgURL)
                    .append(if (alto > 0) "&maxheight=$alto" else "")
                    .append(if (ancho > 0) "&maxwidth=$ancho" else EMPTY)
                // tipo "3", in any case, adds blur=1 so the server returns a blurred image.
                if ("3".equals(tipo, ignoreCase = true)) {
                    builder.append("&blur=1")
                }
            }
            return builder.toString()
        }

        @JvmStatic
        @JvmOverloads
        fun fromHtml(text: String?, getter: Html.ImageGetter? = null, handler: Html.TagHandler? = null): Spanned? {
            return if (text != null) {
                // API 24 added the flags overload; FROM_HTML_MODE_LEGACY keeps the same block
                // spacing as the older call. Null text returns null.
                if (Build.VERSION.SDK_INT >= 24) {
                    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, getter, handler)
                } else {
                    Html.fromHtml(text, getter, handler)
                }
            } else null
        }

        /**
         * Detecta la pulsación del botón Enter o la opción Search o Buscar del teclado de un dispositivo Android.
         * @param event El KeyEvent del dispositivo Android
         * @return True si es Enter o Search, false en cualquier otro caso
         */
        @JvmStatic
        fun detectEnterOrSearch(event: KeyEvent?): Boolean {
            // Only ACTION_DOWN counts, so one key press reports true once rather than on both the
            // down and the up event.
            return event != null && event.action == KeyEvent.ACTION_DOWN && (event.keyCode == KeyEvent.KEYCODE_ENTER
                    || event.keyCode == KeyEvent.KEYCODE_SEARCH)
        }

        @JvmStatic
        fun copyFile(from: String?, to: String): Boolean {
            try {
                // Splits the destination at the last '/' and creates any missing parent
                // directories. A destination without '/' makes substring throw, and the method
                // returns false.
                val substring = to.substring(0, to.lastIndexOf("/"))
                val dirStr = File(substring)
                dirStr.mkdirs()
                val fileStr = to.substring(to.lastIndexOf("/") + 1)
                val newFile = File(dirStr, fileStr)
                // When the source file does not exist, nothing is copied and the method still
                // returns true. A null source throws inside File and the method returns false.
                if (File(from).exists()) {
                    val inputStream = FileInputStream(from)
                    val outputStream = FileOutputStream(newFile)
                    // Copies in 1444-byte chunks until read returns -1, writing only the number of
                    // bytes actually read.
                    val buffer = ByteArray(1444)
                    var length: Int
                    while (inputStream.read(buffer).also { length = it } != -1) {
                        outputStream.write(buffer, 0, length)
                    }
                    inputStream.close()
                    outputStream.close()
                }
                return true
            } catch (fnfe1: Exception) {
                Log.w(TAG, "Ex copying file ${fnfe1.message}")
            }
            return false
        }

        /**
         * @param str el string a evaluar
         * @return true si el string está vacío, es nulo o tiene sólo espacios en blanco
         */
        @JvmStatic
        fun isNullorEmpty(str: String?): Boolean {
            // Trimming first means whitespace-only strings such as "  " count as empty.
            return str == null || str.trim().isEmpty()
        }

        /**
         * @param lst  la lista a evaluar
         * 
         * @return true si la lista es nula o está vacía
         */
        @JvmStatic
        fun isNullorEmptyList(lst: List<*>?): Boolean {
            return lst == null || lst.isEmpty()
        }

        @JvmStatic
        @JvmOverloads
        @SuppressLint("SimpleDateFormat")
        fun dateFormatter(inputFormat: String?, outputFormat: String?, inputDate: String?, retOrigValueOnError: Boolean = true): String? {
            // si el formato de entrada es nulo se usa como default "yyyy-MM-dd hh:mm:ss"
            val inputFormatStr = if (isNullorEmpty(inputFormat)) "yyyy-MM-dd hh:mm:ss" else inputFormat
            // Ejemplo de formato de salida
            // "yyyy-MM-dd HH:mm:ss.SSS Z"
            // "d 'de' MMMM 'del' yyyy HH:mm"
            // "d 'de' MMMM 'del' yyyy"
            // "d MMMM yyyy"
            // "'pubDate' dd/MMM/yyyy HH:mm:ss ZZZ"
            // "dd/MM/yyyy-HH:mm:ss"
            // "EEE MMM dd yyyy HH:mm:ss zzzZ"
            // "yyyy-MMM-dd HH:mm:ss a"
            // "dd/MMM/yyyy HH:mm:ss"
            val outputFormatStr = if (isNullorEmpty(outputFormat)) "d 'de' MMMM 'del' yyyy" else outputFormat
            val dateStr: String?
            dateStr = try {
                // Both formatters use es_MX, so month and day names are read and written in
                // Spanish.
                val formatoEntrada = SimpleDateFormat(inputFormatStr, LOCALE_MX)
                val formatoSalida = SimpleDateFormat(outputFormatStr, LOCALE_MX)
                // A null or unparseable inputDate throws and lands in the catch, where
                // retOrigValueOnError decides between returning the raw input and an empty string.
                val date = formatoEntrada.parse(inputDate)
                formatoSalida.format(date)
            } catch (e: Exception) {
                Log.e(TAG, "dateFormatter() ${e.message}")
                if (retOrigValueOnError) inputDate else ""
            }
            return dateStr
        }

        @JvmStatic
        fun isModuloLibre(context: Context?, modulo: String): Boolean {
            // Reloads the scheme into CierreApp on every call before checking it; a null context
            // throws here.
            Cierre.recuperarEsquema(context!!)
            return CierreApp.esquema.contains(modulo)
        }

        @JvmStatic
        @Throws(NumberFormatException::class)
        fun parseToInt(strNumber: String): Int {
            // Collects digits from the first digit onward and allows one non-digit between digit
            // groups. "$1,234.50" yields 1234, stopping at '.'. "12 ab3" yields 12, because two
            // non-digits in a row end the scan. Non-digits before the first digit are skipped, but
            // a '.' there stops the scan.
            val chars = strNumber.toCharArray()
            val num = CharArray(strNumber.length)
            var i = 0
            var continuos = 0
            var startFill = false
            for (carac in chars) {
                if (carac in '0'..'9') {
                    num[i] = carac
                    i++
                    startFill = true
                    continuos = 0
                } else if (carac == '.' || startFill && continuos >= 1) {
                    break
                } else {
                    continuos++
                }
            }
            // The collected digits go through Double and are truncated to Int, and values beyond
            // Int range clamp to Int.MAX_VALUE. Input with no digits leaves nothing to parse and
            // throws NumberFormatException.
            return num.concatToString().toDouble().toInt()
        }

        /**
         * Verifica si una app está instalada o no.
         * @param namePackage El nombre del paquete que se quiere verificar
         * @param context El contexto
         * @return True si está instalada, false en cualquier otro caso.
         */
        @JvmStatic
        fun isPackageInstalled(namePackage: String?, context: Context): Boolean {
            try {
                if (namePackage != null) {
                    val pm = context.packageManager
                    // Only whether the lookup throws matters; the returned PackageInfo is
                    // discarded, and a null name counts as not installed.
                    pm.getPackageInfo(namePackage, PackageManager.GET_ACTIVITIES)
                    return true
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.i(TAG, "NNFE validating package ${e.message}")
            }
            return false
        }

        /**
         * Permite validar si al menos se cuenta con un valor de permisos.
         *
         * @param context    El contexto de la aplicación
         * @param permission Un valor de permisos
         * @return Verdadero o falso dependiendo de sí el permiso está o no activo
         */
        @JvmStatic
        fun checkPermission(context: Context, permission: String?): Boolean {
            // checkCallingOrSelfPermission also succeeds when the app itself holds the permission,
            // not only an IPC caller. A null permission returns false.
            return permission != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun coarseInt(numero: String?, coarsedInt: Int): Int {
            // Returns coarsedInt when the string is null or not a plain integer, e.g. "12" gives
            // 12 while "12.0" or " 12" give the default.
            var return_int = coarsedInt
            try {
                if (numero != null) {
                    return_int = numero.toInt()
                }
            } catch (e: NumberFormatException) {
                Log.i(TAG, "NFE coarsing int")
                return_int = coarsedInt
            }
            return return_int
        }

        @JvmStatic
        fun coarseLong(numero: String?, coarsedLong: Long): Long {
            // Same fallback rule as coarseInt, applied to Long values.
            var coarsedLong = coarsedLong
            try {
                if (numero != null) {
                    coarsedLong = numero.toLong()
                }
            } catch (e: NumberFormatException) {
                Log.i(TAG, "NFE coarsing int")
            }
            return coarsedLong
        }

        @JvmStatic
        fun coarseDouble(numero: String?, coasrsedDouble: Double): Double {
            // Unlike the integer versions, this accepts decimals and exponents, e.g. "2.5e1" gives
            // 25.0; null or unparseable text returns the default.
            var coasrsedDouble = coasrsedDouble
            try {
                if (numero != null) {
                    coasrsedDouble = numero.toDouble()
                }
            } catch (e: NumberFormatException) {
                Log.i(TAG, "NFE coarsing double")
            }
            return coasrsedDouble
        }

        @JvmStatic
        fun addUrlParams(ctx: Context, url: String): String {
            val webViewParams = CierreApp.getWebViewParams(ctx, true)
            // When url already has a query, every '?' in the params becomes '&', e.g. url "p?a=1"
            // with params "?b=2" gives "p?a=1&b=2". Otherwise the params are appended as returned.
            return url + if (url.contains("?")) webViewParams.replace("?", "&") else webViewParams
        }

        @JvmStatic
        fun removeHTML(html: String?): String {
            return if (html != null) {
                // Non-greedy patterns remove each opening and closing anchor tag up to its first
                // '>', keeping the link text. img tags are removed only in all-lowercase or
                // all-uppercase spelling, and all other tags stay.
                var soloTextoHtml = html.replace("\\<a.*?\\>".toRegex(), EMPTY)
                soloTextoHtml = soloTextoHtml.replace("\\</a.*?\\>".toRegex(), EMPTY)
                soloTextoHtml = soloTextoHtml.replace("\\<img.*?\\>".toRegex(), EMPTY)
                soloTextoHtml = soloTextoHtml.replace("\\<IMG.*?\\>".toRegex(), EMPTY)
                soloTextoHtml
            } else {
                EMPTY
            }
        }

        @JvmStatic
        fun getStatusBarHeight(activity: Activity?): Int {
            var statusBarHeight = 0
            if (activity != null) {
                val rectangle = Rect()
                val window = activity.window
                window.decorView.getWindowVisibleDisplayFrame(rectangle)
                // The top of the visible display frame is the space taken by the status bar; a
                // null activity gives 0.
                statusBarHeight = rectangle.top
            }
            return statusBarHeight
        }

        @JvmStatic
        fun getQueryString(url: String?, paramName: String?): String? {
            var param: String? = EMPTY
            android.util.Log.d(TAG, "getQueryString($paramName) url: $url")
            if (!isNullorEmpty(url)) {
                try {
                    // The whole URL is decoded before parsing and given an https scheme when it
                    // has none, so Uri.parse can read its query. Returns null when the parameter
                    // is absent, and an empty string when url is blank or parsing fails.
                    var uri = URLDecoder.decode(url, UTF_8)
                    if (!uri.contains("https://")) {
                        uri = "https://$uri"
                    }
                    val uriParse = Uri.parse(uri)
                    param = uriParse.getQueryParameter(paramName)
                } catch (e: UnsupportedEncodingException) {
                    Log.e(TAG, "getQueryString() ${e.message}")
                } catch (e: Exception) {
                    Log.e(TAG, "getQueryString() ${e.message}")
                }
            }
            return param
        }

        fun getParamsFromQueryString(url: String?, param: String?): String? {
            var params: String? = EMPTY
            android.util.Log.d(TAG, "getParamsFromQueryString($param) url: $url")
            if (!isNullorEmpty(url)) {
                try {
                    val uri = Uri.parse(url)
                    var queryParameter = uri.getQueryParameter(param)
                    // A missing parameter makes !! throw; the catch then leaves the empty default
                    // as the result.
                    if (queryParameter!!.startsWith("https://")) {
                        // A nested https URL in the value was split at its own '&' by the outer
                        // parse, so every other outer parameter is appended back. For example,
                        // asking for u in u=<url with a=1>&b=2 returns <url with a=1>&b=2.
                        val params1 = uri.queryParameterNames
                        for (parameter in params1) {
                            if (parameter != param) {
                                queryParameter = "$queryParameter&$parameter=${uri.getQueryParameter(parameter)}"
                            }
                            android.util.Log.i(TAG, "parameter => $parameter | value: ${uri.getQueryParameter(parameter)}")
                        }
                    }
                    android.util.Log.i(TAG, "getParamsFromQueryString($param): $param")
                    params = queryParameter
                } catch (e: UnsupportedEncodingException) {
                    Log.e(TAG, "getParamsFromQueryString() ${e.message}")
                } catch (e: Exception) {
                    Log.e(TAG, "getParamsFromQueryString() ${e.message}")
                }
            }
            return params
        }

        @SuppressLint("DefaultLocale")
        @JvmStatic
        fun removeAccents(text: String?): String {
            // Only lowercase á, é, í, ó, ú and ñ are replaced; uppercase accented letters stay,
            // while '#' and spaces are dropped. For example, "Año nuevo #1" gives "Anonuevo1".
            return text?.replace("á", "a")?.replace("é", "e")?.replace("í", "i")?.replace("ó", "o")
                ?.replace("ú", "u")?.replace("ñ", "n")
                ?.replace("#", EMPTY)?.replace(" ", EMPTY) ?: EMPTY
        }

        @JvmStatic
        fun showCustomToast(msg: String?, duration: Int, position: Int, ctx: Context) {
            try {
                // Blank messages show nothing.
                if (!isNullorEmpty(msg)) {
                    // From Android 11 on, a plain text toast is used and position is not applied.
                    // Older versions inflate lyt_custom_toast and set the gravity from position.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val toast = Toast.makeText(ctx, msg, duration)
                        toast.show()
                    } else {
                        val inflater = LayoutInflater.from(ctx)
                        val layout: View = inflater.inflate(R.layout.lyt_custom_toast, null)
                        val text = layout.findViewById<TextView>(R.id.textToShow)
                        text.text = msg
                        // The toast itself uses the application context, while the layout is
                        // inflated from ctx.
                        val toast = Toast(ctx.applicationContext)
                        when (position) {
                            TOAST_TOP -> toast.setGravity(Gravity.TOP, 0, 0)
                            TOAST_CENTER -> toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                            TOAST_BOTTOM -> toast.setGravity(Gravity.BOTTOM, 0, 0)
                            else -> toast.setGravity(Gravity.BOTTOM, 0, 0)
                        }
                        toast.duration = duration
                        toast.view = layout
                        toast.show()
                    }
                }
            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException showCustomToast(), ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Exception showCustomToast(), ${e.message}")
            }
        }

        @SuppressLint("DefaultLocale")
        @JvmStatic
        fun capitalize(text: String?): String {
            // Splits on single spaces, so runs of spaces survive as empty words and keep their
            // width. One-letter words are left as given, e.g. "hola MUNDO y" gives "Hola Mundo y".
            val words = (text?.trim() ?: EMPTY).split(" ")
            val sb = StringBuilder()
            words.forEach {
                var word = it
                if (word.length > 1) {
                    word = word.substring(0, 1).uppercase(LOCALE_MX) + word.substring(1).lowercase(
                        LOCALE_MX
                    )
                }
                sb.append(word).append(" ")
            }
            return sb.toString().trim()
        }

        @JvmStatic
        fun isActivityAlive(act: Activity?): Boolean {
            // Returns false for null, finishing or destroyed activities, so callers can check this
            // before touching views.
            return act != null && !act.isFinishing && !act.isDestroyed
        }


        @JvmStatic
        fun encodeUTF8(str: String?): String? {
            var result: String? = str
            try {
                // Uses form encoding, so a space becomes '+' rather than %20; if the charset is
                // unsupported, the input is returned as is.
                result = URLEncoder.encode(str, UTF_8)
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "encode()${e.message}")
            }

            return result
        }

        /**
         * Siempre devuelve true, con lo que se permite usar BlurTransformation.
         */
        @JvmStatic
        val isNotLollipop: Boolean
            get() {
                Log.i(TAG, "isLollipop() hace uso de BlurTransformation")
                return true
            }

        /*
         * Obtiene el tercer segmento, separado por '+', del usuario de Infostats
         * para reportarlo a Cxense.
         * */
        @JvmStatic
        fun getReffpUser(ctx: Context?): String {
            var reff = EMPTY
            try {
                if (ctx != null) {
                    // Credentials are read twice and uppercased before splitting. With fewer than
                    // three '+' segments, get(2) throws and the catch returns an empty string;
                    // "a+b+c" gives "C".
                    if (Cierre.getCredentials(ctx).usuarioInfostats?.uppercase(Locale.ROOT)
                            ?.contains("+") == true
                    ) {
                        reff = Cierre.getCredentials(ctx).usuarioInfostats?.uppercase(Locale.ROOT)
                            ?.split("+")?.get(2) ?: EMPTY
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "CXense no se pudo obtener usuario, getReffpUser() ${e.message}")
            }

            return reff
        }

        fun timeElapsed(context: Context?, grPreferencesKey: String?, timeToElapse: Int): Boolean {
            var hasToReturn = false
            // Throttle check: returns true and stores the current time only when more than
            // timeToElapse seconds have passed since the stored time. Stored 10 s ago with a limit
            // of 5 gives true; exactly 5 s gives false. A null context throws.
            val lastTime = GRPreferences.getLongValue(context!!, grPreferencesKey)
            val now = System.currentTimeMillis()
            val diference = (now - lastTime) / 1000.0

            if (diference > timeToElapse) {
                GRPreferences.setLongValue(context, grPreferencesKey, System.currentTimeMillis())
                hasToReturn = true
            }
            return hasToReturn
        }

        /**
         * se recupera la configuración de anuncios_desactivados guardada a nivel de perfil suscriptor
         * @param ctx contexto
         */
        @JvmStatic
        fun getAdsConfTodosByProfile(ctx: Context): String {
            // Values are stored per subscriber profile, so a different profile reads a different
            // setting; a missing setting comes back as an empty string.
            val perfilSuscriptor = Cierre.getCredentials(ctx).perfilSuscriptor ?: EMPTY
            Log.i(TAG, "GRPreferences.getAdsConfTodosByProfile(ctx, perfilSuscriptor) " + GRPreferences.getConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor))
            return GRPreferences.getConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor) ?: EMPTY
        }

        /**
         * se recupera la configuración del anuncio de arranque, guardada a nivel de perfil suscriptor
         * @param ctx contexto
         */
        @JvmStatic
        fun getAdsConfArranqueByProfile(ctx: Context): String {
            // Same per-profile lookup as getAdsConfTodosByProfile, for the startup ad setting.
            val perfilSuscriptor = Cierre.getCredentials(ctx).perfilSuscriptor ?: EMPTY
            Log.i(TAG, "GRPreferences.getAdsConfArranqueByProfile(ctx, perfilSuscriptor) " + GRPreferences.getConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor))

            return GRPreferences.getConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor) ?: EMPTY
        }

        /**
         * se guarda la configuración de anuncios_desactivados a nivel de perfil suscriptor
         *
         * @param ctx contexto
         * @param value guardar el valor para Todos los anuncios
         *
         */
        @JvmStatic
        fun setAdsConfTodosByProfile(ctx: Context, value: String) {
            // Writes under the current subscriber profile; getAdsConfTodosByProfile reads the same
            // key.
            val perfilSuscriptor = Cierre.getCredentials(ctx).perfilSuscriptor ?: EMPTY
            Log.i(TAG, "GRPreferences.setAdsConfTodosByProfile(ctx, perfilSuscriptor : $perfilSuscriptor , value: $value ) ")
            GRPreferences.setConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor, value)
        }

        /**
         * se guarda la configuración del anuncio de arranque a nivel de perfil suscriptor
         * @param ctx contexto
         * @param value valor de la configuración del anuncio de arranque
         */
        @JvmStatic
        fun setAdsConfArranqueByProfile(ctx: Context, value: String) {
            // Writes under the current subscriber profile; getAdsConfArranqueByProfile reads the
            // same key.
            val perfilSuscriptor = Cierre.getCredentials(ctx).perfilSuscriptor ?: EMPTY
            Log.i(TAG, "GRPreferences.setAdsConfArranqueByProfile(ctx, perfilSuscriptor : $perfilSuscriptor , value: $value ) ")
            GRPreferences.setConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor, value)
        }

        /**
         * Elimina el sub string [_n] del id del suscriptor.
         * @param idSuscriptor el id del suscriptor
         * @return " IDIOL_4 a IDIOL"
         */
        @JvmStatic
        fun eliminaIdCuenta(idSuscriptor: String): String {
            var idComillas = idSuscriptor
            try {
                // Keeps only the text before the first underscore, so "_x" gives an empty string
                // and input without '_' is returned unchanged.
                if (idSuscriptor.contains("_")) {
                    idComillas = idSuscriptor.split("_")[0]
                }
            } catch (e: Exception) {
                Log.e(TAG, "eliminaIdCuenta() ${e.message}")
            }
            return idComillas
        }
        /**
         * extraer correos con una regex
         * @param s cualquier texto
         * @return una lista de correos
         */
        fun getEmails(s: String): ArrayList<String> {
            val emails = ArrayList<String>()
            if (s.isEmpty()) return emails
            val patronEmail = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+"
            val p = Pattern.compile(patronEmail)
            val m = p.matcher(s)
            while (m.find()) {
                m.group().also { emails.add(it) }
            }
            return emails
        }

        /**
         *
         * @param context contexto
         * @param urlHit es la url a consultar
         * @param extraParams son los parametros sin modificar.
         * @param urlParams son los parametros como content values
         */
        fun logHttpRequest(context: Context, urlHit: String, extraParams: String, urlParams: ContentValues) {
            // Only URLs starting with https are requested; any other URL is ignored without
            // logging.
            if (urlHit.isNotEmpty() && urlHit.startsWith("https://")) {
                try {
                    val header = ContentValues()
                    // The User-Agent header is added only when InfoGR returns a non-blank value.
                    // Exceptions from the request are logged and not rethrown.
                    if (!isNullorEmpty(InfoGR.getUserAgent(context)))
                        header.put("User-Agent", InfoGR.getUserAgent(context))
                    android.util.Log.d(TAG,
                        "* Hitting execHttpGet() urlHit: $urlHit | extraParams: $extraParams | urlParams: $urlParams")
                    // urlParams only appears in the log; the request uses urlHit with extraParams
                    // appended verbatim.
                    SimpleRequest.get(urlHit + extraParams, header)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "* execHttpGet() ex Hitting : ${e.message}")
                }
            }
        }
    }

}
