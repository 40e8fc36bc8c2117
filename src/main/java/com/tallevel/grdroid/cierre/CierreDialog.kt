/*
 * Shows a full-screen translucent dialog whose WebView loads the given URL and reacts to
 * navigations carrying hash markers such as #finalizar, #cancelar, #suscribirme, #trial or
 * #signinwithgoogle. CierreWebViewClient spots these markers, and obtenerEstatus pulls the status,
 * token and subscriber data out of the URL and saves them through CierreApp. closeWebView is the
 * single exit path. It either ends the app, or runs a status check in the background and then
 * calls itself again on the main thread, or starts ActivityResult with the final status. The
 * shared closing flag keeps overlapping WebView callbacks from starting that exit more than once,
 * and verificacionThread decides whether the next exit runs the status check first.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Utilities

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Diálogo que muestra un WebView con la pantalla de cierre y controla los
 * estatus de suscripción recibidos en su URL.
 */
@Deprecated("")
class CierreDialog(
    /**
     * Actividad que que manda a llamar.
     */
    private val activity: Activity, /**
     * Url a cargar en el WebView.
     */
    private val mUrl: String, /**
     * Indicador de cierre de la app cuando el estatus es 0 al cerrar (true/false)
     */
    private val closeApp: Boolean): Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    /**
     * Indicador para mostrar o no el diálogo de "cargando" cuando se hace llamada
     * con la WebView. false - muestra el progressBar.
     */
    private val spinner: Boolean = true

    /**
     * Progressdialog ó spinner para mostrar el estado de carga de la WebView.
     */
    private var mSpinner: ProgressDialog? = null

    /**
     * Webview que muestra el url mUrl.
     */
    private var mWebView: WebView? = null

    /**
     * Botón para cerrar el WebView.
     */
    private var mCrossImage: ImageView? = null

    /**
     * Progressbar que muestra el estado de carga de la WebView.
     */
    private var progressBar: ProgressBar? = null

    /**
     * Indicador que se envío el evento de cierre de la app o regreso a la app que
     * lo mando a llamar.
     */
    private var closing = false

    /**
     * Estatus de usuario obtenido del URL o de la consulta de Estatus.
     */
    private var estatus = 0

    /**
     * Indicador de que se necesita iniciar la consulta de Estatus al cerrar.
     */
    private var verificacionThread = true

    /**
     * Grcuenta del usuario.
     */
    private var grcuenta = EMPTY

    /**
     * Token de estatus de usuario.
     */
    private var token = EMPTY

    /**
     * Mensaje de estatus de usuario.
     */
    private var mensaje = EMPTY

    /**
     * Días de navegación que tiene el trial de usuario.
     */
    private var diasTrial: String = EMPTY

    /**
     * Id de suscriptor
     */
    private var idSuscriptor = EMPTY

    /**
     * Titular de la cuenta
     */
    private var titularCuenta = EMPTY

    /**
     * Indica si es SwG
     */
    private var isSwG = false

    /**
     * Steps depend on order: the window feature must be requested before setContentView, and every
     * findViewById below needs the content view already set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ProgressDialog is built before any page loads, because onPageStarted shows it as
        // soon as the first URL starts loading.
        mSpinner = ProgressDialog(activity)
        mSpinner!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mSpinner!!.setMessage("Cargando...")
        // Android rejects a window feature requested after content has been added, so this call
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.cierre_web)
        // The cast is nullable, so progressBar stays null if the layout has no progressBarCierre
        // view, and every later use goes through a safe call.
        progressBar = findViewById<View>(R.id.progressBarCierre) as ProgressBar?
        createCrossImage()
        setUpWebView()
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.RIGHT
        layoutParams.weight = 0f
    }

    /**
     * Creación del botón de cerrado para el WebView. Al hacer clic en él se cierra
     * el WebView. Inicia oculto.
     */
    private fun createCrossImage() {
        // The close button stays invisible until onPageFinished reveals it, so the user can't
        // start the exit before the first page has loaded.
        mCrossImage = findViewById<View>(R.id.closeWebView) as ImageView?
        mCrossImage?.setOnClickListener { closeWebView() }
        val drawable = ContextCompat.getDrawable(context, R.drawable.close)
        mCrossImage?.setImageDrawable(drawable)
        mCrossImage?.setVisibility(View.INVISIBLE)
    }

    /**
     * Configuración del WebView con el URL solicitado por la pantalla que envía a llamar
     * a esta vista.<br/>
     * La configuración y la carga del URL se ejecutan en una corrutina del hilo principal.
     */

    private fun setUpWebView() {
        mWebView = findViewById<View>(R.id.MyWebview) as WebView?
        try {
            // Launching on Dispatchers.Main from the main thread queues the body, so the WebView
            // is set up and loaded after onCreate returns. The try only covers the launch call
            // itself, not exceptions thrown inside the coroutine body.
            CoroutineScope(Dispatchers.Main).launch {
                mWebView = findViewById<View>(R.id.MyWebview) as WebView?
                mWebView?.isVerticalScrollBarEnabled = false
                mWebView?.isHorizontalScrollBarEnabled = false
                mWebView?.setWebViewClient(CierreWebViewClient())
                val webSettings = mWebView?.settings
                webSettings?.javaScriptEnabled = true
                // Collapses a stray "&?" sequence; for example "p?a=1&?b=2" becomes "p?a=1&b=2",
                // so the page gets b as a normal query parameter.
                val sUrl = mUrl.replace("&?", "&")
                Log.e(TAG, "* loadUrl()  : $sUrl")

                mWebView?.loadUrl(sUrl)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "setUpWebView() Exception:  " + ex.message)
        }
    }

    /**
     * Sobreescritura del escuchador/manejador click de la tecla back. Basicamente se
     * llama al método [CierreDialog.closeWebView] para que sea controlado si se cierra
     * la pantalla o la app.
     *
     * @param keyCode Código de la tecla presionada.
     * @param event   Evento del KeyEvent.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back runs closeWebView before Dialog's default handling. Search is consumed by returning
        // true, so the system search UI never opens from this dialog.
        when (keyCode) {
            // BACK
            KeyEvent.KEYCODE_BACK -> {
                closeWebView()
                return super.onKeyDown(keyCode, event)
            }
            // SEARCH
            KeyEvent.KEYCODE_SEARCH ->
                return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Termina la app.
     */
    private fun alertaCerrar() {
        App.KillApp()
    }

    /**
     * Cierra la pantalla de cierre. Si closeApp está activo y el estatus es 0, termina
     * la app. Si el indicador verificacionThread es verdadero, muestra el spinner ó
     * progressbar y lanza la consulta de Estatus; al terminar se obtiene ese Estatus y
     * se vuelve a llamar este método. Si es falso, se envían el estatus, token y mensaje
     * a [ActivityResult].
     */
    fun closeWebView() {
        if (activity != null) {
            // estatus starts at 0, so with closeApp set, closing before any URL has been parsed
            // ends the whole app rather than returning to the caller.
            if (closeApp && estatus == 0) {
                alertaCerrar()
            } else {
                // verificacionThread starts true, and obtenerEstatus sets it true again. So the
                // first close after each parsed URL always runs the background status check before
                // any result is delivered.
                if (verificacionThread) {
                    if (spinner) {
                        mSpinner?.show()
                    } else {
                        progressBar?.visibility = View.VISIBLE
                    }

                    // threadVerificar starts the status query. The coroutine then polls
                    // isConexionActiva every 250 ms and reads the result only once that flag turns
                    // false.
                    CierreApp.threadVerificar(activity, false)
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            while (CierreApp.isConexionActiva) delay(250)
                            // A numeric statusNavegacion replaces estatus; for example "7" gives
                            // 7. A non-numeric value leaves estatus alone, unless estatus was 1:
                            // then the stored subscription is deleted and estatus falls to 0.
                            if (Utilities
                                    .isNumeric(CierreApp.statusNavegacion)
                            ) estatus = CierreApp.statusNavegacion.toInt() else if (estatus == 1) {
                                Cierre.deleteSubscripcion(activity)
                                estatus = 0
                            }
                            // Clearing the flag makes the recursive call below take the delivery
                            // branch instead of starting another check.
                            verificacionThread = false
                        } catch (e: InterruptedException) {
                            Log.e(TAG, "closeWebView(), InterruptedException:" + e.message)
                            verificacionThread = false
                        }
                        if (spinner) {
                            if (mSpinner != null && !activity.isFinishing) mSpinner!!.dismiss()
                        } else {
                            progressBar?.visibility = View.INVISIBLE
                        }
                        // The second pass runs on the main thread with the verified estatus. It
                        // ends the app if closeApp is set and estatus is 0; otherwise it starts
                        // ActivityResult.
                        withContext(Dispatchers.Main) { closeWebView() }
                    }
                } else {
                    val mIntent = Intent(activity, ActivityResult::class.java)
                    // Only estatus 1 maps to resultCode 1. For example, estatus 7 or 8 sends
                    // resultCode 0 while the raw value still travels in the "estatus" extra.
                    mIntent.putExtra("resultCode", if (estatus == 1) 1 else 0)
                    mIntent.putExtra("estatus", estatus)
                    mIntent.putExtra("token", token)
                    mIntent.putExtra("mensaje", mensaje)
                    activity.startActivityForResult(mIntent, 1)
                    if (spinner) {
                        mSpinner?.dismiss()
                    } else {
                        progressBar?.visibility = View.INVISIBLE
                    }
                }
            }
        } else {
            if (spinner) {
                mSpinner?.dismiss()
            } else {
                progressBar?.visibility = View.INVISIBLE
            }
            dismiss()
        }
    }

    /**
     * Parseo de la url solicitada por la vista de Cierre. Se obtiene el Estatus,
     * el token, el mensaje del estatus y los datos del suscriptor. Los valores obtenidos
     * se guardan con [CierreApp.guardarEstatus].
     *
     * @param uri URL solicitado por el WebView.
     */
    private fun obtenerEstatus(uri: String) {
        // Splits on ?, =, & and #. For example, "h/p?estatus=1&token=ab#finalizar" gives [h/p,
        // estatus, 1, token, ab, finalizar]. Odd indices are read as keys and the next index as
        // their value, so a key without "=" shifts every later pair.
        val sTemp = Pattern.compile("[?=&#]").split(uri)
        // At least three pieces are needed for one key and value. For a URL with no separators, no
        // fields change, but the current values are still saved below.
        if (sTemp.size > 2) {
            for (i in 1 until sTemp.size step 2) {
                // Matching uses a case-sensitive contains, so "estatus" does not match
                // "urlEstatus", whose E is upper case. A non-numeric estatus value throws
                // NumberFormatException out of this method.
                if (sTemp[i].contains("estatus")) {
                    if (sTemp.size > i + 1)
                        estatus = sTemp[i + 1].toInt()
                } else if (sTemp[i].contains("token")) {
                    if (sTemp.size > i + 1)
                        token = sTemp[i + 1]
                } else if (sTemp[i].contains("urlEstatus")) {
                    if (sTemp.size > i + 1)
                        mensaje = sTemp[i + 1]
                } else if (sTemp[i].contains("userName")) {
                    if (sTemp.size > i + 1) grcuenta = sTemp[i + 1]
                } else if (sTemp[i].contains("diasPorNavegarTrial")) {
                    if (sTemp.size > i + 1)
                        diasTrial = sTemp[i + 1]
                } else if (sTemp[i].contains("noSuscriptor")) {
                    if (sTemp.size > i + 1)
                        idSuscriptor = sTemp[i + 1]
                } else if (sTemp[i].contains("nombreSuscriptor")) {
                    if (sTemp.size > i + 1)
                        titularCuenta = sTemp[i + 1]
                }
            }
        }
        // Fields persist across calls, so a key missing from this URL keeps the value parsed from
        // an earlier one and is saved again.
        if (diasTrial != EMPTY) Cierre.diasTrial = diasTrial
        // All parsed values, with estatus wrapped in a one-element int array, go to CierreApp for
        // storage before any close decision is made.
        CierreApp.guardarEstatus(
            activity.applicationContext,
            intArrayOf(estatus),
            token,
            grcuenta,
            idSuscriptor,
            titularCuenta
        )
        // Re-arms the status check, so the next closeWebView verifies with the server before
        // delivering a result.
        verificacionThread = true
    }

    /**
     * WebViewClient del cierre. Configuración de la webview para observar cuando
     * termina de cargar una página y poder tomar los datos que se necesitan del
     * URL para poder validar al usuario.
     */
    @Deprecated("")
    private inner class CierreWebViewClient : WebViewClient() {
        /**
         * Returning true stops the WebView from loading the URL; false lets it load normally.
         * isSwG is read again on every navigation, so the SwG markers are acted on only while that
         * version is active. Otherwise those URLs fall through to the later checks.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            isSwG = SwGHelper.isSwGVersion(activity)
            Log.d(TAG, "url : $url")
            Log.d(TAG, "isSWG : $isSwG")
            // The hash markers are matched case-insensitively on the lowercased URL. The
            // #openbrowser, mailto and tel: checks below use the original URL and are
            // case-sensitive.
            val lowerUrl = url.lowercase(Locale.ROOT)
            if (lowerUrl.contains("#suscribirme") && isSwG) { //Bandera SwG
                SwGHelper.subscribe(activity, Cierre.productIdsSwg)
            } else if (lowerUrl.contains("#trial") && isSwG) { //Bandera SwG
                SwGHelper.subscribe(activity, Cierre.productIdsTrialSwg)
            } else if (lowerUrl.contains("#signinwithgoogle") && isSwG) {
                SwGHelper.verifyAccess(activity)
            } else if (lowerUrl.contains("#finalizar")) {
                Log.i(TAG, "/<---------------------- #finalizar -------------------------------->/")
                SwGHelper.signOut(activity)
                Cierre.deleteTicket(activity)
                obtenerEstatus(url)

                // Here the dialog closes for estatus 1, 7 or 8. Any other status leaves the dialog
                // open, although the values have already been stored.
                if ((estatus == 1 || estatus == 7 || estatus == 8) && !closing) {
                    closing = true
                    closeWebView()
                }
            } else if (lowerUrl.contains("#cancelar")) {
                if (!closing) {
                    closing = true
                    closeWebView()
                }
            } else if (url.contains("#openbrowser")) {
                // The whole URL, hash included, is handed to an external ACTION_VIEW activity
                // instead of loading in the dialog.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else if (url.contains("mailto")) {
                val to: String
                var subject = ""
                val iSubject = url.indexOf("?subject=")
                subject = if (iSubject >= 0) url.substring(iSubject).replace("?subject=", "") else ""
                to = if (iSubject >= 0) url.substring(7, iSubject) else if (url.length > 7) url.substring(7) else ""
                try {
                    subject = URLDecoder.decode(subject, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Log.w(TAG, "UEE " + e.message)
                }
                val email = Intent(Intent.ACTION_SEND)
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                email.putExtra(Intent.EXTRA_CC, arrayOf(""))
                email.putExtra(Intent.EXTRA_SUBJECT, subject)
                email.setType("message/rfc822")
                context.startActivity(Intent.createChooser(email, "Email:"))
            } else if (url.contains("tel:")) {
                // The number is dialed only after the user confirms. ACTION_DIAL opens the dialer
                // with the number filled in and does not place the call itself.
                val builder = AlertDialog.Builder(activity)
                    .setMessage("¿Desea realizar la llamada?")
                builder.setPositiveButton("Si") { dialog, ind ->
                    try {
                        activity?.startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse(url)))
                    } catch (ex: Exception) {
                        NotificationsManager.sendToast(
                            activity,
                            "Su dispositivo no cuenta con soporte telefónico.",
                            Toast.LENGTH_LONG
                        )
                    }
                }
                builder.setNegativeButton("No", null)
                builder.show()
            } else {
                return false
            }
            return true
        }

        /**
         * Used on API 23 and later. Only a failed DNS lookup for the main frame swaps in the local
         * offline page; failed sub-resources keep the current page.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (error.errorCode == ERROR_HOST_LOOKUP && request.isForMainFrame) {
                view.loadUrl(URL_FALLBACK)
            }
            super.onReceivedError(view, request, error)
        }

        /**
         * Older overload with no frame information, so any host-lookup failure loads the offline
         * page.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            if (errorCode == ERROR_HOST_LOOKUP) {
                view.loadUrl(URL_FALLBACK)
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * spinner is always true, so the progress bar is shown instead only when the activity is
         * finishing.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            if (spinner && activity != null && !activity.isFinishing) {
                mSpinner?.let {
                    it.show()
                }
            } else {
                progressBar?.let {
                    it.visibility = View.VISIBLE
                }
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            val lowerUrl = url.lowercase(Locale.ROOT)
            // A URL carrying both #finalizar and #cancelar is not parsed here; it is handled as a
            // cancel further down. Unlike shouldOverrideUrlLoading, this path closes only for
            // estatus 1.
            if (lowerUrl.contains("#finalizar")) {
                if (!lowerUrl.contains("#cancelar")) {
                    Log.i(TAG, "/<------------------------ #finalizar #cancelar ------------------------------>/")
                    obtenerEstatus(url)
                    if (estatus == 1 && !closing) {
                        closing = true
                        closeWebView()
                    }
                }
            }
            // Reaching the session-list page re-arms the status check for the next close.
            if (url.contains("AM_ListaSesiones")) {
                verificacionThread = true
            }
            if (url.contains("AM_Suscripcion")) {
            }
            try {
                // Once closing is set, the spinner is left for closeWebView to dismiss. Dismissing
                // a dialog whose window is no longer attached can throw IllegalArgumentException,
                // which is logged.
                if (!closing && spinner) {
                    mSpinner?.let {
                        it.dismiss()
                    }
                } else {
                    progressBar?.let {
                        it.visibility = View.INVISIBLE
                    }
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "IAE onPageFinished() " + e.message)
            }
            if (lowerUrl.contains("#cancelar") && !closing) {
                closing = true
                closeWebView()
            }
            // The WebView and the close button become visible after a page finishes, including the
            // offline fallback page.
            mWebView?.let {
                it.visibility = View.VISIBLE
            }
            mCrossImage?.let {
                it.visibility = View.VISIBLE
            }

            // getQueryParameter returns decoded values, or null when a parameter is missing, and
            // those values are passed on unchanged.
            if (url.contains("AM_ComprarEnGoogle.aspx") && url.contains("#inapp")) {
                val uri = Uri.parse(url)
                val idapp = uri.getQueryParameter("IdApp")
                val version = uri.getQueryParameter("Version")
                val idproducto = uri.getQueryParameter("idProducto")
                val idplaza = uri.getQueryParameter("IdPlaza")
                val grid = GRID.getStoredGRID(activity)
                val packag = activity.packageName
                comprar(idproducto, idapp, version, idplaza, grid, packag)
            } else if (url.contains("#RecuperaCompra")) {
                recuperarCompra()
            }
            super.onPageFinished(view, url)
        }
    }

    /**
     * Mostrar mensaje de que el usuario no es suscriptor.
     */
    private fun showNoPurchaseDialog() {
        // Showing an AlertDialog on a finishing or destroyed activity fails, so the dialog is
        // built only while the activity is still alive.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val mDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
            mDialog.setTitle("Recuperar compra")
                .setIcon(R.drawable.ic_launcher)
                .setMessage(context.resources.getString(R.string.msg_no_suscripcion_google))
            mDialog.setPositiveButton("Aceptar") { dialog, which ->
                if ((dialog as AlertDialog).isShowing) {
                    dialog.dismiss()
                }
            }
            mDialog.show()
        }
    }

    /**
     * The spinner is dismissed and released only when it is showing. After that, the
     * mSpinner?.show() calls do nothing.
     */
    override fun dismiss() {
        try {
            if (mSpinner != null) {
                if (mSpinner!!.isShowing) {
                    mSpinner!!.dismiss()
                    mSpinner = null
                }
            }
            // super.dismiss can throw IllegalArgumentException once the window has been detached;
            // it is caught and logged.
            super.dismiss()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Compra inapp de Google. Actualmente no realiza ninguna acción.
     *
     * @param idproducto Se requiere para la compra
     */
    private fun comprar(
        idproducto: String?,
        idPublicacion: String?,
        version: String?,
        idplaza: String?,
        grid: String?,
        packag: String?
    ) {
    }

    /**
     * Recuperación de compra de Google Play. Actualmente no realiza ninguna acción.
     */
    private fun recuperarCompra() {
    }

    companion object {
        /**
         * Nombre de la clase para el Logging.
         */
        private const val TAG = "CierreDialog"

        private const val EMPTY = ""

        /**
         * Página local que se muestra con error de conexión.
         */
        private const val URL_FALLBACK = "file:///android_asset/html/offlinepage.html"
    }
}
