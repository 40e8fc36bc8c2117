/*
 * Static helpers used across the app's screens, many of them thin wrappers over grdroid utilities.
 * Most configuration reads go through one lazily created DataBaseManager, and creating it also
 * records the application context. The context-free getTransformedURL overload reads that context,
 * and getUrlAppStore reads the manager without creating it, so getDataManager must have run before
 * either. The other members build share and media bundles, ad URLs, article paths and dates from
 * that configuration, open feed items, lay text around images, and post a notification when a
 * newer version string is reported. The print-group fields hold process-wide state that callers
 * set.
 */
package com.tallevel.sociales.utils

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.AnimRes
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.CustomWebView
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Keys
import com.tallevel.grshare.Share
import com.tallevel.grshare.ShareConfigs
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.DetailActivity
import com.tallevel.sociales.activities.MyFolderActivity
import com.tallevel.sociales.database.DataBaseManager
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloWeb
import com.tallevel.sociales.objects.Foto
import com.tallevel.sociales.objects.Fototienda
import com.tallevel.sociales.objects.GrupoImpresa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * App-wide helpers of the sociales package. Where grdroid already has the same helper
 * (Utilities, InfoGR, Screen), the member calls it.
 */
object Utils {

    private const val TAG = "Utils"
    private const val APP_VERSION = "2.2.6"
    /**
     * Default pattern for getCurrentDate, and the only pattern getYearAgo parses and writes: a
     * four-digit year, then two-digit month and day, with no separators.
     */
    private const val DATE_FORMAT = "yyyyMMdd"
    private const val UPDATE_NOTIFICATION_ID = 2260

    @JvmField
    val LOCALE_MX: Locale = Utilities.LOCALE_MX

    /**
     * Volatile, so the unlocked first read in getDataManager sees an instance that another thread
     * published under the lock.
     */
    @Volatile
    private var dataManager: DataBaseManager? = null
    /**
     * Application context saved by getDataManager. It stays null until the first call, and the
     * getTransformedURL overloads fall back to it when no context is passed.
     */
    private var appContext: Context? = null

    // ---------------------------------------------------------------------------------------
    // Data access and basic checks
    // ---------------------------------------------------------------------------------------

    /**
     * Process-wide data manager, created on first use from the application context.
     */
    @JvmStatic
    fun getDataManager(ctx: Context?): DataBaseManager {
        // Double-checked locking: once the manager exists, the fast path skips the lock. The
        // second check inside the lock stops two threads that both passed the first check from
        // each building a manager.
        dataManager?.let { return it }
        synchronized(this) {
            dataManager?.let { return it }
            // ctx must be non-null on the first call, or the !! throws; later calls ignore it. The
            // application context is stored so the process-wide manager does not hold on to an
            // activity.
            val app = ctx!!.applicationContext ?: ctx
            appContext = app
            return DataBaseManager(app).also { dataManager = it }
        }
    }

    @JvmStatic
    fun isNullorEmpty(s: String?): Boolean = Utilities.isNullorEmpty(s)

    @JvmStatic
    fun isNullOrEmpty(s: String?): Boolean = Utilities.isNullorEmpty(s)

    @JvmStatic
    fun isNullorEmptyList(l: Collection<*>?): Boolean = l == null || l.isEmpty()

    /**
     * Extension form of the same check. The JvmName keeps its JVM signature apart from the static
     * function of the same name.
     */
    @JvmName("isNullorEmptyListExt")
    fun <T> Collection<T>?.isNullorEmptyList(): Boolean = this == null || this.isEmpty()

    @JvmStatic
    fun coarseInt(s: String?, def: Int): Int = Utilities.coarseInt(s, def)

    @JvmStatic
    fun parseFloat(s: String?, def: Float): Float {
        return try {
            // Trims before parsing, so " 2.5 " gives 2.5. A null value gives def, and unparseable
            // text reaches def through the catch.
            s?.trim()?.toFloat() ?: def
        } catch (e: NumberFormatException) {
            def
        }
    }

