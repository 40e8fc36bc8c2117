/*
 * Runs Google Sign-In for an Activity and ties the signed-in account to subscription entitlement
 * checks, Play Billing purchases and account association with the app's own services. Static entry
 * points build a short-lived SwGHelper and launch the sign-in intent with one of three request
 * codes. The result comes back through onActivityResult, which stores the account's profile in
 * Cierre and GRPreferences and then starts whatever work was queued in companion state before
 * sign-in (the entitlement flag, a pending SkuDetails, the slot value and activity for
 * association). Outcomes reach the host only if the activity implements SwGHelperListener.
 * Purchase bodies that the server does not confirm are kept in the "SWG_PURCHASE" preferences, and
 * a later savePurchaseSwG call with a null body resends them.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Xml

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.tallevel.grdroid.R
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.objects.AsociaRedSocial
import com.tallevel.grdroid.parsers.AsociaRedSocialContentHandler
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps one GoogleSignInClient for one activity. The activity is held only weakly, so work started
 * here must tolerate wrActivity.get() returning null once the activity is gone.
 */
class SwGHelper(activity: Activity) {
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private val wrActivity: WeakReference<Activity> = WeakReference(activity)
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    private val mEntitlementsListener: EntitlementsListener

    interface SwGHelperListener {
        fun onAccessVerified(accessGranted: Boolean)
        fun onGoogleAccountUpdated(gsiAccount: GoogleSignInAccount?)
    }

    init {
        // The client built from these options supplies every sign-in intent launched by the
        // companion methods. It asks for email, id, profile, an ID token and a server auth code.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestId()
            .requestProfile()
            .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .requestScopes(Scope(Scopes.PROFILE))
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
        // EntitlementTask calls this at the end of its IO coroutine, so onAccessVerified runs off
        // the main thread. Access is granted when the first entitlement has a non-empty "products"
        // or "subscriptionToken". For example, {"products":"","subscriptionToken":"abc"} gives
        // true. A null entitlement, with or without an error, gives false.
        mEntitlementsListener = EntitlementsListener { jEntitlements, jError ->
            var access = false
            if (jEntitlements != null) {
                val products = jEntitlements.optString(PRODUCTS)
                val subscriptionToken = jEntitlements.optString(
                    SUBSCRIPTION_TOKEN
                )
                access = (!Utilities.isNullorEmpty(products)
                        || !Utilities.isNullorEmpty(subscriptionToken))
            } else if (jError != null) {
                // optString falls back to these texts when the error object lacks a key, so the
                // log line is always complete.
                val errCode = jError.optString(ERR_CODE, "Unknown code")
                val status = jError.optString(ERR_STATUS, "Unknown status")
                val message = jError.optString(ERR_MESSAGE, "No message")
                Log.e(TAG, "$errCode($status): $message")
            }
            // If the activity has already been collected, the result is dropped without notice.
            val act = wrActivity.get()
            if (act is SwGHelperListener) {
                (act as SwGHelperListener).onAccessVerified(access)
            }
        }
    }

    /**
     * Restores the cached account without showing any UI. When there is none, the profile fields
     * in Cierre and the preferences are reset to empty strings and the listener receives null.
     */
    fun onStart() {
        updateGoogleSignInAccount(GoogleSignIn.getLastSignedInAccount(mGoogleSignInClient!!.applicationContext))
    }

