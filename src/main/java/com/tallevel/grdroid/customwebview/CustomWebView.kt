/*
 * Shows a url inside an in-app WebView with a spinner, a title bar and a popup menu for back,
 * forward, reload and opening the page in the external browser. The static openWeb overloads check
 * connectivity first. They send urls carrying the external flag straight to the system browser,
 * and otherwise start this activity with extras. onCreate reads those extras, appends the
 * parameters from CierreApp to the url, configures the WebView and loads the page. The inner
 * client then watches navigation for the open-in-browser tag and mailto links, swaps the spinner
 * for the page and logs errors. The requested url lives in the companion object, so every instance
 * shares it and the latest onCreate overwrites it.
 */
package com.tallevel.grdroid.customwebview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.interfaces.VerificarAccesoListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

@Suppress("DEPRECATION")
@Deprecated(message  = "Legacy implementation, for future implementations use WebviewActivity")
class CustomWebView : AppCompatActivity(), VerificarAccesoListener {

    private var webView: WebView? = null
    private var progress: ProgressBar? = null
    /**
     * The popup list is rebuilt on each openList call, and execute dismisses whichever one is
     * current.
     */
    private var menuWidget: MenuWidget? = null
    /**
     * Received through the VerificarAccesoListener contract and dismissed in onDestroy, so it is
     * not left attached to a destroyed window.
     */
    private var dialogoCierre: Dialog? = null
    private var titulo: String? = null
    /**
     * A substring that, when found in a navigated or loaded url, makes the client close this
     * screen and hand the requested url to the browser.
     */
    private var tagOpenBrowser: String? = null

    override fun setDialogoCierre(dialogo: Dialog?) {
        dialogoCierre = dialogo
    }

