/*
 * Builds a full-screen WebView with JavaScript turned on and routes the page's navigations to
 * native actions instead of loading them. Navigations are matched by markers in the URL (hash
 * fragments, mailto, tel:), and these trigger sign-in, subscription, logout, dialing and purchase
 * recovery. The factory getInstance attaches a WebClientCierre to the view's inner listener. That
 * listener shows the view and forwards events to the caller's listener. Purchase recovery builds a
 * PlayBillingService, pauses one second and processes the first purchase it reports. It then
 * stores any TicketId through Cierre, shows a toast on the main looper and re-runs
 * CierreApp.validarAccesoAsync. Cross-screen state lives in companion fields and in Cierre and
 * CloseBehavior statics.
 */
package com.tallevel.grdroid.cierre

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Created only through getInstance, which assigns the client, the listener, the layout and the
 * settings in one place.
 */
class WebViewCierre(ctx: Context) : WebView(ctx) {

    /**
     * Set once by getInstance and may stay null; when null, page events are still handled but
     * nobody outside is told.
     */
    private var wvcOuterListener: WebviewCierreListener? = null

    /**
     * Always non-null, so WebClientCierre can call it without null checks whether or not the
     * caller supplied a listener.
     */
    private val wvcInnerListener: WebviewCierreListener = object : WebviewCierreListener {
        override fun onLoaded() {
            // Refers to the enclosing WebViewCierre, so the view turns visible on every finished
            // page, including the offline fallback page.
            visibility = VISIBLE
            wvcOuterListener?.onLoaded()
        }

        override fun onDismissed() {
            wvcOuterListener?.onDismissed()
        }
    }

    /**
     * Holds the Activity used for dialogs, intents, toasts and preferences; mTargetTrialContentId
     * is copied into CloseBehavior only when a #finalizar URL reports login success.
     */
    class WebClientCierre(
        val mActivity: Activity,
        private val mWebviewCierreListener: WebviewCierreListener,
        private val mTargetTrialContentId: String?
    ) : WebViewClient() {

        /**
         * Builds a billing service from the given identifiers, then on Dispatchers.IO asks for
         * details of the single product id. It launches a purchase with the first entry of the
         * companion skuDetailsLst, and only when that list is non-null and non-empty.
         */
        private fun comprarPlayBillingService(
            idProducto: String,
            idApp: String,
            version: String,
            idPlaza: String,
            grid: String,
            appPackage: String
        ) {
            val playBillingService = PlayBillingService(
                mActivity, Cierre.pathRegistroCompra,
                idApp, version, idPlaza, grid, appPackage
            )
            // The query runs only after a fixed 1000 ms pause; isConnected is not checked on this
            // path.
            CoroutineScope(Dispatchers.IO).launch {
                delay(1000)
                val skuList: MutableList<String> = ArrayList()
                skuList.add(idProducto)
                playBillingService.getSkuDetails(skuList, null)
                val skuDetailsList = skuDetailsLst
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    playBillingService.purchase(mActivity, skuDetailsList[0])
                }
            }
        }