    /**
     * Returns true for all three sign-in request codes, even when sign-in was declined or failed,
     * and false for any other code so the caller can pass it on.
     */
    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        isIllegalStateSafe: Boolean,
    ): Boolean {
        var handled = true
        when (requestCode) {
            RC_SIGN_IN -> if (resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when sign-in failed. The profile is then left
                    // untouched and none of the follow-up work runs.
                    updateGoogleSignInAccount(task.getResult(ApiException::class.java))
                    if (null != mGoogleSignInAccount) {
                        // Runs the work queued before sign-in. The entitlement check runs only if
                        // verifyAccess set sVerifyEntitlements, and the purchase runs only if
                        // purchasePlayBilling stored skuDetails. Otherwise both calls do nothing.
                        startEntitlementTask(this)
                        startPurchaseTaskPlayBilling(wrActivity.get())
                        CierreApp.saveUserDataSwG(wrActivity.get(), mGoogleSignInAccount!!, 0)
                    }
                } catch (e: ApiException) {
                    Log.e(TAG, "onActivityResult() " + e.message)
                }
            } else {
                Log.e(TAG, "onActivityResult() SignIn declined. Is your OAuth 2.0 client ID configured?")
            }
            RC_REGISTER_USER -> if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "onActivityResult() Registra usuario Google.")
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    updateGoogleSignInAccount(task.getResult(ApiException::class.java))
                    if (null != mGoogleSignInAccount) {
                        // The register path passes 1 as the last argument to saveUserDataSwG,
                        // where the sign-in and association paths pass 0.
                        CierreApp.saveUserDataSwG(wrActivity.get(), mGoogleSignInAccount!!, 1)
                    }
                } catch (e: ApiException) {
                    Log.e(TAG, "onActivityResult() Registra usuario Google. " + e.message)
                }
            } else {
                Log.e(TAG, "onActivityResult() SignIn declined registering user. Is your OAuth 2.0 client ID configured?")
            }
            RC_ASOCIA_GOOGLE -> if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "onActivityResult()Asocia usuario a Google.")
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    updateGoogleSignInAccount(task.getResult(ApiException::class.java))
                    if (null != mGoogleSignInAccount) {
                        CierreApp.saveUserDataSwG(wrActivity.get(), mGoogleSignInAccount!!, 0)
                        // The association reads mfpUsuarioslot and asociaActivity, which
                        // asociaGoogle set before it launched the sign-in intent.
                        asociarUsuarioGoogle(mGoogleSignInClient!!.applicationContext, mGoogleSignInAccount?.id)
                    }
                } catch (e: ApiException) {
                    Log.e(TAG, "onActivityResult() Asocia usuario a Google. " + e.message)
                }
            } else {
                Log.e(TAG, "onActivityResult() SignIn declined associating user. Is your OAuth 2.0 client ID configured?")
            }
            else -> handled = false
        }
        return handled
    }

    /**
     * After this call the instance must not be reused, because onStart and
     * updateGoogleSignInAccount dereference the client and the activity with !!.
     */
    fun onDestroy() {
        Log.w(TAG, "onDestroy()")
        mGoogleSignInAccount = null
        mGoogleSignInClient = null
        wrActivity.clear()
    }

    /**
     * Copies the id, display name and email into Cierre's static fields and into the profile
     * preferences, using empty strings when the account is null. buildPurchaseParams later reads
     * these same preference keys, so purchases carry the identity stored here. The activity must
     * still be alive, because it is dereferenced with !!.
     */
    private fun updateGoogleSignInAccount(gsiAccount: GoogleSignInAccount?) {
        Log.d(TAG, "updateGoogleSignInAccount() gsiAccount: $gsiAccount")
        mGoogleSignInAccount = gsiAccount
        Cierre.idProfile = mGoogleSignInAccount?.id ?: ""
        GRPreferences.setProfileData(wrActivity.get()!!, "idProfile", mGoogleSignInAccount?.id ?: "")
        Log.d(TAG, "updateGoogleSignInAccount() Cierre.getIdGoogle(): " + Cierre.idProfile)
        Cierre.setNameProfile(mGoogleSignInAccount?.displayName ?: "")
        GRPreferences.setProfileData(wrActivity.get()!!, "nameProfile", mGoogleSignInAccount?.displayName ?: "")
        Cierre.setEmailProfile(mGoogleSignInAccount?.email ?: "")
        GRPreferences.setProfileData(wrActivity.get()!!, "emailProfile", mGoogleSignInAccount?.email ?: "")
        Cierre.urlPhotoProfile = mGoogleSignInAccount?.photoUrl
        val act = wrActivity.get()
        if (act is SwGHelperListener) {
            (act as SwGHelperListener).onGoogleAccountUpdated(mGoogleSignInAccount)
        }
    }

    /**
     * Declared as a fun interface so the constructor can supply it as a lambda.
     */
    private fun interface EntitlementsListener {
        fun onEntitlementResponse(jEntitlements: JSONObject?, jError: JSONObject?)
    }

    /**
     * Snapshots the URLs and the account when it is built. start() gets an OAuth token, queries
     * entitlements and, if one exists, saves the user data and either records a purchase or links
     * the subscription token. Every run ends with one listener call.
     */
    private class EntitlementTask(
        private val context: Context,
        gsiAccount: GoogleSignInAccount?,
        private val mEntitlementsListener: EntitlementsListener,
    ) {
        private val pubId: String?
        private val entitlementsBaseUrl: String?
        private val saveUserDataUrl: String?
        private var accessToken: String? = null
        private val googleId: String?
        val jBody: JSONObject
        private val credential: GoogleAccountCredential

        init {
            // Falls back to the entitlements_pubId string resource when Cierre has no value.
            pubId =
                if (Utilities.isNullorEmpty(Cierre.entitlemensPubId)) context.getString(R.string.entitlements_pubId) else Cierre.entitlemensPubId
            entitlementsBaseUrl = Cierre.urlEntitlements
            saveUserDataUrl = Cierre.urlSaveUserDataSwg
            // The user-data body is built once, here. If a put throws, the body keeps the fields
            // added before the failure.
            jBody = JSONObject()
            googleId = gsiAccount?.id
            val emailScope: MutableSet<String> = HashSet()
            emailScope.add("email")
            // The credential uses the "email" scope for the signed-in account. Its token is
            // fetched later inside the IO coroutine because getToken is a blocking network call.
            credential = GoogleAccountCredential.usingOAuth2(context, emailScope)
            credential.setSelectedAccount(gsiAccount?.account)
            try {
                jBody.put("TokenForBusiness", gsiAccount?.id)
                jBody.put("Name", gsiAccount?.displayName)
                jBody.put("FirstName", gsiAccount?.givenName)
                jBody.put("LastName", gsiAccount?.familyName)
                jBody.put("Verified", false)
                jBody.put("Email", gsiAccount?.email)
                jBody.put("PictureProfile", gsiAccount?.photoUrl)
                jBody.put("Origen", 2)
                jBody.put("registro", 0)
                jBody.put("idApp", GRPreferences.getIdGrupo(context))
            } catch (e: JSONException) {
                Log.e(TAG, "saveUserData(): " + e.message)
            }
        }

        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    accessToken = credential.token
                } catch (e: GoogleAuthException) {
                    Log.e(TAG, "Token GoogleAuthException " + e.message)
                } catch (e: IOException) {
                    Log.e(TAG, "Token IOException " + e.message)
                }
                val jResponse = JSONObject()
                // The prerequisites are checked in order, and only the first one missing is
                // logged. No request is made in that case, so jResponse stays empty and the
                // listener receives (null, null), which means no access.
                if (Utilities.isNullorEmpty(pubId)) {
                    Log.e(TAG, "Sobreescribir en Strings.xml de la plaza, \"entitlements_pubId\" con el valor apropiado")
                } else if (Utilities.isNullorEmpty(entitlementsBaseUrl)) {
                    Log.e(TAG, "Agregar a Config, \"url_swg\" con la url para la consulta de entitlements")
                } else if (Utilities.isNullorEmpty(saveUserDataUrl)) {
                    Log.e(TAG, "Agregar a config, \"url_save_user_swg\" con la url para guardar los datos de SignIn")
                } else if (Utilities.isNullorEmpty(accessToken)) {
                    Log.e(TAG, "Invalid access token")
                } else {
                    // Fills the URL template. For example, "entitlements/[pubId]?t=[accessToken]"
                    // with pubId "p1" and token "t9" becomes "entitlements/p1?t=t9". The log line
                    // below replaces the token with "***".
                    var entitlementsUrl = entitlementsBaseUrl!!.replace("[pubId]", pubId!!, false)
                    entitlementsUrl = entitlementsUrl.replace("[accessToken]", accessToken!!, false)
                    Log.i(TAG, "entitlements url: " + entitlementsUrl.replace(accessToken!!, "***"))
                    Net.downloadSyncJSON(entitlementsUrl, null, jResponse)
                }
                // Only the first element of the "entitlements" array counts as the authorization.
                val jEntitlements: JSONArray? = jResponse.optJSONArray(ENTITLEMENTS)
                val authorization: JSONObject? = jEntitlements?.optJSONObject(0)
                val jError: JSONObject? = jResponse.optJSONObject(ERROR)
                if (null != authorization) {
                    //Hay entitlements
                    Log.i(TAG, "* Contiene \"Entitlements\" saveDataBody: $jBody")
                    // jResponse is passed again as the output of the save request. The
                    // authorization and error objects were already read from it.
                    Net.downloadSyncJSON(saveUserDataUrl, jBody, jResponse)
                    Log.i(TAG, "saveDataResponse: $jResponse")
                    // optString yields an empty string, not null, when the key is missing.
                    val subsToken = authorization.optString(SUBSCRIPTION_TOKEN)
                    Log.d(TAG, "subscriptionToken : $subsToken")
                    if (subsToken != null) {
                        // A token whose text contains "orderId" is parsed as a JSON purchase
                        // receipt and posted through savePurchaseSwG. Any other token is sent as
                        // tokenGR, together with the Google id as tokenRS, to the link-token XML
                        // service.
                        if (subsToken.contains("orderId")) {
                            try {
                                val jSubsToken = JSONObject(subsToken)
                                val orderId = jSubsToken.optString("orderId")
                                val packageName = jSubsToken.optString("packageName")
                                val productId = jSubsToken.optString("productId")
                                val purchaseTime = jSubsToken.optString("purchaseTime")
                                val purchaseState = jSubsToken.optString("purchaseState")
                                val purchaseToken = jSubsToken.optString("purchaseToken")
                                val payLoad = ""
                                val jsonPurchase = buildPurchaseParams(
                                    context,
                                    orderId,
                                    packageName,
                                    productId,
                                    purchaseTime,
                                    purchaseState,
                                    payLoad,
                                    purchaseToken,
                                )
                                // Passes a possibly null body. Given null, savePurchaseSwG falls
                                // back to the stored pending body.
                                savePurchaseSwG(context, jsonPurchase)
                                Log.i(TAG, "EntitlementTask() jsonPurchase: $jsonPurchase")
                            } catch (e: JSONException) {
                                Log.e(TAG, "EntitlementTask() " + e.message)
                            }
                        } else {
                            val params = Net.buildContentValues()
                            params.put("tokenGR", subsToken) //subscriptionToken
                            params.put("tokenRS", googleId) //Token GoogleSignIn
                            Log.i(
                                TAG, "linkTokenToGRAccount() tokenGR (subscriptionToken) : "
                                        + subsToken + ", tokenRS: " + googleId
                            )
                            val mResult = ContentValues()
                            Net.downloadSyncXML(
                                Cierre.urlLinkTokenSwg, Xml.Encoding.UTF_8,
                                BasicContentHandler(mResult), params, null
                            )
                            Log.i(TAG, "linkTokenToGRAccount() Response : $mResult")
                            for (key in mResult.keySet()) {
                                Log.i(TAG, "Response key: $key , value : " + mResult[key])
                            }
                        }
                    } else {
                        Log.e(TAG, "Entitlements missing subscriptionToken.")
                    }
                } else {
                    //No hay entitlements
                    Log.e(TAG, "Missing entitlements!.")
                }
                // The listener receives only the first entitlement object, not the whole response,
                // together with the response's "error" object if present.
                mEntitlementsListener.onEntitlementResponse(authorization, jError)
            }
        }
    }

    /**
     * Opens a PlayBillingService and starts a purchase for the given SkuDetails once the service
     * reports a connection.
     */
    private class PurchaseTask(private var activity: Activity?, private val mProductId: SkuDetails?) {
        companion object {
            private const val SLEEP_STEP = 100
            private const val TIMEOUT = 5000
        }

        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                val service = PlayBillingService(
                    activity!!, Cierre.pathRegistroCompra, GRPreferences.getIdGrupo(activity!!),
                    GRPreferences.getAppVersion(activity!!), GRPreferences.getPlazaId(
                        activity!!
                    ), GRID.getStoredGRID(activity), activity!!.packageName
                )
                var timeout: Long = 0
                // Espera a que el servicio se conecte, hasta TIMEOUT ms
                while (!service.isConnected() && timeout < TIMEOUT) {
                    try {
                        delay(SLEEP_STEP.toLong())
                        timeout += SLEEP_STEP.toLong()
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "PurchaseTask: " + e.message)
                    }
                }
                // If the service never connects, the purchase is not attempted and nothing is
                // reported. The activity reference is released afterwards either way.
                if (service.isConnected()) service.purchase(activity!!, mProductId)
                activity = null
            }
        }
    }

    /**
     * Holds state shared across helper instances, because each static entry point builds a fresh
     * helper while the sign-in result is handled through onActivityResult.
     */
    companion object {
        private const val TAG = "SwGHelper"
        private const val RC_SIGN_IN = 4092
        private const val RC_REGISTER_USER = 4093
        private const val RC_ASOCIA_GOOGLE = 4094
        private const val ERROR = "error"
        private const val ERR_CODE = "code"
        private const val ERR_STATUS = "status"
        private const val ERR_MESSAGE = "message"
        private const val ENTITLEMENTS = "entitlements"
        private const val PRODUCTS = "products"
        private const val SUBSCRIPTION_TOKEN = "subscriptionToken"
        private const val EMPTY = ""
        private val sPurchaseProductId: String? = null
        /**
         * Set by verifyAccess and consumed once by startEntitlementTask.
         */
        private var sVerifyEntitlements = false
        /**
         * Pending purchase, kept until a signed-in account lets startPurchaseTaskPlayBilling use
         * it, then cleared.
         */
        private var skuDetails: SkuDetails? = null
        internal var mfpUsuarioslot: String? = null
        /**
         * Used only to show the failure dialog of asociarUsuarioGoogle.
         */
        internal var asociaActivity: Activity? = null

        /**
         * Verifica si tiene acceso.
         *
         * @param activity la actividad a la que retornará el resultado.
         */
        @JvmStatic
        fun verifyAccess(activity: Activity) {
            // The flag is set before getInstance so that, if the sign-in UI is launched, the
            // RC_SIGN_IN result still runs the entitlement check.
            sVerifyEntitlements = true
            val helper = getInstance(activity)
            // Si mGoogleSignInAccount es no nulo continua de otra forma espera a que se haga SignIn
            if (null != helper.mGoogleSignInAccount) {
                // This runs only when a cached account exists. Otherwise the check is left to the
                // sign-in result.
                startEntitlementTask(helper)
            }
        }

        /**
         * Asocia a una cuenta de Grupo|Id a una red social.
         *
         * @param activity la actividad para mostrar el UI.
         * @param fpUsuarioslot FPUsuarioSlot del usuario de Grupo|Id.
         */
        @JvmStatic
        fun asociaGoogle(activity: Activity, fpUsuarioslot: String?) {
            // Both values go into companion state before the sign-in UI opens, because the result
            // handler and the background association read them from there.
            asociaActivity = activity
            val helper = SwGHelper(activity)
            mfpUsuarioslot = fpUsuarioslot
            val signInIntent = helper.mGoogleSignInClient!!.signInIntent
            activity.startActivityForResult(signInIntent, RC_ASOCIA_GOOGLE)
        }

        /**
         * Inicia sesión con google.
         *
         * @param   activity la actividad para mostrar el UI.
         */
        @JvmStatic
        fun signIn(activity: Activity) {
            // Only the client's sign-in intent is used from this helper. The result is handled
            // through onActivityResult.
            val helper = SwGHelper(activity)
            val signInIntent = helper.mGoogleSignInClient!!.signInIntent
            activity.startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        /**
         * Inicia sesión con google.
         *
         * @param   activity la actividad para mostrar el UI.
         */
        @JvmStatic
        fun registerUser(activity: Activity) {
            val helper = SwGHelper(activity)
            val signInIntent = helper.mGoogleSignInClient!!.signInIntent
            activity.startActivityForResult(signInIntent, RC_REGISTER_USER)
        }

        /**
         * Cierra sesión de google.
         *
         * @param   activity actividad para mostrar el UI.
         */
        @JvmStatic
        fun signOut(activity: Activity) {
            val helper = SwGHelper(activity)
            // signOut and revokeAccess return tasks that are not awaited. The stored profile is
            // cleared immediately below, and the listener receives null.
            helper.mGoogleSignInClient?.signOut()
            helper.mGoogleSignInClient?.revokeAccess()
            helper.updateGoogleSignInAccount(null)
        }

        /**
         * With no cached account, this launches sign-in under RC_SIGN_IN and returns a helper
         * whose account is null, so callers must check the account before continuing.
         */
        private fun getInstance(activity: Activity): SwGHelper {
            val helper = SwGHelper(activity)
            helper.mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity)
            if (null == helper.mGoogleSignInAccount) {
                val signInIntent = helper.mGoogleSignInClient!!.signInIntent
                activity.startActivityForResult(signInIntent, RC_SIGN_IN)
            } else {
                helper.updateGoogleSignInAccount(helper.mGoogleSignInAccount)
            }
            return helper
        }

        /**
         * Regresa true si la app esta en version Suscriptores.
         *
         * @param   ctx el contexto de la aplicación.
         * @return  true si la app es Suscriptores, false si no es version Suscriptores.
         */
        @JvmStatic
        fun isSwGVersion(ctx: Context?): Boolean {
            // The app counts as this version when urlAccesoSwg is non-empty after the access data
            // is loaded. Any exception, including a null ctx hitting !!, yields false.
            return try {
                Cierre.recuperarDatosAcceso(ctx!!)
                !Utilities.isNullorEmpty(Cierre.urlAccesoSwg)
            } catch (e: Exception) {
                Log.e(TAG, "isSwGVersion() : " + e.message)
                false
            }
        }

        /**
         * Queues the product. If an account is already cached the purchase starts now. Otherwise
         * the RC_SIGN_IN result starts it.
         */
        fun purchasePlayBilling(activity: Activity, productId: SkuDetails?) {
            skuDetails = productId
            val helper = getInstance(activity)
            if (null != helper.mGoogleSignInAccount) {
                startPurchaseTaskPlayBilling(activity)
            }
        }

        private fun startEntitlementTask(swgHelper: SwGHelper) {
            // The flag is cleared even when the activity has been collected, so that request is
            // dropped rather than retried.
            if (sVerifyEntitlements) {
                val activity = swgHelper.wrActivity.get()
                if (activity != null) EntitlementTask(
                    activity, swgHelper.mGoogleSignInAccount,
                    swgHelper.mEntitlementsListener
                ).start()
                sVerifyEntitlements = false
            }
        }

        private fun startPurchaseTaskPlayBilling(activity: Activity?) {
            // Clearing skuDetails after the start limits each queued product to one purchase
            // attempt.
            if (null != skuDetails && Utilities.isActivityAlive(activity)) {
                PurchaseTask(activity, skuDetails).start()
                skuDetails = null
            }
        }

        /**
         * Runs on IO. It makes sure a tokenApp exists, asks the association service to link the
         * slot to the Google id, and reads the parsed result from key "FB". A null result ends the
         * run silently.
         */
        private fun asociarUsuarioGoogle(context: Context, idGoogle: String?) {
            CoroutineScope(Dispatchers.IO).launch {
                if (Utilities.isNullorEmpty(Cierre.tokenApp)) {
                    CierreApp.existeSubscripcion(context)
                }
                val builder = Uri.Builder()
                builder.appendQueryParameter("fpUsuarioSlot", mfpUsuarioslot)
                builder.appendQueryParameter("tokenForBusiness", idGoogle)
                builder.appendQueryParameter("forzarLigar", "1")
                // encodedQuery gives the form-encoded body. For example, slot "a b" and id "7"
                // produce "fpUsuarioSlot=a%20b&tokenForBusiness=7&forzarLigar=1".
                val body = builder.build().encodedQuery
                val handler = XmlDownloader()
                val currentRed = handler
                    .body(body)
                    .parser(AsociaRedSocialContentHandler())
                    .sync(Cierre.urlAsociaFBSlotPrincipal)["FB"] as AsociaRedSocial?
                if (null != currentRed) {
                    // Status "1" ends the previous session, deletes the token, validates access
                    // again with fresh parameters, stores the new credentials and deletes the
                    // token once more. Any other status shows a dialog instead.
                    if (currentRed.idEstatus == "1") {
                        //Funciono
                        //Quitar la sesion anterior a GRID
                        var params = Net.buildContentValues(
                            "cuenta", "",
                            "password", "",
                            "TokenAPP", Cierre.tokenApp,
                            "IdDispositivo", InfoGR.createDeviceID(context),
                            "IdDispositivo2", InfoGR.createDeviceID2(context),
                            "grid", GRID.getStoredGRID(context)
                        )
                        Log.i(TAG, """
     
     /----------------Parametros-QuitarSesionGrid----------------/
     cuenta: 
     password: 
     TokenAPP: ${Cierre.tokenApp}
     IdDispositivo: ${InfoGR.createDeviceID(context)}
     IdDispositivo2: ${InfoGR.createDeviceID2(context)}
     grid: ${GRID.getStoredGRID(context)}
     """.trimIndent())
                        val quitarSesionGridValues = ValidaAcceso()
                        Net.downloadSyncXML(
                            Cierre.urlQuitarSesion,
                            Xml.Encoding.UTF_8,
                            ValidaAccesoContentHandler(quitarSesionGridValues),
                            params,
                            CierreApp.getUserAgent(context)
                        )
                        Log.i(TAG, """
     
     /* ------------------- quitarSesionGrid ------------------- */
     estatus: ${quitarSesionGridValues.status} - ${quitarSesionGridValues.statusDescription}
     tokenApp: ${quitarSesionGridValues.tokenApp}
     urlEstatus: ${quitarSesionGridValues.urlEstatus}
     userName: ${quitarSesionGridValues.userName}
     diasPorNavegarTrial: ${quitarSesionGridValues.diasPorNavegarTrial}
     appEstatus: ${quitarSesionGridValues.appEstatus}
     noSuscriptor: ${quitarSesionGridValues.noSubscriptor}
     nombreSuscriptor: ${quitarSesionGridValues.nombreSuscriptor}
     valorEncriptado: ${quitarSesionGridValues.valorEncriptado}
     alertaTrial: ${quitarSesionGridValues.alertaTrial}
     usuarioInfostats: ${quitarSesionGridValues.usuarioInfostats}
     estatusCX: ${quitarSesionGridValues.userType} - ${quitarSesionGridValues.userTypeDescription}
     /* ------------------- quitarSesionGrid ------------------- */
     """.trimIndent())
                        //Limpiar el TokenApp
                        Cierre.deleteTokenApp(context)
                        //Volver iniciar sesion con el nuevo usuario
                        params = CierreApp.getValidaAccessoParams(context)
                        val validaAccesoValues = ValidaAcceso()
                        Net.downloadSyncXML(
                            Cierre.urlWSAcceso, Xml.Encoding.UTF_8,
                            ValidaAccesoContentHandler(validaAccesoValues),
                            params,
                            CierreApp.getUserAgent(context)
                        )
                        // The new tokenApp is stored in Cierre before updateCredentials reads the
                        // same response.
                        Cierre.tokenApp = validaAccesoValues.tokenApp
                        Log.i(
                            TAG,
                            "/----------------Parametros-ValidaAccesoInAppAndroidCX---------------/\nContentValues: $params"
                        )
                        Log.i(TAG, "Cierre.getUrlWSAcceso: " + Cierre.urlWSAcceso)
                        Log.i(
                            TAG,
                            """
     
     /* ------------------- ValidaAccesoInAppAndroidCX ------------------- */
     estatus: ${validaAccesoValues.status} - ${validaAccesoValues.statusDescription}
     tokenApp: ${validaAccesoValues.tokenApp}
     urlEstatus: ${validaAccesoValues.urlEstatus}
     userName: ${validaAccesoValues.userName}
     diasPorNavegarTrial: ${validaAccesoValues.diasPorNavegarTrial}
     appEstatus: ${validaAccesoValues.appEstatus}
     noSuscriptor: ${validaAccesoValues.noSubscriptor}
     nombreSuscriptor: ${validaAccesoValues.nombreSuscriptor}
     valorEncriptado: ${validaAccesoValues.valorEncriptado}
     alertaTrial: ${validaAccesoValues.alertaTrial}
     usuarioInfostats: ${validaAccesoValues.usuarioInfostats}
     estatusCX: ${validaAccesoValues.userType} - ${validaAccesoValues.userTypeDescription}
     /* ------------------- ValidaAccesoInAppAndroidCX ------------------- */
     """.trimIndent()
                        )
                        CierreApp.updateCredentials(context, validaAccesoValues)
                        Cierre.deleteTokenApp(context)
                    } else {
                        //! funciono
                        CoroutineScope(Dispatchers.Main).launch {
                            // Builds the dialog argument from the result URL and the status. For
                            // example, base "res" with status "2" gives "res?estatus=2". The
                            // dialog runs on the main dispatcher because it touches UI.
                            val mensaje =
                                Cierre.urlAmResultado.toString() + "?estatus=" + currentRed.idEstatus
                            CierreApp.showCierreDialog(
                                asociaActivity!!,
                                mensaje,
                                false,
                                false,
                                false
                            )
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun savePurchaseAsyncPlayBilling(ctx: Context, purchase: Purchase?, productId: String?) {
            // Builds a body only when the purchase and its orderId are non-null. Otherwise null is
            // passed, and savePurchaseSwG resends the stored pending body.
            CoroutineScope(Dispatchers.IO).launch {
                var jBody: JSONObject? = null
                if (null != purchase && null != purchase.orderId) {
                    val orderId = purchase.orderId
                    val packageName = purchase.packageName
                    // Converts the numbers to text. For example, purchaseTime 123 becomes "123"
                    // and purchaseState 1 becomes "1".
                    val purchaseTime = purchase.purchaseTime.toString() + EMPTY
                    val purchaseState = purchase.purchaseState.toString() + EMPTY
                    val payLoad = purchase.developerPayload
                    val purchaseToken = purchase.purchaseToken
                    jBody = buildPurchaseParams(
                        ctx,
                        orderId,
                        packageName,
                        productId,
                        purchaseTime,
                        purchaseState,
                        payLoad,
                        purchaseToken,
                    )
                }
                savePurchaseSwG(ctx, jBody)
            }
        }

        /**
         * The profile fields come from the preferences written by updateGoogleSignInAccount, so
         * they are empty unless sign-in has happened. org.json's put with a null value removes the
         * key, so a null argument leaves that field out of the body.
         */
        internal fun buildPurchaseParams(
            ctx: Context,
            orderId: String?,
            packageName: String?,
            productId: String?,
            purchaseTime: String?,
            purchaseState: String?,
            payLoad: String?,
            purchaseToken: String?,
        ): JSONObject? {
            var jBody: JSONObject? = null
            try {
                jBody = JSONObject()
                jBody.put("orderId", orderId)
                jBody.put("packageName", packageName)
                jBody.put("productId", productId)
                jBody.put("purchaseTime", purchaseTime)
                jBody.put("purchaseState", purchaseState)
                jBody.put("payLoad", payLoad)
                jBody.put("token", purchaseToken)
                jBody.put("profileId", GRPreferences.getProfileData(ctx, "idProfile"))
                jBody.put("email", GRPreferences.getProfileData(ctx, "emailProfile"))
                jBody.put("name", GRPreferences.getProfileData(ctx, "nameProfile"))
                jBody.put("idApp", GRPreferences.getIdGrupo(ctx))
                jBody.put("version", GRPreferences.getAppVersion(ctx))
                Log.i(TAG, "buildPurchaseParams() crea jBody: $jBody")
            } catch (e: JSONException) {
                Log.e(TAG, "buildPurchaseParams(): " + e.message)
            }
            return jBody
        }

        /**
         * A null body loads the stored one. The default "{}" has length 0, so nothing is sent and
         * no access revalidation runs. The server reply is expected to hold a "d" key whose text
         * is a JSON array, and the first element's MensajeError decides the outcome.
         */
        internal fun savePurchaseSwG(context: Context, body: JSONObject?) {
            try {
                Cierre.recuperarDatosAcceso(context)
                val savePurchaseUrl = Cierre.urlSavePurchaseSwg
                val jResponse = JSONObject()
                val jBody = body ?: JSONObject(getPurchasePreferences(context))
                Log.i(TAG, "savePurchaseSwG(): request $savePurchaseUrl - $jBody")
                if (jBody.length() > 0) {
                    Net.downloadSyncJSON(savePurchaseUrl, jBody, jResponse)
                    Log.i(TAG, "savePurchaseSwG(): jResponse : $jResponse")
                    var error = EMPTY
                    if (jResponse.length() > 0) {
                        // A non-empty reply without a "d" key makes this throw JSONException. The
                        // rest of the method is then skipped, and the body is neither cleared nor
                        // stored.
                        val respArray = JSONArray(jResponse["d"].toString())
                        val respObj = respArray.getJSONObject(0)
                        error = respObj.optString("MensajeError")
                    }
                    // && binds tighter than ||, so the pending body is cleared when the reply is
                    // non-empty with no error, or whenever the body's email is empty. A body with
                    // no "email" key at all throws JSONException here.
                    if (jResponse.length() != 0 && Utilities.isNullorEmpty(error) || Utilities.isNullorEmpty(jBody["email"].toString())) {
                        // getTicketIdFromResponse returns an empty string when the reply carries
                        // no usable ticket, so an empty ticket can be saved.
                        Cierre.saveTicket(context, getTicketIdFromResponse(jResponse))
                        Log.i(TAG, "savePurchaseSwG(): Elimina body de preferencias :: $jBody")
                        savePurchasePreferences(context, JSONObject())
                    } else {
                        Log.i(TAG, "savePurchaseSwG(): Guarda body en preferencias :: $jBody")
                        // Stores the body for a later retry, using the same preference file and
                        // key as savePurchasePreferences.
                        val editor = context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE).edit()
                        editor.putString("bodyPost", jBody.toString())
                        editor.apply()
                    }
                    val credentials = Cierre.getCredentials(context)
                    // userType 3 takes the reassign-validation path, and every other value takes
                    // the standard validation. Both run after every non-empty body is sent.
                    if (credentials.userType == 3) {
                        Log.w(TAG, "* Usuario registrado, llama a : CierreApp.validarAccesoReasignaRegAsync()")
                        CierreApp.validarAccesoReasignaRegAsync(context, false)
                    } else {
                        Log.w(TAG, "* Usuario NO registrado, llama a : CierreApp.validarAccesoAsync(context, false);")
                        CierreApp.validarAccesoAsync(context, false)
                    }
                }
                Log.i(TAG, "savePurchaseSwG(): response $jResponse")
            } catch (e: JSONException) {
                Log.e(TAG, "savePurchaseSwG(): " + e.message)
            }
        }

        fun getPurchasePreferences(context: Context): String? {
            // Returns "{}" when nothing is stored, so JSONObject parses it into an empty body.
            return context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE).getString("bodyPost", "{}")
        }

        /**
         * Saving an empty JSONObject writes "{}", which is how the pending purchase is cleared.
         */
        fun savePurchasePreferences(context: Context, jBody: JSONObject) {
            Log.i(TAG, "savePurchasePreferences(): Guarda body en preferencias :: $jBody")
            val editor = context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE).edit()
            editor.putString("bodyPost", jBody.toString())
            editor.apply()
        }

        private fun getTicketIdFromResponse(jResponse: JSONObject): String {
            var ticketId = EMPTY
            try {
                // Reads "TicketId" from the first element of the array held under "d". Any parse
                // failure or missing key returns an empty string.
                val respArray = JSONArray(jResponse["d"].toString())
                val respObj = respArray.getJSONObject(0)
                ticketId = respObj.optString("TicketId")
                Log.i(TAG, "getTicketIdFromResponse() TicketId: $ticketId")
            } catch (e: JSONException) {
                Log.e(TAG, "getTicketIdFromResponse() JSONException: " + e.message)
            } catch (ex: Exception) {
                Log.e(TAG, "getTicketIdFromResponse() Exception:" + ex.message)
            }
            return ticketId
        }

        /**
         * Subscribe with google PlayBilling
         */
        @JvmStatic
        fun subscribe(activity: Activity, strProductIds: String?) {
            // If an account is cached, it signs out and revokes access first. The account read
            // before that is still passed to showSubscription, because signOut clears a different
            // helper instance.
            val helper = SwGHelper(activity)
            helper.mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity)
            if (null != helper.mGoogleSignInAccount) {
                signOut(activity)
            }
            SwGDialogFragment.showSubscription(activity, strProductIds, helper.mGoogleSignInAccount)
        }
    }
}
