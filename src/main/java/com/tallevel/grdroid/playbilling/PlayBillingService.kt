/*
 * Sells subscriptions through a Google Play Billing client: it connects when built, looks up
 * subscription products in the caller's order, launches the purchase flow, and afterwards
 * registers, validates and acknowledges the purchase. getSkuDetails and purchase each store a
 * Runnable in executeOnConnectedService and hand it to startServiceConnectionIfNeeded, which runs
 * it at once when the client is ready or after a new connection succeeds. Play then calls
 * onPurchasesUpdated, which passes the first purchase to processPurchase. That method saves the
 * purchase and posts it to urlRegistro unless SwGHelper.isSwGVersion reports true, then reads
 * TicketId entries from the shared response map and acknowledges. Connection state is kept in
 * isConnected, and the web-service parameters are kept in companion fields that every instance
 * shares.
 */
package com.tallevel.grdroid.playbilling

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Xml

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGDialogFragment
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The instance is its own PurchasesUpdatedListener and BillingClientStateListener, so purchase
 * results and the state of the first connection come back to the overrides at the end of the
 * class.
 */
class PlayBillingService(
    context: Context,
    urlRegistro: String?,
    idApp: String?,
    version: String?,
    idPlaza: String?,
    grid: String?,
    appPackage: String?

) : PurchasesUpdatedListener, BillingClientStateListener {
    private var context : Context
    /**
     * Set true only when a setup callback reports OK, and false on a failed setup or a disconnect.
     * disconnect() reads it but does not reset it after endConnection.
     */
    private var isConnected = false
    /**
     * queringSKUs and startingPurchase mark that getSkuDetails or purchase is waiting on a
     * connection. The reconnect listener in startServiceConnectionIfNeeded runs the pending
     * Runnable only if one of them is set, then clears both. When the client is already ready, the
     * Runnable runs directly and the flags stay set.
     */
    private var queringSKUs: Boolean = false
    private var startingPurchase: Boolean = false
    /**
     * Built in init. It only logs success or the failing response code, and
     * validaAccesoReconoceCompra passes it to acknowledgePurchase.
     */
    private val acknowledgePurchaseResponseListener : AcknowledgePurchaseResponseListener
    /**
     * getSkuDetails appends product ids here in the order of the requested list. Nothing in this
     * class clears it, so each successful query adds to the entries left by earlier ones.
     */
    val lstOrderedSkus: ArrayList<String> = ArrayList()
    private val billingClient : BillingClient
    /**
     * Holds the most recent pending action. A later getSkuDetails or purchase call replaces it,
     * even if the earlier action has not run yet.
     */
    private var executeOnConnectedService : Runnable? = null
    var purchasesAsync: List<Purchase?> = ArrayList()

    /**
     * This interface is used to return the list of purchases which will come
     * asynchronously.
     */

    interface Callback {
        // getPurchasesAsyncSusp resumes with the given list in both onSuccess and onFailure.
        // Callers of getPlayBillingPurchases therefore cannot tell a failure from an empty result.
        fun onSuccess( purchasesAsync : List<Purchase>)
        fun onFailure(purchasesAsync : List<Purchase>)
    }

    init {

        Log.d(TAG, "PlayBillingService INIT! ")
        this.context = context
        // enablePendingPurchases lets Play report purchases in PENDING state; the methods below
        // log these and otherwise leave them alone. Setting this instance as listener sends every
        // purchase result to onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(this.context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

    // The result of this first connection goes to this class's onBillingSetupFinished, which only
    // updates isConnected and runs no pending Runnable.
    this.billingClient.startConnection(this)

    Log.i(TAG, " billingClient.startConnection()!" )

        //Para validar el status de purchase cuando concluye compra
        this.acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult: BillingResult ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                Log.i(TAG, "Purchase was acknowledged :-)" )
            } else {
                Log.e(TAG, "onAcknowledgePurchaseResponse - responseCode: " + billingResult.responseCode)
            }
        }


        PlayBillingService.urlRegistro = urlRegistro
        PlayBillingService.idApp = idApp
        PlayBillingService.version = version
        PlayBillingService.idPlaza = idPlaza
        PlayBillingService.grid = grid
        PlayBillingService.appPackage = appPackage

    }


    /**
     * Reflects the last state callback rather than billingClient.isReady;
     * startServiceConnectionIfNeeded checks isReady instead.
     */
    fun isConnected(): Boolean {
        return isConnected
    }

    /**
     * The caller gets results only through subsListener, on the main thread. It receives
     * onSubsReady(null, null) when the account already holds a purchased subscription, and
     * otherwise the ordered ids and the details list. If the details query fails or returns an
     * empty list, only an error is logged and subsListener is never called.
     */
    fun getSkuDetails( lstSkus: List<String?>, subsListener : SwGDialogFragment.SubsListener? ) {
        Log.d(TAG, "getSkuDetails()")
        // This must be set before startServiceConnectionIfNeeded runs, because its reconnect path
        // runs the Runnable only when this flag or startingPurchase is true.
        queringSKUs = true
        executeOnConnectedService = Runnable {

            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(lstSkus)
                .setType(BillingClient.SkuType.SUBS)
                .build()

            billingClient?.querySkuDetailsAsync(skuDetailsParams) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
                if (billingResult.responseCode == BillingResponseCode.OK && !Utilities.isNullorEmptyList(skuDetailsList) && !Utilities.isNullorEmptyList(lstSkus)) {
                    //ordena los SKUS en el mismo orden de la información recibida del WS
                    for (skus in lstSkus) {
                        // The nested loop keeps the order of lstSkus rather than Play's order. For
                        // example, with lstSkus ["b","a"] and details returned for a then b, the
                        // id for b is appended first and then a. Requested ids with no details are
                        // skipped, and a requested id that appears twice is appended twice.
                        for (skuDetails in skuDetailsList!!) {
                            if (skuDetails.sku == skus) {
                                // The id is everything after the first colon in the details'
                                // string form. With no colon, indexOf returns -1, the substring
                                // starts at 0, and the whole string is kept.
                                val strSku = skuDetails.toString()
                                val productId =
                                    strSku.substring(strSku.indexOf(":") + 1)
                                lstOrderedSkus.add(productId)
                            }
                        }
                    }
                    // The purchases callback captures this flag. It stays false when that query
                    // does not return OK, so in that case the products are still offered.
                    var alreadyHasSubscription = false
                    this.billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    ) { billingResult, purchases ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            //procesa las suscripciones y verifica si ya existe alguna para mostrar mensaje de error
                            for (p in purchases) {
                                Log.d(
                                    "xxxxx", "bbbb " + p.products.size + " " + p
                                        .purchaseState
                                )
                                // Only a PURCHASED subscription sets the flag; PENDING ones do not
                                // block the offer.
                                if (p.purchaseState == PurchaseState.PURCHASED) {
                                    alreadyHasSubscription = true
                                }
                            }
                        }

                        //regresar al Main thread
                        CoroutineScope(Dispatchers.Main).launch {
                            if (alreadyHasSubscription) {
                                subsListener?.onSubsReady(null, null)
                            } else {
                                // This passes the shared lstOrderedSkus itself, so it also holds
                                // ids added by earlier calls.
                                subsListener?.onSubsReady(lstOrderedSkus, skuDetailsList)
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "onSkuDetailsResponse - responseCode: " + billingResult.responseCode)
                }
            }
        }

        startServiceConnectionIfNeeded(executeOnConnectedService)
    }

    /**
     * When the client is ready, the action runs directly on the calling thread. Otherwise a new
     * connection starts with its own listener. On OK that listener sets isConnected and runs the
     * action if a flag marks one as pending, or else shows a restart toast. On failure the action
     * is dropped, and the caller has to request it again.
     */
    private fun startServiceConnectionIfNeeded(executeOnSuccess: Runnable?) {
        Log.d(TAG, "startServiceConnectionIfNeeded() billingClient?.isReady: " + billingClient?.isReady)
        if (billingClient?.isReady == true) {
            executeOnSuccess?.run()
        } else {
            Log.i(TAG, "startServiceConnectionIfNeeded() billingClient is NOT isReady - startConnection() " )
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Log.i(TAG, "startServiceConnectionIfNeeded : onBillingSetupFinished - Connected")
                        isConnected = true

                        // validar que se ejecuto el Runnable previamente : getSkuDetails() or purchase()
                        if (executeOnSuccess != null && (queringSKUs || startingPurchase)) {
                            executeOnSuccess.run()
                            queringSKUs = false
                            startingPurchase = false
                        } else {
                            // Reached when the connection comes up with nothing pending, for
                            // example when executeOnSuccess is null or an earlier reconnect has
                            // already cleared both flags.
                            Utilities.showCustomToast("Servicio de compra no disponible, por favor reinicie la aplicación.", 1, 1, context)
                        }
                    } else {
                        isConnected = false
                        Log.w(TAG,"startServiceConnectionIfNeeded : onBillingSetupFinished() error code: " + billingResult.responseCode)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.i(TAG, "startServiceConnectionIfNeeded : onBillingServiceDisconnected()")
                    isConnected = false
                }
            })
        }
    }

    /**
     * Ends the connection only while isConnected is true. An IllegalArgumentException from
     * endConnection is logged and swallowed.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect()" )
        if (billingClient != null && isConnected) {
            try {
               billingClient.endConnection()
            } catch (iae: IllegalArgumentException) {
                Log.e(TAG,"IAE trying to finish connection " + iae.message)
            }
        }
    }

    /**
     * With a null skuDetails the Runnable does nothing, but the call still starts a connection
     * attempt if one is needed. The outcome of the flow arrives later in onPurchasesUpdated and is
     * not returned here.
     */
    fun purchase(activity: Activity, skuDetails : SkuDetails?){
        Log.d(TAG, "purchase()" )

        startingPurchase = true //solo indica que se ejecuto el purchase previo procesar onBillingSetupFinished()

        // Define the runnable/callback to be executed when the connection is succesfully established
        executeOnConnectedService = Runnable {
            if(skuDetails != null){
                val purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()

                if(billingClient != null) {
                    billingClient.launchBillingFlow(activity, purchaseParams)
                }
            }
        }

        startServiceConnectionIfNeeded(executeOnConnectedService)

    }//end purchase

    /**
     * Returns true only for an OK response code, a PURCHASED state, at least one sku and a
     * non-empty token, and it uses only the first sku. Every false path except the missing-sku one
     * shows a toast and clears idProfile in both Cierre and preferences.
     */
    fun processPurchase(responseCode: Int, responseContainer: MutableMap<String, String>, purchase: Purchase, dListener: DownloadListener): Boolean {
        Log.d(TAG, "processPurchase()")
        val ctx = context
        // Never changed; it only appears in the log message below.
        val response = false
        if (responseCode == BillingResponseCode.OK &&
           purchase.purchaseState == PurchaseState.PURCHASED) {
            var sku = ""
            if (purchase.skus.size > 0){
                sku = purchase.skus[0]
                // The purchase is saved before the token check, so it stays stored even when the
                // method later returns false for an empty token.
                SwGHelper.savePurchaseAsyncPlayBilling(ctx, purchase, sku)
                Log.i(TAG, "processPurchase() purchase.sku: " + purchase.skus + " - SKU: " + sku )
            } else {
                Log.e(TAG, "processPurchase() purchases NOT FOUND!")
                return false
            }

            if(!TextUtils.isEmpty(purchase.purchaseToken)) {
                CierreApp.clearToken(ctx)
                Utilities.showCustomToast("Compra exitosa.", 1, 1, ctx)
                val isSwG = SwGHelper.isSwGVersion(ctx)

                //SwG Servicio Web para Guardar la Compra
                if (!isSwG) { //validación para evitar que se registre la compra (NO SwG) cuando el consumo sea SwG
                    Log.i(TAG, "processPurchase() GuardarCompraAndroid (NO SE REALIZA PARA SwG). isSwG:: $isSwG")
                    Log.e(TAG, "processPurchase() registerPurchase() /GuardarCompraAndroid (NO es SwG)" )
                    // The same responseContainer goes on to validaAccesoReconoceCompra below,
                    // which reads its TicketId entries. When called from onPurchasesUpdated on an
                    // SwG build, the map skips this step and is still the empty one created there.
                    registerPurchase(purchase, sku, dListener, responseContainer) // GuardarCompraAndroid (NO es para SwG )
                }

                // Valida que se pueda acceder al contendido ya con el token de acceso.
                validaAccesoReconoceCompra(ctx, purchase, responseContainer)
                return true

            } else {
                //PENDING mensaje
                Utilities.showCustomToast("No se logró validar la compra.", 1, 1, ctx)
                Log.w(TAG, "No se logró validar la compra. response: $response")
                Cierre.idProfile = null
                GRPreferences.setProfileData(ctx, "idProfile", null)
            }
        }
        else {
            Utilities.showCustomToast("Compra cancelada.", 1, 1, ctx)
            Cierre.idProfile = null
            GRPreferences.setProfileData(ctx, "idProfile", null)
        }
        return false
    }//processPurchase


    //To register an existing purchase for the user
    fun processRetrievedPurchase( purchase: Purchase, responseContainer: MutableMap<String, String>, listener : DownloadListener): Boolean{
        Log.d(TAG, "processRetrievedPurchase()")
        // Registers and returns true only for a PURCHASED purchase that has a non-empty orderId, a
        // non-empty token and at least one sku. Unlike processPurchase, it does not save the
        // purchase, validate access or acknowledge it. PENDING and unspecified states are only
        // logged and return false.
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
            if(!Utilities.isNullorEmpty(purchase.orderId)
                && !Utilities.isNullorEmpty(purchase.purchaseToken)) {
                Log.i(TAG, "processRetrievedPurchase() registerPurchase(p, listener, responseContainer)")
                var sku = ""
                if(purchase.skus.size > 0) {
                    sku = purchase.skus[0]
                    Log.i(TAG, "processRetrievedPurchase() purchase.sku: " + purchase.skus + " - SKU: " + sku + " - OrderId: "+purchase.orderId)
                    registerPurchase(purchase, sku, listener, responseContainer) //Para recuperar la compra.
                    return true
                } else {
                    Log.w(TAG, "processRetrievedPurchase() No SKU found!")
                }
            }
        } else
        if(purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Log.i(TAG, "processRetrievedPurchase() Pending Purchase")
        } else
        if(purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Log.i(TAG, "processRetrievedPurchase() Unspecified state")
        }
        return false
    }

    //PlayBilling Servicio Web para Guardar la Compra en GdeC
    private fun registerPurchase( p: Purchase, sku: String, dListener: DownloadListener?, responseContainer: MutableMap<String, String>) {
        Log.d(TAG, "registerPurchase()" )
        // Sends the companion configuration together with the purchase fields. The first sku is
        // sent as productId, and purchaseTime and purchaseState are sent as their decimal strings.
        val values = Net.buildContentValues(
            "idApp", idApp,
            "version", version,
            "idPlaza", idPlaza,
            "grid", grid,
            "orderId", p.orderId,
            "packageName", appPackage,
            "productId", sku,
            "purchaseTime", p.purchaseTime.toString(),
            "purchaseState", p.purchaseState.toString(),
            "payLoad", p.developerPayload,
            "token", p.purchaseToken
        )

        Log.d(TAG,"/*------------------------------------------------------------------------*/" )
        Log.d(TAG, "registerPurchase() url: " + urlRegistro + " // "
                + "idApp" + " = " + idApp + " // "
                + "version" + " = " + version + " // "
                + "idPlaza" + " = " + idPlaza + " // "
                + "grid" + " = " + grid + " // "
                + "orderId" + " = " + p.orderId + " // "
                + "packageName" + " = " + appPackage + " // "
                + "productId" + " = " + sku + " // "
                + "purchaseTime" + " = " + p.purchaseTime + " // "
                + "purchaseState" + " = " + p.purchaseState + " // "
                + "payLoad" + " = " + p.developerPayload + " // "
                + "token" + " = " + "***" )
        Log.d(TAG,"/*------------------------------------------------------------------------*/" )

        // The UTF-8 reply from urlRegistro is handed to a RegisterPurchase handler built around
        // responseContainer. dListener is passed through to Net.downloadXML unchanged.
        Net.downloadXML(
            urlRegistro,
            Xml.Encoding.UTF_8,
            RegisterPurchase(responseContainer),
            values,
            null,
            dListener
        )
    }

    // Mayor indicio de que se compró la suscripción.
    fun acknowledgePurchase( purchase: Purchase, listener: AcknowledgePurchaseResponseListener ?) {
        Log.d(TAG, "acknowledgePurchase()" )
        // Nothing happens for a purchase that is already acknowledged or when the listener is
        // null; both cases only log a warning.
        if (!purchase.isAcknowledged) {
            Log.d(TAG, "acknowledgePurchase() Trying to acknowledge purchase." )
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            if(listener != null) {
                if(billingClient != null ) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
                }
            } else {
                Log.w(TAG, "acknowledgePurchase() acknowledgePurchaseResponseListener is null.")
            }
        } else {
            Log.w(TAG, "acknowledgePurchase() Purchase was already acknowledged!." )
        }
    }

    //Valida que se pueda acceder al contendido ya con el token de acceso.
    fun validaAccesoReconoceCompra(ctx: Context, purchase: Purchase, responseContainer: Map<String, String>) {
        Log.d(TAG, "validaAccesoReconoceCompra()" )
        var strDebugResponseContainer = ""
        // Only PURCHASED leads to any work. Each key containing TicketId with a non-empty value is
        // saved as a ticket, then access is checked and the purchase is acknowledged. PENDING and
        // unspecified states are only logged. With an empty map the loop is skipped, but
        // validation and acknowledgement still run.
        when (purchase.purchaseState) {
            PurchaseState.PENDING -> {
                Log.i(TAG, "validaAccesoReconoceCompra() Pending purchase" )
                //PENDING Recuperar en onResume() para validar compra
            }
            PurchaseState.UNSPECIFIED_STATE -> Log.i(TAG, "validaAccesoReconoceCompra() Unspecified state" )
            PurchaseState.PURCHASED -> {
                for (key in responseContainer.keys) {
                    strDebugResponseContainer += "$key : ${responseContainer[key]}\n"
                    if(key.contains("TicketId") && !Utilities.isNullorEmpty( responseContainer[key] ) ) {
                        Cierre.saveTicket( ctx, responseContainer[key]!! )
                    }
                    Log.i(TAG, "validaAccesoReconoceCompra() response.get(key): " + responseContainer[key] )
                }
                // Verifica el acceso del usuario (valida el SecretKey contra el IdSuscripcion)
                CierreApp.validarAccesoAsync(ctx, false)
                // Uses the log-only listener built in init, so the caller never learns whether the
                // acknowledgement succeeded.
                acknowledgePurchase( purchase, acknowledgePurchaseResponseListener )
            }
        }//end when
    }//validaAccesoReconoceCompra

    /**  To perform some operation with the list of purchases for a specific user account
     *   but NOT recomendated to be execute via UI BROKE MAIN_THREAD
     @return List<Purchase>    */
    fun getPlayBillingPurchases(): List<Purchase> {
        // The local list starts empty, so the check always takes the first branch. runBlocking
        // then blocks the calling thread until getPurchasesAsync calls back. If the client is not
        // ready, that callback fires at once with an empty list.
        var playBillingPurchases: List<Purchase> = ArrayList()
        if (playBillingPurchases.isEmpty()) {
            playBillingPurchases = runBlocking { getPurchasesAsyncSusp() }
        }
        else{ Log.w(TAG, "getPlayBillingPurchases() playBillingPurchases NOT Empty: $playBillingPurchases") }
        return playBillingPurchases
    }

    /**
     * Each get starts an asynchronous query and returns field at once, so the returned list may
     * not hold the results yet. The callback later appends into that same list without clearing
     * it, so repeated gets can add the same purchases again. When the client is not ready, the
     * field is returned unchanged.
     */
    var purchases: MutableList<Purchase> = ArrayList()
        get() {
            Log.d(TAG, "Purchases get() " )
            if (billingClient != null && billingClient.isReady) {
                Log.d(TAG, "Purchases get() isReady!" )
                billingClient.queryPurchasesAsync("subs") { billingResult, list ->
                    if (list != null) field.addAll(list)
                    Log.d(TAG, "Purchases get() add $field!" )
                }
            }

            return field
        }

    /**
     * Return the list of purchases by suspended Callback
     * @return the list of purchases
     */
    private suspend fun getPurchasesAsyncSusp(): List<Purchase> = suspendCancellableCoroutine { cont ->
        getPurchasesAsync(object : Callback {
            override fun onSuccess( purchasesAsync : List<Purchase>) {
                Log.d(TAG, "getPurchasesAsyncSusp() onSuccess" )
               cont.resume(purchasesAsync, null)
            }

            override fun onFailure( purchasesAsync : List<Purchase>) {
                Log.e(TAG, "getPurchasesAsyncSusp() onFailure" )
                // A failure also resumes normally with the list, so it never reaches runBlocking's
                // caller as an exception.
                cont.resume(purchasesAsync, null)
            }
        })
    }

    /** Return the list of purchases through the callback
     * @return the list of purchases */
    private fun getPurchasesAsync( callback: Callback ): List<Purchase> {
        Log.d(TAG, "getPurchasesAsync()" )
        // The return value is this local as it stands when the method returns. The query result
        // reaches the caller through callback.onSuccess, which is called whatever the
        // billingResult code is.
        var purchases: List<Purchase> = ArrayList()
        try {
            if (billingClient != null && billingClient.isReady ) {
                Log.d(TAG, "getPurchasesAsync() billingClient isReady, get list of Purchases :-)." )
                billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS) { billingResult, list ->
                    purchases = list
                    Log.d(TAG, "getPurchasesAsync() purchases => $purchases")
                    callback.onSuccess(purchases)
                }
            } else {
                Log.e(TAG, "getPurchasesAsync() billingClient is NOT Ready!" )
                callback.onFailure(purchases)
            }
        } catch (e: Exception) {
            // Any exception from the query call is logged and reported through onFailure, together
            // with the list as it stands.
            Log.e(TAG, "getPurchasesAsync() RE getting purchases " + e.message)
            callback.onFailure(purchases)
        }
        Log.d(TAG, "getPurchasesAsync() purchasesAsync: $purchases" )
        return purchases
    }

    //Realiza el proceso de validar la compra dentro de la app (purchases update)
    //Dispara el flujo es para resetear alguna variable en Global
    override fun onPurchasesUpdated( billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated()" )
        val context = context
        val responseCode = billingResult.responseCode
        // When Utilities.timeElapsed reports false for the key onPurchasesUpdatedTriggered, the
        // whole update is dropped, including cancellations and errors.
        Log.d(TAG, "onPurchasesUpdated() StatusNavegacion: "+ CierreApp.getStatusNav(context)+", responseCode : " + responseCode)
        //Ayuda a identificar que ya se disparo el flujo y se ejecuta validación previa antes de reiniciar una variable de Global Cierre
        if(!Utilities.timeElapsed(context, "onPurchasesUpdatedTriggered", 2)) {
            Log.e(TAG, "onPurchasesUpdated() was triggered previously... " )
            return
        }else{
            Log.i(TAG, "onPurchasesUpdated() triggered!. " )
        }
        when (billingResult.responseCode) {
            BillingResponseCode.BILLING_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Billing Unavailable - responseCode: $responseCode")
            BillingResponseCode.DEVELOPER_ERROR -> Log.e(TAG, "onPurchasesUpdated() Developer error - responseCode: $responseCode")
            BillingResponseCode.ERROR -> Log.e(TAG, "onPurchasesUpdated() Error - responseCode: $responseCode")
            BillingResponseCode.OK -> {
                if (!Utilities.isNullorEmptyList( purchases )) {
                    // Only the first purchase in the list is processed; any others in the same
                    // update are ignored.
                    val p = purchases!![0]
                    // A fresh empty map, so TicketId entries can reach validaAccesoReconoceCompra
                    // only through registerPurchase's RegisterPurchase handler.
                    val response: MutableMap<String, String> = HashMap()
                    Log.i(TAG, "onPurchasesUpdated() se realizó una compra!." )
                    //Valida usuario(cierre) y purchaes (AndroidPublisher)
                    Cierre.purchase(this.processPurchase( billingResult.responseCode , response, p, object : DownloadListener {
                        // Both callbacks are empty, so nothing here observes the end of the
                        // registration download.
                        override fun onImagesReady() {}
                        override fun onXMLReady(success: Boolean){}
                    }))

                    //PENDING VALIDAR response para mostrar alguna seccion del contendido
                    //PENDING ENVIAR AVISO DE CONFIRMACION DE COMPRA
                }
            }
            BillingResponseCode.USER_CANCELED -> {
                // Same reset as the cancel path in processPurchase: a toast, then idProfile
                // cleared in Cierre and in preferences.
                Utilities.showCustomToast("Compra cancelada.", 1, 1, this.context)
                Cierre.idProfile = null
                GRPreferences.setProfileData(this.context, "idProfile", null)
            }
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> Log.e(TAG, "onPurchasesUpdated() Featured not supported - responseCode: $responseCode")
            BillingResponseCode.ITEM_ALREADY_OWNED -> Log.e(TAG, "onPurchasesUpdated() Item already owned - responseCode: $responseCode")
            BillingResponseCode.ITEM_NOT_OWNED -> Log.e(TAG, "onPurchasesUpdated() Item not owned - responseCode: $responseCode")
            BillingResponseCode.ITEM_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Item unavailable - responseCode: $responseCode")
            BillingResponseCode.SERVICE_DISCONNECTED -> Log.e(TAG, "onPurchasesUpdated() Service disconnected - responseCode: $responseCode")
            BillingResponseCode.SERVICE_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Service unavailable - responseCode: $responseCode")
            BillingResponseCode.SERVICE_TIMEOUT -> Log.e(TAG, "onPurchasesUpdated() Service tiemout - responseCode: $responseCode")
            else ->  Log.e(TAG, "onPurchasesUpdated() Billing response code unknown - responseCode$responseCode")
        }
    }

    // Se llama cuando la configuración de la biblioteca ha terminado correctamente.
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only updates isConnected. Unlike the listener in startServiceConnectionIfNeeded, it
        // never runs executeOnConnectedService.
        Log.d(TAG, "onBillingSetupFinished()" )
        if (billingResult.responseCode == BillingResponseCode.OK) {
            Log.i(TAG, "onBillingSetupFinished() billingResult $billingResult.toString()" )
            isConnected = true
        } else {
            isConnected = false
            Log.w(TAG, "onBillingSetupFinished() error code: $billingResult.responseCode" )
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected()" )
        // A later getSkuDetails or purchase call reconnects through
        // startServiceConnectionIfNeeded, which checks isReady rather than this flag.
        isConnected = false
    }


    /**
     * Shared by every instance. init overwrites them, so registerPurchase sends the values given
     * to the most recently constructed instance.
     */
    companion object {
        private const val TAG = "PlayBillingService"
        private var urlRegistro : String? = null
        private  var idApp : String? = null
        private  var version : String? = null
        private  var idPlaza : String? = null
        private  var grid : String? = null
        private  var appPackage : String? = null
    }

}