    /**
     * Position of [tag] in [tags] (case-insensitive), or -1 when it is not there.
     */
    @JvmStatic
    fun findTag(tags: Array<String>, tag: String?): Int {
        if (tag == null) return -1
        // When tags has duplicates, the first match wins.
        for (i in tags.indices) {
            if (tags[i].equals(tag, ignoreCase = true)) return i
        }
        return -1
    }

    // ---------------------------------------------------------------------------------------
    // Layout / images / text
    // ---------------------------------------------------------------------------------------

    @JvmStatic
    fun dpToPx(ctx: Context?, dp: Double): Int {
        // Without a context the density falls back to 1, so dp equals px. For example, density
        // 2.75 turns 8 dp into 22 px after rounding.
        val density = ctx?.resources?.displayMetrics?.density ?: 1f
        return (dp * density).roundToInt()
    }

    @JvmStatic
    fun dpToPx(ctx: Context?, dp: Int): Int = dpToPx(ctx, dp.toDouble())

    @JvmStatic
    fun getDensity(ctx: Context): Float = Screen.getDensidad(ctx)

    /**
     * Front-page columns: phone portrait 1, phone landscape 2, tablet portrait 2, tablet
     * landscape 3; a small multi-window gets 1.
     */
    @JvmStatic
    fun getNumCols(ctx: Context): Int {
        // The small multi-window check comes first, so it overrides both orientation and tablet
        // status.
        if (Screen.isMultiwindowSmall(ctx)) return 1
        val land = Screen.isLandscape(ctx)
        return if (Screen.isTablet(ctx)) {
            if (land) GI.COLS_TAB_LAND else GI.COLS_TAB_PORT
        } else {
            if (land) GI.COLS_CEL_LAND else GI.COLS_CEL_PORT
        }
    }

    /**
     * Pixel width to ask for the images of a layout of [cols] columns.
     */
    @JvmStatic
    fun getDownloadImageWidth(cols: Int, ctx: Context): Int {
        // Splits the full screen width among the columns, and a non-positive cols counts as one.
        // For example, a 1080 px screen gives 360 px for 3 columns and 1080 px for 0 columns.
        return Screen.getWidth(ctx) / (if (cols > 0) cols else 1)
    }

    /**
     * Placeholder background: the bundled pattern tiled over the view.
     */
    @JvmStatic
    fun getPattern(ctx: Context): BitmapDrawable {
        val bmp = BitmapFactory.decodeResource(ctx.resources, R.drawable.pattern_placeholder)
        return BitmapDrawable(ctx.resources, bmp).apply {
            // REPEAT on both axes tiles the bitmap at its own size instead of stretching it over
            // the view's bounds.
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    @JvmStatic
    fun getTransformedURL(url: String, width: Int, height: Int): String {
        // Passes no type and relies on appContext, which stays null until getDataManager has run
        // once.
        return Utilities.getTransformedURL(appContext, url, null, width, height)
    }

    @JvmStatic
    fun getTransformedURL(ctx: Context?, url: String?, tipo: String?, width: Int, height: Int): String {
        // An explicit context wins; appContext is only the fallback.
        return Utilities.getTransformedURL(ctx ?: appContext, url, tipo, width, height)
    }

    @JvmStatic
    fun fromHtml(text: String?): Spanned? = Utilities.fromHtml(text, null, null)

    @JvmStatic
    fun fromHtml(text: String?, getter: Html.ImageGetter?, handler: Html.TagHandler?): Spanned? =
        Utilities.fromHtml(text, getter, handler)

    /**
     * Lays [text] into [textView] so the lines beside [image] leave room for it and the rest
     * take the full width.
     */
    @JvmStatic
    fun flowText(ctx: Context, text: String, image: View, textView: TextView) {
        // Before layout, width and height are 0, so the measured size is used. If neither size is
        // known, or the image is gone, the text is set plainly with no margin.
        val imgWidth = if (image.width > 0) image.width else image.measuredWidth
        val imgHeight = if (image.height > 0) image.height else image.measuredHeight
        if (imgWidth <= 0 || imgHeight <= 0 || image.visibility == View.GONE) {
            textView.text = text
            return
        }
        val fm = textView.paint.fontMetricsInt
        // When the view reports no line height, the font's ascent-to-descent height is used.
        val lineHeight = if (textView.lineHeight > 0) textView.lineHeight else (fm.descent - fm.ascent)
        // Rounds up so the line that sits partly beside the image is indented too. For example, a
        // 200 px image with 48 px lines gives ceil(4.17) = 5 indented lines.
        val lines = ceil(imgHeight.toDouble() / lineHeight).toInt()
        // The extra 8 dp leaves a gap between the image and the text.
        val margin = imgWidth + dpToPx(ctx, 8.0)
        val ss = SpannableString(text)
        ss.setSpan(FlowMarginSpan(lines, margin), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = ss
    }

    /**
     * As a LeadingMarginSpan2, it makes the layout treat the first `lines` lines of the paragraph
     * as first lines. Those lines get `margin`, and every later line starts at zero.
     */
    private class FlowMarginSpan(private val lines: Int, private val margin: Int) : LeadingMarginSpan.LeadingMarginSpan2 {
        override fun getLeadingMargin(first: Boolean): Int = if (first) margin else 0
        override fun getLeadingMarginLineCount(): Int = lines
        /**
         * Draws nothing: the span only reserves space, and the image is a separate view.
         */
        override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                       text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
        }
    }

    @JvmStatic
    fun startAnimation(activity: Activity, view: View, @AnimRes anim: Int) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, anim))
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        if (activity == null) return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun <T : Fragment> bundleString(f: T, key: String, value: String?): T {
        // Reuses any existing arguments, so keys set earlier are kept. It returns the same
        // fragment, so calls can be nested, for example bundleString(bundleString(f, a, x), b, y).
        val args = f.arguments ?: Bundle()
        args.putString(key, value)
        f.arguments = args
        return f
    }