    /**
     * Each item uses its array index as both group and id, so itemId equals the BACK, FORWARD,
     * RELOAD or SHOW_BROWSER constant. OPCIONES_MENU and ICONOS_MENU must keep the same length and
     * order.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        for (i in OPCIONES_MENU.indices) {
            menu.add(i, i, 0, OPCIONES_MENU[i])
            val menuItem = menu.getItem(i)
            menuItem.icon= ContextCompat.getDrawable(this, ICONOS_MENU[i])
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        execute(item.itemId)
        return true
    }

    /**
     * This one dispatcher serves the options menu, the popup list and the toolbar tags. The four
     * navigation actions dismiss the popup, OPEN_LIST builds a new one, CLOSE finishes, and any
     * other index does nothing.
     */
    private fun execute(index: Int) {
        var urlLaunch: String?

        if (index == BACK) {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            }
            menuWidget?.dismiss()
        } else if (index == FORWARD) {
            if (webView?.canGoForward() == true) {
                webView?.goForward()
            }
            menuWidget?.dismiss()
        } else if (index == RELOAD) {
            webView?.reload()
            menuWidget?.dismiss()
        } else if (index == SHOW_BROWSER) {
            // With history, it opens the current page, unless that page is null or the offline
            // fallback, in which case it uses the requested url. For example, sitting on
            // URL_FALLBACK launches the original url. Without history it opens the requested url
            // directly. In both cases the url is used without the appended params.
            if (webView?.canGoBack() == true) {
                urlLaunch = webView?.url
                if (urlLaunch == null || urlLaunch.equals(URL_FALLBACK, ignoreCase = true)) {
                    urlLaunch = url
                }
                if (!Utilities.isNullorEmpty(urlLaunch)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlLaunch)))
                }
            } else if (!Utilities.isNullorEmpty(url)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            menuWidget?.dismiss()
        } else if (index == OPEN_LIST) {
            openList()
        } else if (index == CLOSE) {
            finish()
        }
    }

    private fun openList() {
        menuWidget = MenuWidget(this, OPCIONES_MENU)
        val lista = menuWidget?.lista
        lista?.requestFocus(0)
        // List positions follow OPCIONES_MENU, so a click at position i runs the matching action i
        // from 0 to 3.
        lista?.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ -> execute(i) }

        menuWidget?.show(findViewById(R.id.container))
    }

    /**
     * Back steps through WebView history and consumes the key. Only when there is no history does
     * it finish and defer to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var val_return: Boolean
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val_return = true
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                finish()
                val_return = super.onKeyDown(keyCode, event)
            }
        } else {
            val_return = super.onKeyDown(keyCode, event)
        }
        return val_return
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var libre = false
        var concatParams = true
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val extras = intent.extras
        if (extras != null) {
            url = extras.getString(KEY_URL)
            titulo = extras.getString(KEY_TITULO)
            libre = extras.getBoolean(KEY_LIBRE)
            // If the extras bundle lacks this key, or holds null for it, the tag falls back to
            // "#browseoutapp".
            tagOpenBrowser = extras.getString(KEY_OPENBROWSER, "#browseoutapp")
            // Defaults to true, so params are appended unless a caller explicitly passes false.
            concatParams = extras.getBoolean(KEY_CONCAT_PARAMS, true)
        }
        setContentView(R.layout.custom_webview)
        var webViewParams = CierreApp.getWebViewParams(this, true)
        // A null url becomes empty so the contains check and loadUrl work. An empty url then loads
        // only the params.
        if (url == null) {
            url = ""
        }
        if (url!!.contains("?")) {
            webViewParams = webViewParams.replace("?", "&")
        }
        Log.i(TAG, "url: $url")
        progress = findViewById<ProgressBar>(R.id.spinnerWebView)
        webView = findViewById<WebView>(R.id.webViewCustom)
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = CustomWebClient()
        // The page stays hidden, with the spinner shown, until onPageFinished reveals it.
        webView?.setVisibility(View.INVISIBLE)
        val settings = webView?.settings
        settings?.setJavaScriptEnabled(true)
        settings?.setDomStorageEnabled(true)
        settings?.setSupportZoom(true)
        settings?.setBuiltInZoomControls(true)
        settings?.javaScriptCanOpenWindowsAutomatically = true
        settings?.setLoadWithOverviewMode(true)
        settings?.setUseWideViewPort(true)
        settings?.setCacheMode(WebSettings.LOAD_NO_CACHE)
        // The layer type is read from the raw url's query, before the params are appended.
        webView?.setLayerType(getLayerType(url), null)

        webView?.loadUrl(url + (if (concatParams) webViewParams else ""))

        // Each control's tag holds the action index passed to execute()
        val onClickListener = View.OnClickListener { v -> execute(Integer.parseInt(v.tag.toString())) }

        // Every id in CONTROLS needs a numeric tag, otherwise parseInt throws when that control is
        // clicked.
        for (i in CONTROLS) {
            findViewById<View>(i).setOnClickListener(onClickListener)
        }

        // The CierreApp screen is shown unless a subscription exists or the caller marked the page
        // as libre.
        if (!CierreApp.existeSubscripcion(this) && !libre) {
            CierreApp.mostrarWebViewCierre(this, true, false)
        }
    }

    override fun onDestroy() {
        dialogoCierre?.dismiss()
        super.onDestroy()
    }

    private inner class CustomWebClient : WebViewClient() {

        /**
         * Returning true stops the WebView from loading the url itself. The tag check and the
         * mailto check both run, so a url matching both triggers both actions. Any url containing
         * "mailto" anywhere counts, not only the scheme.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()

            var return_var = false
            if (!Utilities.isNullorEmpty(tagOpenBrowser) && !Utilities.isNullorEmpty(url)) {
                if (url.contains(tagOpenBrowser!!)) {
                    openBrowser(view)
                    return_var = true
                }
            }
            if (url.contains("mailto")) {
                var subject = Utilities.getQueryString(url, "subject")
                val body = Utilities.getQueryString(url, "body")

                try {
                    // Only the subject is URL-decoded, the body is passed as read. A decoding
                    // failure is logged and the raw subject is kept.
                    subject = URLDecoder.decode(subject, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Log.w(TAG, "UEE " + e.message)
                }

                val i = Intent(Intent.ACTION_SEND)
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                i.putExtra(Intent.EXTRA_CC, arrayOf(""))
                i.putExtra(Intent.EXTRA_SUBJECT, subject)
                i.putExtra(Intent.EXTRA_TEXT, body)
                // This MIME type narrows the chooser to apps that declare they handle it.
                i.setType("message/rfc822")
                startActivity(Intent.createChooser(i, "Email:"))

                return_var = true
            }

            return return_var
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progress?.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            Log.i(TAG, "onPageFinished() $url")
            progress?.visibility = View.INVISIBLE
            webView?.visibility = View.VISIBLE
            val titulotv = findViewById<View>(R.id.tituloWebView) as TextView

            // An explicit title from the extras wins over the page's own title.
            titulotv.text = if(Utilities.isNullorEmpty(titulo)) view.title else titulo
            super.onPageFinished(view, url)
        }


        override fun onLoadResource(view: WebView, url: String) {
            if (!Utilities.isNullorEmpty(tagOpenBrowser)) {
                // Unlike shouldOverrideUrlLoading, the comparison here lowercases the url first. A
                // tag containing uppercase letters therefore only matches in
                // shouldOverrideUrlLoading. This runs for every subresource, not just page
                // navigations.
                if (url.lowercase(Utilities.LOCALE_MX).contains(tagOpenBrowser!!)) {
                    openBrowser(view)
                }
            }
            super.onLoadResource(view, url)
        }

        // Closes this screen and opens the originally requested url in the external browser
        private fun openBrowser(view: WebView) {
            // Loading stops first so the page does not keep running while the activity closes.
            // finish only schedules the close, so startActivity still launches from this context.
            view.stopLoading()
            val cx = applicationContext
            val name = cx.packageName
            finish()
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .putExtra("com.android.browser.application_id", name)
            )
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            var message = ""

            // Only these four primary errors add a description, and any other error logs just the
            // suffix. The default super handling then cancels the load.
            when (error.primaryError) {
                android.net.http.SslError.SSL_UNTRUSTED -> message += "The certificate authority is not trusted."
                android.net.http.SslError.SSL_EXPIRED -> message += "The certificate has expired."
                android.net.http.SslError.SSL_IDMISMATCH -> message += "The certificate Hostname mismatch."
                android.net.http.SslError.SSL_NOTYETVALID -> message += "The certificate is not yet valid."
            }

            message += "\"SSL Certificate Error\""

            Log.e(TAG, "onReceivedSslError() $message")
            super.onReceivedSslError(view, handler, error)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Both onReceivedError overloads only log and defer to the default handling. The
            // int-based one is the form that older WebView versions call.
            Log.e(TAG, "onReceivedError() $error error: ${error.description} Loading urlFallback: $URL_FALLBACK")

            super.onReceivedError(view, request, error)
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            Log.e(TAG, "onReceivedError() errorCode: $errorCode description:$description")
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The screen closes only for an even resultCode while Cierre.estadoApp is 2. For example,
        // 4 closes it and 3 keeps it open. Both branches close the CierreApp alert first.
        if (resultCode % 2 == 0 && Cierre.estadoApp == 2){
            CierreApp.closeAlertDialog()
            finish()
        } else {
            CierreApp.closeAlertDialog()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Every exit path, including the back key, CLOSE and openBrowser, passes through here. Each
     * one returns result code 3 with an empty intent and wipes the WebView's cache (disk files
     * included), form data and history.
     */
    override fun finish() {
        val intent = Intent()
        setResult(3, intent)

        webView?.clearCache(true)
        webView?.clearFormData()
        webView?.clearHistory()
        super.finish()
    }

    companion object {
        @JvmField val KEY_URL = "web_url"
        @JvmField val KEY_TITULO = "web_title"
        @JvmField val KEY_LIBRE = "web_libre"
        @JvmField val KEY_OPENBROWSER = "open_in_browser"
        @JvmField val KEY_CONCAT_PARAMS = "web_concat_params"
        /**
         * openWeb checks both the plain and the URL-encoded form, so the flag is also found when
         * it sits inside an encoded parameter.
         */
        @JvmField val KEY_OPEN_EXTERNAL = "gropenbrowser=1"
        @JvmField val KEY_OPEN_EXTERNAL_ENC = "gropenbrowser%3D1"
        private val QS_LAYER_TYPE = "layertype"
        private val LAYER_TYPE_NONE = "none"
        private val LAYER_TYPE_SOFTWARE = "sw"
        private val LAYER_TYPE_HARDWARE = "hw"
        /**
         * Shared by all instances. It is read by SHOW_BROWSER and openBrowser, and is never the
         * version with params appended.
         */
        private var url: String? = null
        @JvmField val TAG = "CustomWebView"
        /**
         * Used only in SHOW_BROWSER, to avoid launching the offline page in the browser.
         */
        private val URL_FALLBACK = "file:///android_asset/html/offlinepage_webview.html"

        private val OPCIONES_MENU = arrayOf("Atrás", "Adelante", "Actualizar", "Explorador")
        private val ICONOS_MENU = intArrayOf(R.drawable.navigation_back, R.drawable.navigation_forward, R.drawable.navigation_refresh, R.drawable.web_site)
        private val CONTROLS = intArrayOf(R.id.refreshWebView, R.id.listaOpciones, R.id.backWebView)

        /**
         * BACK through SHOW_BROWSER must equal their positions in OPCIONES_MENU. OPEN_LIST and
         * CLOSE can only come from control tags.
         */
        private val BACK = 0
        private val FORWARD = 1
        private val RELOAD = 2
        private val SHOW_BROWSER = 3
        private val OPEN_LIST = 4
        private val CLOSE = 10

        /**
         * Passes no title or tag, so the page title and the default tag apply. When offline, a
         * toast is shown and nothing is launched.
         */
        fun openWeb(urlWeb: String, ctx: Context, concatParams: Boolean, libre: Boolean) {
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(Intent(ctx, CustomWebView::class.java)
                            .putExtra(KEY_URL, urlWeb)
                            .putExtra(KEY_CONCAT_PARAMS, concatParams)
                            .putExtra(KEY_LIBRE, libre))
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT, 1, ctx)
            }
        }

        /**
         * Passes no concat flag, so onCreate's default of appending params applies.
         */
        fun openWeb(urlWeb: String, ctx: Context, title: String?, libre: Boolean) {
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(Intent(ctx, CustomWebView::class.java)
                            .putExtra(KEY_URL, urlWeb)
                            .putExtra(KEY_LIBRE, libre)
                            .putExtra(KEY_TITULO, title))
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT, 1, ctx)
            }
        }

        /**
         * A null tagOpenBrowser still ends up as the default tag, because the Bundle lookup with a
         * default replaces null values.
         */
        fun openWeb(urlWeb: String, ctx: Context, title: String?, libre: Boolean, tagOpenBrowser: String?) {
            if (Connectivity.isOnline(ctx)) {
                if (urlWeb.contains(KEY_OPEN_EXTERNAL) || urlWeb.contains(KEY_OPEN_EXTERNAL_ENC)) {
                    openExternal(ctx, urlWeb)
                } else {
                    ctx.startActivity(Intent(ctx, CustomWebView::class.java)
                            .putExtra(KEY_URL, urlWeb)
                            .putExtra(KEY_LIBRE, libre)
                            .putExtra(KEY_TITULO, title)
                            .putExtra(KEY_OPENBROWSER, tagOpenBrowser))
                }
            } else {
                Utilities.showCustomToast(ctx.getString(R.string.no_connection), Toast.LENGTH_SHORT, 1, ctx)
            }
        }

        private fun openExternal(context: Context, url: String) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    // Picks the WebView layer type from the "layertype" query parameter of the url
    private fun getLayerType(url: String?): Int {
        // Absent, unknown or "none" values all leave LAYER_TYPE_NONE, and matching is exact and
        // case-sensitive. For example, "layertype=sw" yields LAYER_TYPE_SOFTWARE, while "SW"
        // yields none.
        var type = View.LAYER_TYPE_NONE
        if (url != null) {
            val layerType = Utilities.getQueryString(url, QS_LAYER_TYPE)
            if (layerType != null) {
                when (layerType) {
                    LAYER_TYPE_SOFTWARE -> type = View.LAYER_TYPE_SOFTWARE
                    LAYER_TYPE_HARDWARE -> type = View.LAYER_TYPE_HARDWARE
                    LAYER_TYPE_NONE -> {}
                }
            }
        }
        return type
    }
}
