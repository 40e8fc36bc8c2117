/*
 * Decides, for each navigation inside an ad's WebView, whether it stays in the ad or leaves it,
 * and reports the measured size of the loaded creative back to the ad. The ad drives the class:
 * OnClick arms a one-shot flag on a tap, and StartParams supplies the ignored domains and the
 * addData switch. Both shouldOverrideUrlLoading overloads funnel into overrideUrl. onPageFinished
 * runs a measuring script and passes a positive size to changeDimensions before calling
 * refreshView.
 */
package com.tallevel.grdroid.ads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.InfoGR
import org.json.JSONArray
import org.json.JSONException

/**
 * Cliente del WebView de un [Advertisement].
 *
 * Mientras no hay un toque del usuario ([OnClick]), las redirecciones del creativo cargan dentro del
 * anuncio. Tras un toque, la navegación se abre fuera del anuncio: en [WebviewActivity] si el anuncio
 * es interno (`target=self`) o en el navegador del dispositivo, salvo los dominios ignorados, que
 * siguen cargando dentro. Con `addData` se llenan en la URL del clic los datos de la app
 * (`[grid]`, `[plataforma]`, `[versionapp]`, `[modelo]`, `[osversion]`).
 *
 * Al terminar de cargar mide el contenido html (en px CSS) y se lo pasa al anuncio con
 * [Advertisement.changeDimensions], después pide [Advertisement.refreshView].
 */
open class CustomBaseWebViewClient(ad: Advertisement, isInternal: Boolean, addData: Boolean) :
    WebViewClient(), Advertisement.AdWebViewListener {

    protected var ad: Advertisement = ad
    protected var isInternal: Boolean = isInternal
    protected var addData: Boolean = addData
    /**
     * Null means that no domain is ignored. Entries may be null or padded with spaces, and blank
     * entries are skipped.
     */
    protected var domains: Array<String?>? = null
    /**
     * OnClick(true) sets this flag, and the first navigation that leaves the ad clears it, so each
     * tap opens at most one navigation outside the ad.
     */
    private var clicked = false

    /**
     * Lets the same client serve another ad. It leaves the click flag and the ignored domains as
     * they were.
     */
    fun updateBaseParams(ad: Advertisement, isInternal: Boolean, addData: Boolean) {
        this.ad = ad
        this.isInternal = isInternal
        this.addData = addData
    }

    /**
     * updateBaseParams also sets addData, and whichever of the two runs last decides its value.
     */
    override fun StartParams(domains: Array<String?>?, addData: Boolean) {
        this.domains = domains
        this.addData = addData
    }

    override fun OnClick(click: Boolean) {
        clicked = click
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        overrideUrl(view, request.url)

    // Only called before API 24; later versions call the WebResourceRequest overload.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        overrideUrl(view, Uri.parse(url))

    protected open fun overrideUrl(view: WebView, uri: Uri): Boolean {
        // Returning false lets the WebView load the URL itself, inside the ad. An ignored domain
        // returns before the flag is cleared, so the tap still applies to the next navigation.
        if (!clicked || isIgnoredDomain(uri.host)) return false
        clicked = false
        val ctx = view.context
        val url = if (addData) addClickData(ctx, uri.toString()) else uri.toString()
        Log.i(TAG, "Click del anuncio: $url")
        if (isInternal) {
            WebviewActivity.openWeb(url, ctx, "", true)
        } else {
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because the view's context need not be an
                // Activity.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No se puede abrir el clic $url: ${e.message}")
            }
        }
        // This returns true even when no activity could be opened, so the WebView never loads a
        // clicked URL itself.
        return true
    }

    private fun isIgnoredDomain(host: String?): Boolean {
        val arr = domains
        if (host == null || arr == null) return false
        for (d in arr) {
            val domain = d?.trim()
            // An entry "b.c" matches host "b.c" and "a.b.c", ignoring case, but not "xb.c",
            // because a suffix match must follow a dot.
            if (!domain.isNullOrEmpty() && (host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true))) {
                return true
            }
        }
        return false
    }

    /**
     * Every occurrence of each placeholder is replaced, and absent placeholders leave the URL
     * unchanged. A missing GRID or version name becomes empty, and only the model is URI-encoded.
     */
    private fun addClickData(ctx: Context, url: String): String =
        url.replace("[grid]", GRID.getStoredGRID(ctx).orEmpty())
            .replace("[plataforma]", "android")
            .replace("[versionapp]", InfoGR.getVersionName(ctx).orEmpty())
            .replace("[modelo]", Uri.encode(Build.MODEL))
            .replace("[osversion]", Build.VERSION.SDK_INT.toString())

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        view.evaluateJavascript(JS_MEASURE) { value ->
            try {
                // evaluateJavascript hands back the script result as JSON; for example "[320,50]"
                // gives w 320 and h 50. A result that is not an array, such as "null", throws
                // JSONException and is only logged.
                val size = JSONArray(value)
                val w = size.optInt(0)
                val h = size.optInt(1)
                // A zero from a missing or empty measure skips the resize, so the ad keeps its
                // previous size.
                if (w > 0 && h > 0) {
                    ad.changeDimensions(w, h)
                    ad.refreshView()
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Medida del anuncio inválida: $value")
            }
        }
    }

    companion object {
        private const val TAG = "CustomBaseWebViewClient"

        /** Ancho y alto del contenido html en px CSS, como arreglo JSON. */
        private const val JS_MEASURE = "(function(){var b=document.body,d=document.documentElement;" +
                "return [Math.max(b?b.scrollWidth:0,d.scrollWidth),Math.max(b?b.scrollHeight:0,d.offsetHeight)];})()"
    }
}