    // ---------------------------------------------------------------------------------------
    // Navigation / content
    // ---------------------------------------------------------------------------------------

    /**
     * Opens a feed item: web links in the web view, readable content in DetailActivity (the
     * whole list when there is one, the item alone otherwise); rails, ads and headers do nothing.
     */
    @JvmStatic
    fun openArticle(ctx: Context, a: ArticuloBase, list: List<ArticuloBase>?) {
        when (a.tipo) {
            ArticuloBase.TIPO_WEB -> {
                // A web-type item that is not an ArticuloWeb, or that has no click URL, opens
                // nothing.
                val url = (a as? ArticuloWeb)?.clickUrl
                if (!isNullorEmpty(url)) {
                    // The common parameters from addUrlParams are added to the URL before the web
                    // view opens.
                    CustomWebView.openWeb(addUrlParams(ctx, url), ctx, a.titulo, true)
                }
            }
            ArticuloBase.TIPO_ANUNCIO, ArticuloBase.TIPO_RIEL, ArticuloBase.TIPO_HEADER,
            ArticuloBase.TIPO_RIEL_TOPCINCO, ArticuloBase.TIPO_RIEL_OPINION, ArticuloBase.TIPO_AIR -> {
                Log.i(TAG, "openArticle() tipo ${a.tipo} no abre detalle")
            }
            else -> {
                // The selected sub-section id is read as text on every detail open. The
                // single-item path needs an int, so it converts the id through coarseInt with 0 as
                // the default.
                val idSeccion = getDataManager(ctx).getConfig("selectedSuburbanaId")
                if (list == null) {
                    DetailActivity.open(a, coarseInt(idSeccion, 0), ctx)
                } else {
                    // The last argument tells the detail screen whether the caller is a
                    // MyFolderActivity.
                    DetailActivity.open(ctx, list, a, idSeccion, 0, ctx is MyFolderActivity)
                }
            }
        }
    }

    /**
     * Path of an article in the articles service (appended to config url_ws_articulos):
     * type -1 is a legacy article id, type 0 the path of the article's web address.
     */
    @JvmStatic
    fun buildArticleUrl(ctx: Context, type: Int, idOrPath: String): String {
        val idGrupo = ctx.getString(R.string.idgrupo)
        // Any type other than -1 takes the web-address form. There the path is Uri-encoded, so its
        // slashes and query characters travel as one parameter value. Type -1 with id 123 gives
        // "articulo/123/" followed by the group id.
        return if (type == -1) {
            "articulo/$idOrPath/$idGrupo"
        } else {
            "articulourl/$idGrupo?url=" + Uri.encode(idOrPath)
        }
    }