        /**
         * Reached from onPageFinished when the URL contains #RecuperaCompra. All identifiers come
         * from stored preferences and the stored GRID, not from the page URL. The whole check runs
         * in an IO coroutine after a one-second pause.
         */
        private fun recuperaCompraPlayBillingService() {
            val playBillingService = PlayBillingService(
                mActivity, Cierre.pathRegistroCompra,
                GRPreferences.getIdGrupo(mActivity), GRPreferences.getAppVersion(mActivity),
                GRPreferences.getPlazaId(mActivity), GRID.getStoredGRID(mActivity), mActivity.packageName
            )

            CoroutineScope(Dispatchers.IO).launch {
                delay(1000)
                Log.d(TAG, "recuperaCompraPlayBillingService() ... ")
                // Stays null on the success path; only the three failure branches below set it,
                // and the callback uses its own shadowing local for the success message.
                var toastMsg: String? = null
                if (playBillingService.isConnected()) {
                    Log.d(TAG, "recuperaCompraPlayBillingService() billing.isConnected: TRUE")
                    val purchases: List<*> = playBillingService.getPlayBillingPurchases()
                    Log.d(TAG, "recuperaCompraPlayBillingService() purchases: $purchases")
                    if (!Utilities.isNullorEmptyList(purchases)) {
                        // Only the first purchase in the list is processed, whatever the list's
                        // length; the list is typed List<*>, hence the cast.
                        val purchase = purchases[0] as Purchase
                        Log.d(TAG, "recuperaCompraPlayBillingService() purchase: $purchase")
                        val map: MutableMap<String, String> = HashMap()
                        // A false return is treated the same as an empty purchase list; a true
                        // return means the outcome arrives later through onXMLReady.
                        if (!playBillingService.processRetrievedPurchase(purchase, map,
                                object : DownloadListener {
                                    // Starts empty and is filled only if the response map carries
                                    // a non-null "TicketId" entry.
                                    var ticketIdCompra = ""
                                    override fun onXMLReady(success: Boolean) {
                                        // Only a PURCHASED purchase stores the ticket, shows a
                                        // toast, re-validates access and acknowledges; PENDING and
                                        // UNSPECIFIED_STATE only log.
                                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            var s = ""
                                            // Null values are skipped, and pairs are joined with
                                            // no separator. Example: a map of TicketId→"A1" and
                                            // X→"2" gives ticketIdCompra "A1" and s "TicketId :
                                            // A1X : 2", in HashMap iteration order.
                                            for (k in map.keys) {
                                                val v = map[k]
                                                if (v != null) {
                                                    if (k == "TicketId") {
                                                        ticketIdCompra = v
                                                    }
                                                    s += k + " : " + map[k]
                                                }
                                            }
                                            Log.i(
                                                TAG,
                                                "recuperaCompraPlayBillingService() ticketIdCompra: $ticketIdCompra - response: $s"
                                            )
                                            // With no ticket in the response, the previously saved
                                            // ticket and Cierre.idTicket are left as they were.
                                            if (!Utilities.isNullorEmpty(ticketIdCompra)) {
                                                Log.i(
                                                    TAG,
                                                    "recuperaCompraPlayBillingService(): GUARDA ticketIdCompra :$ticketIdCompra"
                                                )
                                                // Stored both persistently, through the application
                                                // context, and in the in-memory Cierre.idTicket, so
                                                // later reads in either form agree.
                                                Cierre.saveTicket(
                                                    mActivity.applicationContext,
                                                    ticketIdCompra
                                                )
                                                Cierre.idTicket = ticketIdCompra
                                            }
                                            // The callback's success flag selects the message;
                                            // this local shadows the outer toastMsg, so the
                                            // failure toast at the end of the coroutine is not
                                            // triggered.
                                            val toastMsg: String = if (success) {
                                                "Su compra se registró con exito"
                                            } else {
                                                "No se logró registrar su compra, por favor intente nuevamente."
                                            }
                                            Log.i(TAG, toastMsg)
                                            // The toast is posted to the main looper because this
                                            // flow started on Dispatchers.IO and showCustomToast
                                            // touches UI.
                                            val handler = Handler(
                                                Looper.getMainLooper()
                                            )
                                            handler.post {
                                                Utilities.showCustomToast(
                                                    toastMsg,
                                                    Toast.LENGTH_SHORT,
                                                    1,
                                                    mActivity
                                                )
                                            }
                                            // Access is re-validated here after the ticket is
                                            // saved, and again unconditionally at the end of the
                                            // coroutine.
                                            CierreApp.validarAccesoAsync(mActivity, false)
                                            // Acknowledgement is requested only once per purchase
                                            // and only while the companion listener is non-null;
                                            // its result is just logged by that listener.
                                            if (!purchase.isAcknowledged) {
                                                if (acknowledgePurchaseResponseListener != null) {
                                                    playBillingService.acknowledgePurchase(
                                                        purchase,
                                                        acknowledgePurchaseResponseListener
                                                    )
                                                    Log.d(
                                                        TAG,
                                                        "recuperaCompraPlayBillingService() acknowledgePurchaseResponseListener call billing.acknowledgePurchase()"
                                                    )
                                                } else {
                                                    Log.d(
                                                        TAG,
                                                        "recuperaCompraPlayBillingService() acknowledgePurchaseResponseListener is null"
                                                    )
                                                }
                                            } else {
                                                Log.w(
                                                    TAG,
                                                    "recuperaCompraPlayBillingService() Purchase already acknowledged."
                                                )
                                            }
                                        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                            Log.d(
                                                TAG,
                                                "recuperaCompraPlayBillingService() Pending purchase"
                                            )
                                        } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                            Log.d(
                                                TAG,
                                                "recuperaCompraPlayBillingService() Unspecified state"
                                            )
                                        }
                                    }

                                    // Image readiness plays no part in purchase recovery.
                                    override fun onImagesReady() {}
                                })
                        ) {
                            // Reached when processRetrievedPurchase returns false for the first
                            // purchase.
                            toastMsg =
                                "No se encontraron compras para esta aplicación.\n" + "Por favor verifique que esta aplicación se haya descargado con la misma cuenta de Google Play con la que realizó la compra."
                            Log.w(
                                TAG, "No se encontraron compras para esta " +
                                        "aplicación al llamar: billing.processRetrievedPurchase()"
                            )
                        }
                    } else {
                        // Reached when the billing service is connected but reports no purchases.
                        toastMsg =
                            "No se encontraron compras para esta aplicación.\n" + "Por favor verifique que esta aplicación se haya descargado con la misma cuenta de Google Play con la que realizó la compra."
                        Log.i(
                            TAG, "recuperaCompraPlayBillingService() No se encontraron compras " +
                                    "para esta aplicación."
                        )
                    }
                } else {
                    Log.i(TAG, "recuperaCompraPlayBillingService() billing.isConnected: FALSE :(")
                    // Reached when the service is not connected after the one-second pause; no
                    // purchase lookup is attempted.
                    toastMsg = "Servicio de compras no disponible."
                }
                Log.e(TAG, toastMsg)
                // Only the failure branches set toastMsg here, so success messages come solely
                // from the callback.
                if (toastMsg != null) {
                    val finalToastMsg = toastMsg
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        Utilities.showCustomToast(
                            finalToastMsg,
                            Toast.LENGTH_SHORT,
                            1,
                            mActivity
                        )
                    }
                }
                // Runs on every outcome of this coroutine: disconnected, no purchases, processing
                // refused, or processing started.
                CierreApp.validarAccesoAsync(mActivity, false)
            }
        }

        /**
         * Same recovery flow as recuperaCompraPlayBillingService, with these differences: it runs
         * on the main looper via postDelayed, skips the purchase-state check, disconnects the
         * service after the callback, and shows the toast directly.
         */
        private fun recuperarCompra() {
            val playBillingService = PlayBillingService(
                mActivity,
                Cierre.pathRegistroCompra,
                GRPreferences.getIdGrupo(mActivity),
                GRPreferences.getAppVersion(mActivity),
                GRPreferences.getPlazaId(mActivity),
                GRID.getStoredGRID(mActivity),
                mActivity.packageName
            )
            // The Runnable runs on the UI thread after 1000 ms, so isConnected and
            // getPlayBillingPurchases are called from the main thread here.
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                var toastMsg: String? = null
                if (playBillingService.isConnected()) {
                    val purchases = playBillingService.getPlayBillingPurchases()
                    Log.d(
                        TAG, "recuperarCompra() playBillingService.isConnected " +
                                "Purchases $purchases"
                    )
                    if (!Utilities.isNullorEmptyList(purchases)) {
                        val map: MutableMap<String, String> = HashMap()
                        if (!playBillingService.processRetrievedPurchase(
                                purchases[0],
                                map,
                                object : DownloadListener {
                                    // Nullable because map[k] is read without a null check below.
                                    var ticketIdCompra: String? = ""
                                    override fun onXMLReady(success: Boolean) {
                                        var s = ""
                                        for (k in map.keys) {
                                            // Unlike the other recovery path, entries with null
                                            // values are not skipped, so the log may contain "k :
                                            // null".
                                            if (k == "TicketId") {
                                                ticketIdCompra = map[k]
                                            }
                                            s += k + " : " + map[k]
                                        }
                                        Log.d(
                                            TAG, "recuperarCompra(): " +
                                                    "processRetrievedPurchase() resp :$s"
                                        )
                                        // The ticket is stored only when Utilities.isNullorEmpty
                                        // rejects it; the !! below relies on that check having
                                        // excluded null.
                                        if (!Utilities.isNullorEmpty(ticketIdCompra)) {
                                            Log.d(
                                                TAG,
                                                "recuperarCompra(): GUARDA ticketIdCompra :$ticketIdCompra"
                                            )
                                            Cierre.saveTicket(
                                                mActivity.applicationContext,
                                                ticketIdCompra!!
                                            )
                                            Cierre.idTicket = ticketIdCompra
                                        }
                                        // The service is released before the toast; the
                                        // coroutine-based path never calls disconnect.
                                        playBillingService.disconnect()
                                        val toastMsg: String =
                                            if (success) "Su compra se registró con exito" else "No se logró registrar su compra, por favor intente nuevamente."
                                        Utilities.showCustomToast(
                                            toastMsg,
                                            Toast.LENGTH_SHORT,
                                            1,
                                            mActivity
                                        )
                                        CierreApp.validarAccesoAsync(mActivity, false)
                                    }

                                    override fun onImagesReady() {}
                                })
                        ) {
                            toastMsg = "No se encontraron compras para esta aplicación.\n" +
                                    "Por favor verifique que esta aplicación se haya descargado " +
                                    "con la misma cuenta de Google Play con la que realizó la compra."
                            Log.w(
                                TAG, "No se encontraron compras para esta aplicación al " +
                                        "llamar playBillingService.processRetrievedPurchase()"
                            )
                        }
                    } else {
                        toastMsg = "No se encontraron compras para esta aplicación.\n" +
                                "Por favor verifique que esta aplicación se haya descargado con " +
                                "la misma cuenta de Google Play con la que realizó la compra."
                        Log.w(TAG, "No se encontraron compras para esta aplicación. 2!")
                    }
                } else {
                    Log.w(TAG, "recuperarCompra() playBillingService is NOT Connected!")
                    toastMsg = "Servicio de compras no disponible."
                }
                // As in the coroutine variant, this toast appears only for the failure branches,
                // since the callback shows its own message.
                if (toastMsg != null) Utilities.showCustomToast(
                    toastMsg, Toast.LENGTH_SHORT,
                    1, mActivity
                )
                CierreApp.validarAccesoAsync(mActivity, false)
            }, 1000)
        }

        private fun overrideUrlLoading(webview: WebView, url: String): Boolean {
            Log.d(TAG, "overrideUrlLoading(WebView webview, String url) url : $url")
            // Gates only the #suscribirme, #trial and #signinwithgoogle branches; the other
            // markers work whatever this returns.
            val isSWG = SwGHelper.isSwGVersion(mActivity)
            Log.d(TAG, "isSWG : $isSWG")
            var tryToOpenBrowser = false
            if (url.lowercase(Locale.ROOT).contains("#suscribirme") && isSWG) {
                SwGHelper.subscribe(mActivity, Cierre.productIdsSwg)
            } else if (url.lowercase(Locale.ROOT).contains("#trial") && isSWG) {
                SwGHelper.subscribe(mActivity, Cierre.productIdsTrialSwg)
            } else if (url.lowercase(Locale.ROOT).contains("#signinwithgoogle") && isSWG) {
                // The page's AbrirModal('') function is invoked before the native sign-in starts;
                // the JavaScript result is ignored.
                webview.evaluateJavascript("AbrirModal('');", null)
                SwGHelper.verifyAccess(mActivity)
            } else if (url.lowercase(Locale.ROOT).contains("#signinwithfacebook")) {
                webview.evaluateJavascript("AbrirModal('');", null)
                Log.d(TAG, "#signinwithfacebook url: $url")
                FBHelper.signIn(mActivity)
            } else if (url.lowercase(Locale.ROOT).contains("#registrofacebook")) {
                Log.d(TAG, "#registrofacebook url: $url")
                FBHelper.registerUser(mActivity)
            } else if (url.lowercase(Locale.ROOT).contains("#asociafacebook")) {
                Log.d(TAG, "#asociafacebook url: $url")
                // Passes the value of the FPUsuarioslot query parameter from the same URL.
                FBHelper.asociaFB(mActivity, Utilities.getQueryString(url, FP_USUARIO_SLOT))
            } else if (url.lowercase(Locale.ROOT).contains("#registrogoogle")) {
                SwGHelper.registerUser(mActivity)
            } else if (url.lowercase(Locale.ROOT).contains("#asociagoogle")) {
                SwGHelper.asociaGoogle(mActivity, Utilities.getQueryString(url, FP_USUARIO_SLOT))
            } else if (url.lowercase(Locale.ROOT).contains("#finalizar")) {
                Log.i(TAG, "/*----------------------- #finalizar -------------------------------*/")
                SwGHelper.signOut(mActivity)
                FBHelper.signOut(mActivity)
                // Overwrites the stored credentials with a freshly constructed ValidaAcceso after
                // both sign-outs.
                Cierre.saveCredentials(mActivity, ValidaAcceso())
                Log.w(TAG, "signOut(ctx) and delete credentials from Preferences.")

                // The userType read here comes from the credentials saved just above; a value of 3
                // keeps the stored ticket, and any other value deletes it.
                if (Cierre.getCredentials(mActivity).userType != 3) {
                    Cierre.deleteTicket(mActivity)
                    Log.w(TAG, "USUARIO NO ES REGISTRADO ELIMINA TICKETID.")
                } else {
                    Log.w(TAG, "USUARIO REGISTRADO NO ELIMINA TICKETID.")
                }

                val parsedUri = Uri.parse(url)
                val status = Utilities.coarseInt(parsedUri.getQueryParameter(STATUS_ID), STATUS_ERR_USR_PSW_INVALID)

                if (status == STATUS_LOGIN_SUCCESS) {
                    // A null target id is stored as an empty string, so CloseBehavior never sees
                    // null from this path.
                    CloseBehavior.sTargetTrialContentId = mTargetTrialContentId ?: ""
                    Log.i(
                        "TargetTrial",
                        "sTargetTrialContentId: " + CloseBehavior.sTargetTrialContentId
                    )
                }

                // Only statuses 1, 7 and 8 re-run the access check; error statuses such as 2 or 3
                // leave the app state as it is.
                if (status == STATUS_LOGIN_SUCCESS ||
                    status == STATUS_LOGOUT_SUCCESS ||
                    status == STATUS_LOGOUT_ERROR) {
                    CierreApp.validarAccesoAsync(mActivity, false)
                }

            } else if (url.lowercase(Locale.ROOT).contains("#cancelar")) {
                // Cancelling only re-validates access; credentials and ticket are untouched.
                CierreApp.validarAccesoAsync(mActivity, false)
            } else if (url.contains("#openbrowser")) {
                // The browser is opened after the branch chain, and the method still returns true
                // so the WebView itself does not load the URL.
                tryToOpenBrowser = true
            } else if (url.contains("mailto")) {
                // Matches "mailto" anywhere in the URL, not just as the scheme, and hands the
                // whole URL to a chooser of ACTION_SENDTO handlers.
                val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                mActivity.startActivity(Intent.createChooser(emailIntent, "Email:"))
            } else if (url.contains("tel:")) {
                // Asks for confirmation first. ACTION_DIAL only opens the dialer with the number
                // filled in. A failure to start it, for example when no dialer exists, is turned
                // into a long toast.
                AlertDialog.Builder(mActivity)
                    .setMessage("¿Desea realizar la llamada?")
                    .setPositiveButton("Si", DialogInterface.OnClickListener { dialog, which ->
                        try {
                            val intent = Intent(Intent.ACTION_DIAL)
                            val uri = Uri.parse(url)
                            intent.setData(uri)
                            mActivity.startActivity(intent)
                        } catch (e: Exception) {
                            NotificationsManager.sendToast(
                                mActivity,
                                "Su dispositivo no cuenta con soporte telefónico.",
                                Toast.LENGTH_LONG
                            )
                        }
                    })
                    .setNegativeButton("No", null)
                    .show()
            } else {
                // No marker matched, so the WebView loads the URL normally.
                return false
            }
            if (tryToOpenBrowser) {
                mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted() url: $url")
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Path for API 24 and up; the SDK checks in both overloads make sure each navigation is
         * routed through overrideUrlLoading exactly once.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val url = request.url.toString()
                val overridden = overrideUrlLoading(view, url)
                Log.d(
                    TAG, "shouldOverrideUrlLoading(" +
                            "WebView view, WebResourceRequest request) url: " + request.url
                )
                return overridden
            }

            return false
        }

        /**
         * Path for versions below API 24; on newer versions this overload returns false and defers
         * to the request-based one.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val overridden = overrideUrlLoading(view, url)
                Log.d(
                    TAG,
                    "shouldOverrideUrlLoading(WebView view, String url) url: $url"
                )
                return overridden
            }
            return false
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only a failed host lookup for the main frame swaps in the bundled offline page.
            // Other errors keep the default handling.
            if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP && request.isForMainFrame) { // check if no internet is available
                view.loadUrl(URL_FALLBACK) // failed to load, show custom error page
            }
            super.onReceivedError(view, request, error)
        }

        /**
         * Only delegates to the default handling, so no offline page is shown for errors reported
         * through this overload.
         */
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * The listener is notified first, for every finished page including marker URLs and the
         * fallback page, which makes the view visible.
         */
        override fun onPageFinished(view: WebView, url: String) {
            Log.d(TAG, "onPageFinished() url:$url")
            mWebviewCierreListener.onLoaded()
            if (url.contains("AM_ComprarEnGoogle.aspx") && url.contains("#inapp")) {
                val uri = Uri.parse(url)
                val idApp = uri.getQueryParameter("IdApp")
                val version = uri.getQueryParameter("Version")
                val idProducto = uri.getQueryParameter("idProducto")
                val idPlaza = uri.getQueryParameter("IdPlaza")
            } else if (url.contains("#RecuperaCompra")) {
                // Starts the coroutine-based recovery whenever a finished page's URL contains
                // #RecuperaCompra, case-sensitively.
                recuperaCompraPlayBillingService()
            }
            super.onPageFinished(view, url)
        }
    }

    /**
     * Callers implement this to learn when content is shown and when the closure view is
     * dismissed.
     */
    interface WebviewCierreListener {
        fun onLoaded()
        fun onDismissed()
    }

    companion object {
        const val TAG: String = "WebviewCierre" // English: closure

        /**
         * Loaded in place of the main frame when the host lookup fails.
         */
        private const val URL_FALLBACK: String = "file:///android_asset/html/offlinepage.html"
        private const val SUB_ID: String = "noSuscriptor"
        private const val SUB_NAME: String = "nombreSuscriptor"
        private const val USER_NAME: String = "userName"
        private const val TRIAL_DAYS: String = "diasPorNavegarTrial"
        private const val TOKEN: String = "token"
        /**
         * Query parameter read from #finalizar URLs and compared with the STATUS_ constants below.
         */
        private const val STATUS_ID: String = "estatus"
        private const val STATUS_URL: String = "urlEstatus"
        /**
         * Query parameter whose value is passed to the #asociafacebook and #asociagoogle handlers.
         */
        private const val FP_USUARIO_SLOT: String = "FPUsuarioslot"

        /**
         * Read by comprarPlayBillingService as the source of the product to buy; a purchase is
         * launched only when it holds at least one entry.
         */
        internal val skuDetailsLst: List<SkuDetails>? = null

        /**
         * Passed to acknowledgePurchase by the recovery path; setting it to null makes that path
         * log and skip acknowledgement.
         */
        internal var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener? =
            AcknowledgePurchaseResponseListener { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Purchase was acknowledged :-)")
                } else {
                    Log.e(
                        TAG, "Error acknowledgeding purchase: onAcknowledgePurchaseResponse - " +
                                "responseCode: " + billingResult.responseCode
                    )
                }
            }

        /**
         * Values of the "estatus" parameter; only 1, 7 and 8 are acted on in the shown code, with
         * 1 also storing the target trial id.
         */
        val STATUS_LOGIN_SUCCESS: Int = 1 //If login was succesful
        val STATUS_ERR_USR_PSW_INVALID: Int = 0 //Incorrect username or password
        val STATUS_ERR_MAX_DEVICES: Int = 2 //The device limit has been reached
        val STATUS_ERR_TRIAL_EXPIRED: Int = 3 //The trial is over
        val STATUS_ERR_TRIAL_UNAUTHORIZED: Int = 5 //The trial is off
        val STATUS_ERR_SUB_SUSPENDED: Int = 6 //the subscription is suspended
        val STATUS_LOGOUT_SUCCESS: Int = 7 //Logout
        val STATUS_LOGOUT_ERROR: Int = 8 //Logout error
        val STATUS_ERR_FRIENDLY_NAME_REQ: Int = 9 //friendly name required
        val STATUS_ERR_INVALID_SESSION: Int = 10 // invalid session
        val STATUS_ERR_INVALID_USR_PSW_RETRY: Int = 11 // Incorrect username or password, retry
        val STATUS_ERR_MAX_TRIAL: Int = 12 //Excedio el limite de trial.
        val STATUS_ERR_MAX_TRIAL_2: Int = 13 //Excedio el limite de trial.
        val STATUS_FB_LINKING_ERROR: Int = 14
        val STATUS_FB_REGISTRATION_ERROR: Int = 15
        val STATUS_FB_PERMISSION_ERROR: Int = 16
        val STATUS_FB_LINKING_SUCCESS: Int = 17
        val STATUS_FB_USR_ALREADY_LINKED: Int = 18
        val STATUS_FB_SLOT_UNAVAILABLE: Int = 19
        val STATUS_ERR_INVALID_DATA: Int = 25

        /**
         * Builds the view, attaches the caller's listener and a WebClientCierre, fills the parent,
         * and enables JavaScript, which the marker pages rely on through calls such as AbrirModal.
         * It loads cierreUrl only when the URL passes the https check; otherwise the returned view
         * is empty.
         */
        @JvmStatic
        fun getInstance(
            activity: Activity, cierreUrl: String?,
            wvcListener: WebviewCierreListener?,
            targetTrialContentId: String?
        ): WebViewCierre {

            val wvCierre = WebViewCierre(activity)
            wvCierre.wvcOuterListener = wvcListener
            wvCierre.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            wvCierre.webViewClient = WebClientCierre(
                activity, wvCierre.wvcInnerListener,
                targetTrialContentId
            )

            wvCierre.isVerticalScrollBarEnabled = false
            wvCierre.isHorizontalScrollBarEnabled = false
            wvCierre.settings.javaScriptEnabled = true
            // Fixes page text at 100% so system font scaling does not resize the page.
            wvCierre.settings.textZoom = 100

            if (!cierreUrl.isNullOrEmpty() && cierreUrl.startsWith("https://")) {
                val cUrl = cierreUrl.replace("&?", "&")
                Log.e(TAG, "* getInstance(): wvCierre.loadUrl(" + cUrl + ")")
                wvCierre.loadUrl(cUrl)
            }

            return wvCierre
        }
    }
}