    /**
     * One Foto per element, at the same positions as the list (an ad row gives an empty photo),
     * so the gallery opens at the tapped index.
     */
    @JvmStatic
    fun fototiendaToFoto(list: List<Fototienda?>): Array<Foto> {
        // map keeps the size and order, so index i of the result matches index i of list. Null
        // entries and ads become blank Foto objects instead of being dropped.
        return list.map { ft ->
            Foto().apply {
                if (ft != null && !ft.isAdvertisement) {
                    // The preview path wins over the full image URL when it is present.
                    imageUrl = if (!isNullorEmpty(ft.pathPreview)) ft.pathPreview else ft.imageUrl
                    thumbnailUrl = ft.thumbnailUrl
                    pie = ft.captions
                    tipowss = ft.tipowss
                    // Only elements whose tipoElemento equals TIPO_VIDEO_FT (case ignored) get
                    // their folio copied into ftVidFolio.
                    if (TIPO_VIDEO_FT.equals(ft.tipoElemento, ignoreCase = true)) ftVidFolio = ft.folio
                }
            }
        }.toTypedArray()
    }

    private const val TIPO_VIDEO_FT = "20"

    @JvmStatic
    fun getDate(year: Int, month: Int, day: Int): Date {
        val cal = Calendar.getInstance(LOCALE_MX)
        // clear() zeroes the time fields, so the result is midnight of that day rather than
        // carrying the current time. month is zero-based, as Calendar expects.
        cal.clear()
        cal.set(year, month, day)
        return cal.time
    }

    @JvmStatic
    fun getCurrentDate(format: String): String {
        // An empty format falls back to DATE_FORMAT.
        return SimpleDateFormat(if (isNullorEmpty(format)) DATE_FORMAT else format, LOCALE_MX).format(Date())
    }

    @JvmStatic
    fun getYearAgo(date: String): String {
        val sdf = SimpleDateFormat(DATE_FORMAT, LOCALE_MX)
        val cal = Calendar.getInstance(LOCALE_MX)
        try {
            // If parsing fails, cal keeps the current time, so the result is one year before today
            // instead of one year before the given date.
            sdf.parse(date)?.let { cal.time = it }
        } catch (e: ParseException) {
            Log.w(TAG, "getYearAgo() fecha inválida $date")
        }
        // add moves the year back and clamps the day when that day does not exist in the earlier
        // year.
        cal.add(Calendar.YEAR, -1)
        return sdf.format(cal.time)
    }

    // ---------------------------------------------------------------------------------------
    // Print edition state
    // ---------------------------------------------------------------------------------------

    @get:JvmName("grupoImpresaValue")
    @set:JvmName("grupoImpresaValue")
    var grupoImpresa: GrupoImpresa? = null

    /**
     * Copy of the list last passed to setGruposImpresa. While it is empty, getGruposImpresa reads
     * the groups from the database instead.
     */
    private var gruposImpresa: List<GrupoImpresa> = emptyList()

    /**
     * Never returns null. With nothing selected it returns a new empty GrupoImpresa, which is not
     * stored.
     */
    @JvmStatic
    fun getGrupoImpresa(): GrupoImpresa = grupoImpresa ?: GrupoImpresa()

    @JvmStatic
    fun setGrupoImpresa(g: GrupoImpresa?) {
        grupoImpresa = g
    }

    @JvmStatic
    fun setGruposImpresa(list: List<GrupoImpresa>) {
        // Copied, so later changes to the caller's list do not alter this cache.
        gruposImpresa = ArrayList(list)
    }

    /**
     * The print group whose description matches (spaces and case ignored), from the groups in
     * memory or else from the database; [idGrupo] picks among several matches.
     */
    @JvmStatic
    fun getGruposImpresa(descripcion: String?, idGrupo: String?, ctx: Context): GrupoImpresa? {
        // The list in memory wins whenever it is non-empty. Until setGruposImpresa stores one, the
        // database is read on every call.
        val grupos = if (gruposImpresa.isNotEmpty()) gruposImpresa else getDataManager(ctx).getAllGrupoImpresa() ?: emptyList()
        // Spaces are removed on both sides before comparing, so "Zona Norte" matches "zonanorte".
        // A null descripcion matches nothing, so the result is null.
        val desc = descripcion?.replace(" ", "")
        val matches = grupos.filter { desc != null && desc.equals(it.descripcion?.replace(" ", ""), ignoreCase = true) }
        // Among the description matches, one whose idGrupo is equal is preferred. Otherwise the
        // first description match is returned, or null when there is none.
        return matches.firstOrNull { idGrupo != null && idGrupo == it.idGrupo } ?: matches.firstOrNull()
    }

    // ---------------------------------------------------------------------------------------
    // Ads and user profile
    // ---------------------------------------------------------------------------------------

    /**
     * False when the subscriber profile has its ads turned off: profile 1 is the start-up ad,
     * any other the content ads.
     */
    @JvmStatic
    fun showAdsByUserProfile(ctx: Context?, profile: Int): Boolean {
        // Without a context, ads are shown.
        if (ctx == null) return true
        val desactivados = if (profile == 1) Utilities.getAdsConfArranqueByProfile(ctx) else Utilities.getAdsConfTodosByProfile(ctx)
        // Only the value "1" turns ads off; null, empty or any other value keeps them on.
        return !"1".equals(desactivados, ignoreCase = true)
    }

    /**
     * Fills the placeholders of a legacy HTML ad URL.
     */
    @JvmStatic
    fun processAdUrl(ctx: Context?, url: String?, widthDp: Int, heightDp: Int, seccion: String?, categoria: String?): String {
        if (url == null) return ""
        // The Spanish and English size placeholders take the same numbers. Section and category
        // are Uri-encoded, and null becomes an empty value. Each replace is literal and replaces
        // every occurrence.
        var result = url.replace("[ancho]", widthDp.toString())
            .replace("[alto]", heightDp.toString())
            .replace("[width]", widthDp.toString())
            .replace("[height]", heightDp.toString())
            .replace("[seccion]", Uri.encode(seccion ?: ""))
            .replace("[categoria]", Uri.encode(categoria ?: ""))
            .replace("[plataforma]", "android")
        // Without a context, the grid, app id and plaza placeholders stay in the URL unchanged.
        if (ctx != null) {
            // A missing stored GRID or a missing plaza config becomes an empty value.
            result = result.replace("[grid]", GRID.getStoredGRID(ctx) ?: "")
                .replace("[idApp]", ctx.getString(R.string.idgrupo))
                .replace("[plaza]", getDataManager(ctx).getConfig("idplaza") ?: "")
        }
        return result
    }

    /**
     * Ad URL for the selected sub-section.
     */
    @JvmStatic
    fun getAdvertisementUrl(url: String?, extra: String?, suburbana: String?): String? {
        if (url == null) return null
        // suburbana and extra are Uri-encoded, and a null value becomes empty. The placeholders
        // are replaced literally wherever they appear.
        return url.replace("[suburbana]", Uri.encode(suburbana ?: ""))
            .replace("[extra]", Uri.encode(extra ?: ""))
    }

    // ---------------------------------------------------------------------------------------
    // Stats, identity, sharing, media
    // ---------------------------------------------------------------------------------------

    @JvmStatic
    fun sendInfostats(ctx: Context?, idModulo: String, idFp: String?, fechaPub: String?) {
        // Short form: not marked as free, and no extra value.
        sendInfostats(ctx, idModulo, idFp, fechaPub, false, null)
    }

    @JvmStatic
    fun sendInfostats(ctx: Context?, idModulo: String, idFp: String?, fechaPub: String?, isLibre: Boolean, extra: String?) {
        if (ctx == null) return
        // A null idFp is sent as an empty string.
        InfoStats3.sendInfoStat(ctx, idModulo, idFp ?: "", fechaPub, isLibre, extra)
    }

    /**
     * IS3 flow-path id of a module name (Config.IS3FP_*), null when unknown.
     */
    @JvmStatic
    fun getIdfp(moduleName: String): String? {
        return when (moduleName) {
            Config.IS3FP_LOMASVISTO -> GI.FP_LMV
            Config.IS3FP_EIMOSAICO -> GI.FP_EI_PAGINAS_MOSAICO
            Config.IS3FP_GOSSIP -> GI.FP_GOSSIP
            Config.IS3FP_FOTOTIENDA_BUSQUEDA -> GI.FP_BUSCADOR_FOTOTIENDA_RESULTADOS
            Config.IS3FP_FOTOTIENDA_PORTADA -> GI.FP_FOTOTIENDA
            Config.IS3FP_INVITANOS -> GI.FP_INVITANOSATUEVENTO
            Config.IS3FP_MISAS -> GI.FP_HORARIOSMISAS
            else -> null
        }
    }

    @JvmStatic
    fun getSiteGroupId(ctx: Context?): String = getDataManager(ctx).getConfig(Config.CX_SITEGROUP_ID) ?: ""

    @JvmStatic
    fun getReffpUser(ctx: Context?): String = Utilities.getReffpUser(ctx)

    @JvmStatic
    fun getUserAgent(ctx: Context): String = InfoGR.getUserAgent(ctx) ?: ""

    @JvmStatic
    fun getVersionName(ctx: Context): String = InfoGR.getVersionName(ctx) ?: APP_VERSION

    @JvmStatic
    fun getDeviceID(ctx: Context): String = InfoGR.createDeviceID(ctx) ?: ""

    @JvmStatic
    fun getShareConfigs(ctx: Context?): ShareConfigs {
        val dm = getDataManager(ctx)
        return ShareConfigs().apply {
            product = dm.getConfig(Config.VAL_SHARE_PRODUCT)
            configVersion = dm.getConfig(Config.VAL_SHARE_VERSION)
            shareVersion = dm.getConfig(Config.VAL_SHARE_VERSION)
            idApp = dm.getConfig(Config.VAL_SUBIDGRUPO)
            tempPath = AppStorage.getExternalStoragePath(ctx)
            urlConfig = dm.getConfig(Config.URL_SHARE)
            urlWs = dm.getConfig(Config.URL_WSSHARE)
            urlEmail = dm.getConfig(Config.URL_EMAIL_SHARE)
            appVersion = APP_VERSION
            // Read by its literal key. The text is turned into an int through coarseInt with 0 as
            // the default.
            share_timeout = coarseInt(dm.getConfig("share_timeout"), 0)
            setShowComposer(dm.getConfig(Config.VAL_SHARE_COMPOSER))
        }
    }

    @JvmStatic
    fun getShareKeys(ctx: Context?, twitterId: String?): Keys {
        val dm = getDataManager(ctx)
        return Keys().apply {
            facebookAppId = dm.getConfig(Config.FB_APP_ID)
            facebookRedirectUri = dm.getConfig(Config.FB_REDIRECT)
        }
    }

    /**
     * Fields that every share bundle carries; each getShareContent overload adds item fields on
     * top. The file path and author are always empty.
     */
    private fun baseShareBundle(activity: Activity): Bundle {
        val dm = getDataManager(activity)
        return Bundle().apply {
            putString(Share.KEY_APPNAME, activity.getString(R.string.app_name))
            putString(Share.KEY_APPURL, dm.getConfig(Config.URL_WEBSITE))
            putString(Share.KEY_APPDOWNLOAD, dm.getConfig(Config.URL_CONCENTRADORA))
            putString(Share.KEY_URLMARCA, dm.getConfig(Config.URL_CONCENTRADORA))
            putString(Share.KEY_EXTRA3, dm.getConfig(Config.VAL_SEL_SUB_NOMBRE))
            putString(Share.KEY_GRID, GRID.getStoredGRID(activity))
            putString(Share.KEY_USER, Cierre.nombreCuenta)
            putString(Share.KEY_FILEPATH, "")
            putString(Share.KEY_AUTOR, "")
        }
    }

    @JvmStatic
    fun getShareContent(activity: Activity, a: ArticuloBase): Bundle {
        // Null article fields become empty strings, so the bundle always has every key. The
        // summary fills both resume and content, and the canonical URL fills both the share URL
        // and the short URL.
        return baseShareBundle(activity).apply {
            putString(Share.KEY_ID, a.id.toString())
            putString(Share.KEY_TITLE, a.titulo ?: "")
            putString(Share.KEY_RESUME, a.resumen ?: "")
            putString(Share.KEY_CONTENT, a.resumen ?: "")
            putString(Share.KEY_URLSHARE, a.getUrlCanonica() ?: "")
            putString(Share.KEY_URLSHORT, a.getUrlCanonica() ?: "")
            putString(Share.KEY_TIPOWSS, a.tipowss ?: "")
            putString(Share.KEY_IS3IDFP, a.is3idfp() ?: "")
            putString(Share.KEY_IS3FECHA, a.is3fechapub() ?: "")
            putString(Share.KEY_IMGURL, a.imagenUrl ?: "")
        }
    }

    @JvmStatic
    fun getShareContent(activity: Activity, f: Foto): Bundle {
        // A photo carries no id or stats data, so those keys are empty. The app name is used as
        // the title, and the image URL as the share, short and image URL.
        return baseShareBundle(activity).apply {
            putString(Share.KEY_ID, "")
            putString(Share.KEY_TITLE, activity.getString(R.string.app_name))
            putString(Share.KEY_RESUME, f.pie ?: "")
            putString(Share.KEY_CONTENT, f.pie ?: "")
            putString(Share.KEY_URLSHARE, f.imageUrl ?: "")
            putString(Share.KEY_URLSHORT, f.imageUrl ?: "")
            putString(Share.KEY_IMGURL, f.imageUrl ?: "")
            putString(Share.KEY_TIPOWSS, f.tipowss ?: "")
            putString(Share.KEY_IS3IDFP, "")
            putString(Share.KEY_IS3FECHA, "")
        }
    }

    /**
     * IS3 module id of a share medium (Share.SHARE_*), "" for the others.
     */
    @JvmStatic
    fun getSharedModule(medium: Int): String {
        return when (medium) {
            Share.SHARE_FACEBOOK -> GI.MODULO_COMPARTIR_FACEBOOK
            Share.SHARE_TWITTER -> GI.MODULO_COMPARTIR_TWITTER
            Share.SHARE_EMAIL -> GI.MODULO_COMPARTIR_EMAIL
            Share.SHARE_WHATSAPP -> GI.MODULO_COMPARTIR_WHATSAPP
            else -> ""
        }
    }

    @JvmStatic
    fun getMediaConfigs(ctx: Context): MediaConfigs {
        val dm = getDataManager(ctx)
        return MediaConfigs().apply {
            val shareVideo = dm.getConfig(Config.VAL_SHARE_VIDEO)
            // Video sharing is on only for a non-empty value other than "0". The same raw value is
            // also passed on as the share text.
            isShareEnabled = !isNullorEmpty(shareVideo) && shareVideo != "0"
            shareText = shareVideo
            transformerUrl = dm.getConfig(Config.URL_TRANSFORMER)
            grid = GRID.getStoredGRID(ctx)
            externalStoragePath = AppStorage.getExternalStoragePath(ctx)
            is3Modulo = dm.getConfig(Config.IS3MOD_VIDEO)
            urlWebsite = dm.getConfig(Config.URL_WEBSITE)
            urlNewsletter = dm.getConfig(Config.URL_VIDEO_NEWSLETTER)
            idApp = dm.getConfig(Config.VAL_SUBIDGRUPO)
            appName = ctx.getString(R.string.app_name)
            nombreCuenta = Cierre.nombreCuenta
            idSuscriptor = Cierre.idSuscriptor
            appVersion = APP_VERSION
            discoverBehavior = coarseInt(dm.getConfig(Config.VAL_DISCOVER_BEHAVIOR), 0)
            // A missing timeout is passed as an empty string.
            setTimeoutMillis(dm.getConfig(Config.VAL_PLAYER_TIMEOUT) ?: "")
            urlAppDownload = dm.getConfig(Config.URL_ANDROIDSTORE)
            playerCode = dm.getConfig(Config.VAL_PCODE)
            playerDomain = dm.getConfig(Config.VAL_PDOMAIN)
            urlConcentradora = dm.getConfig(Config.URL_CONCENTRADORA)
        }
    }

    /**
     * Sends the account data of the signed-in user to the user-data service; fire and forget.
     */
    @JvmStatic
    fun sendUserData(ctx: Context) {
        val url = getDataManager(ctx).getConfig(Config.URL_SAVE_USER_DATA)
        // Nothing is sent without a configured URL or a signed-in account name.
        if (isNullorEmpty(url) || isNullorEmpty(Cierre.nombreCuenta)) return
        val jBody = JSONObject()
        try {
            jBody.put("Name", Cierre.nombreCuenta)
            jBody.put("IdSuscriptor", Cierre.idSuscriptor)
            jBody.put("Origen", 2)
            jBody.put("idApp", ctx.getString(R.string.idgrupo))
        } catch (e: JSONException) {
            Log.e(TAG, "sendUserData(): " + e.message)
        }
        // The request runs in a new IO coroutine, so the caller's thread does not wait. The scope
        // is not stored anywhere, so the request cannot be cancelled, and its result is only
        // logged.
        CoroutineScope(Dispatchers.IO).launch {
            val response = JSONObject()
            Net.downloadSyncJSON(url, jBody, response)
            Log.i(TAG, "sendUserData() response: $response")
        }
    }

    /**
     * Store address for the platform the app runs on.
     */
    @JvmStatic
    fun getUrlAppStore(): String? {
        // Reads the existing manager without creating one, so it returns null until getDataManager
        // has run. Any platform other than the two named gets the Android store URL.
        val dm = dataManager ?: return null
        return when (App.getPlatform()) {
            App.OS_AMAZON -> dm.getConfig(Config.URL_AMAZONSTORE)
            App.OS_BLACKBERRY -> dm.getConfig(Config.URL_BB10STORE)
            else -> dm.getConfig(Config.URL_ANDROIDSTORE)
        }
    }

    /**
     * Posts a notification inviting to update when [latestVersion] is newer than
     * [currentVersion].
     */
    @JvmStatic
    fun showUpdateNotification(ctx: Context, latestVersion: String?, currentVersion: String) {
        // Only a strictly newer version posts a notification; equal or older versions return here.
        // For example, 1.10 against 1.9 compares 10 with 9 at the second part, so it counts as
        // newer.
        if (isNullorEmpty(latestVersion) || compareVersions(latestVersion!!, currentVersion) <= 0) return
        // Called only to make sure the manager exists before getUrlAppStore, which returns null
        // otherwise.
        getDataManager(ctx)
        val storeUrl = getUrlAppStore()
        if (isNullorEmpty(storeUrl)) return
        val channelId = "update"
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        // Notification channels exist only from API 26 (O). Creating a channel with an id that
        // already exists does not add a duplicate, so every call can safely run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(channelId, ctx.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. FLAG_UPDATE_CURRENT
        // reuses a matching existing PendingIntent instead of adding another.
        val pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(ctx.getString(R.string.update_title))
            .setContentText(ctx.getString(R.string.update_text, latestVersion))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The fixed id makes a later notice replace an earlier one instead of stacking. A
        // SecurityException from missing notification permission is caught and logged.
        try {
            nm.notify(UPDATE_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "showUpdateNotification() sin permiso de notificaciones")
        }
    }

    /**
     * Compares the dot-separated parts as numbers, from left to right. Missing parts go through
     * coarseInt with default 0, so 1.2 and 1.2.0 compare equal, and 1.10 is newer than 1.9.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.trim().split(".")
        val pb = b.trim().split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = coarseInt(pa.getOrNull(i), 0)
            val y = coarseInt(pb.getOrNull(i), 0)
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Downloads an image to path/fileName, blocking the calling thread.
     */
    @JvmStatic
    fun downloadImageSync(url: String, path: String, fileName: String) {
        // Blocks on network and disk, so it must not run on the main thread. Any exception is
        // logged and swallowed, and use closes both streams even when the copy throws.
        try {
            val dir = File(path)
            dir.mkdirs()
            URL(url).openStream().use { input ->
                FileOutputStream(File(dir, fileName)).use { output -> input.copyTo(output) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "downloadImageSync() ${e.message}")
        }
    }

    /**
     * A null URL is passed on as an empty string.
     */
    @JvmStatic
    fun addUrlParams(ctx: Context, url: String?): String = Utilities.addUrlParams(ctx, url ?: "")
}
