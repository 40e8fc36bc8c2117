/*
 * Runs Facebook login through the SDK's LoginManager, then fetches the user's profile with a Graph
 * "me" request and passes it to the app's sign-in, registration or account-linking flow. Each
 * companion entry point builds a fresh helper, sets the request code that picks the flow, and
 * starts a web-only login. The SDK reports back through the callback registered in init, which
 * fires only if the host activity forwards its results to onActivityResult. Because the callback
 * manager is a companion field, each new helper replaces it. On success the profile is stored in
 * Cierre and preferences before the flow branch runs.
 */
package com.tallevel.grdroid.cierre

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Xml
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.objects.AsociaRedSocial
import com.tallevel.grdroid.objects.UserDataFacebook
import com.tallevel.grdroid.parsers.AsociaRedSocialContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import java.lang.ref.WeakReference

class FBHelper(
    activity: Activity
) {
    /**
     * updateFBSignInAccount dereferences this with !!, so the activity must still be reachable
     * when the Graph response arrives.
     */
    private val wrActivity: WeakReference<Activity> = WeakReference(activity)
    private val manager: LoginManager = LoginManager.getInstance()
    private val PERMISOS: List<String> = listOf("public_profile", "email")
    /**
     * Set by the companion factories after construction and before logIn. With the default 0, no
     * branch in RC_ACTION matches, so the profile is stored but no flow runs.
     */
    private var reqCode: Int = 0
    /**
     * Only the linking flow reads this, sending it as the fpUsuarioSlot parameter. It stays null
     * unless asociaFB sets it.
     */
    private var fpUsuarioslot: String? = null

    init {
        // Assigns the shared companion field, so constructing any helper, including in signOut,
        // replaces the manager that onActivityResult forwards to. Only the most recent helper's
        // callback gets results.
        callbackManager = CallbackManager.Factory.create()
        manager.setLoginBehavior(LoginBehavior.WEB_ONLY)
        manager.registerCallback(callbackManager, object: FacebookCallback<LoginResult>{
            @SuppressLint("LogNotTimber")
            override fun onSuccess(loginResult: LoginResult) {
                val TAGMR = "registerCallback() "
                Log.i(TAG, TAGMR + "onSuccess()")
                // With a null token nothing follows: no Graph request and no RC_ACTION.
                if (loginResult.accessToken != null) {
                    Log.d(TAG, "manager.registerCallback onSuccess() getUserId: " + loginResult.accessToken!!.userId)
                    Log.d(TAG, "manager.registerCallback onSuccess() getApplicationId: " + loginResult.accessToken!!.applicationId)
                    // The lambda runs when the Graph response arrives. It passes the constructor's
                    // activity, held strongly here, as asociaActivity.
                    val request = GraphRequest.newMeRequest(loginResult.accessToken) { `object`, _ ->
                        val TAGGQ = "GraphRequest onCompleted() "
                        // Stays null when the response has no JSON object. RC_ACTION still runs,
                        // and updateFBSignInAccount then stores empty strings and a null photo.
                        var userDataFacebook: UserDataFacebook? = null
                        if (`object` != null) {
                            userDataFacebook = UserDataFacebook()
                            // A missing key yields "". If a getString throws, the fields set
                            // before it keep their values and the partly filled object is still
                            // passed on.
                            try {
                                userDataFacebook.profileID = if (`object`.has("id")) `object`.getString("id") else ""
                                userDataFacebook.name = if (`object`.has("name")) `object`.getString("name") else ""
                                userDataFacebook.firstName = if (`object`.has("first_name")) `object`.getString("first_name") else ""
                                userDataFacebook.lastName = if (`object`.has("last_name")) `object`.getString("last_name") else ""
                                userDataFacebook.email = if (`object`.has("email")) `object`.getString("email") else ""
                                userDataFacebook.tokenForBusiness = if (`object`.has("token_for_business")) `object`.getString("token_for_business") else ""
                                userDataFacebook.profilePicture =
                                    if (userDataFacebook?.profileID?.isNotEmpty() == true) "https://graph.facebook.com/${userDataFacebook.profileID}/picture?width=50&height=50" else ""
                            } catch (e: JSONException) {
                                Log.e(TAG, TAGGQ + e.message)
                            }
                        }
                        RC_ACTION(reqCode, userDataFacebook, activity)
                    }
                    val parameters = Bundle()
                    // token_for_business must be requested because it becomes Cierre.idProfile and
                    // the token sent when linking.
                    parameters.putString("fields", "id,name,first_name,last_name,email,token_for_business")
                    request.parameters = parameters
                    request.executeAsync()
                }
            }

            override fun onError(exception: FacebookException) {
                // Clears the current token so a failed login leaves no session. RC_ACTION is not
                // called, so the stored profile is unchanged.
                AccessToken.setCurrentAccessToken(null)
                Log.e(TAG, "manager.registerCallback onError()! ${exception.message}")
            }

            override fun onCancel() {
                // Same handling as onError: the token is cleared and the stored profile is left as
                // it was.
                AccessToken.setCurrentAccessToken(null)
                Log.e(TAG, "manager.registerCallback onCancel()! ")
            }
        })
    }

    @SuppressLint("LogNotTimber")
    private fun RC_ACTION(reqCode: Int, userDataFacebook: UserDataFacebook?, asociaActivity: Activity) {
        val TAGACTION = "onActivityResult() "
        // The profile is stored before branching, so every flow sees the updated Cierre and
        // preference values.
        updateFBSignInAccount(userDataFacebook)
        // The last argument of saveUserDataFB: 0 for sign in, 1 for user registration
        if (reqCode == RC_SIGN_IN) {
            Log.i(TAG, TAGACTION + "SignIn Facebook.")
            CierreApp.saveUserDataFB(wrActivity.get(), userDataFacebook, 0)
        } else if (reqCode == RC_REGISTER_USER) {
            Log.i(TAG, TAGACTION + "Registra usuario Facebook.")
            CierreApp.saveUserDataFB(wrActivity.get(), userDataFacebook, 1)
        } else if (reqCode == RC_ASOCIA_FB){
            Log.i(TAG, TAGACTION + "Asocia usuario a Facebook.")
            CierreApp.saveUserDataFB(wrActivity.get(), userDataFacebook, 0)
            // A null profile or token sends an empty tokenForBusiness.
            asociaUsuarioFB(userDataFacebook?.tokenForBusiness ?: EMPTY, asociaActivity)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun asociaUsuarioFB(tokenForBusiness: String, asociaActivity: Activity) {
        val context =  asociaActivity.applicationContext
        // The network calls below are synchronous, so they run on the IO dispatcher. The scope is
        // not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            // A tokenApp is obtained first when none exists, since later requests send
            // Cierre.tokenApp.
            if(Utilities.isNullorEmpty(Cierre.tokenApp)){
                CierreApp.existeSubscripcion(context)
            }
            val builder: Uri.Builder = Uri.Builder()
            builder.appendQueryParameter("fpUsuarioSlot", fpUsuarioslot)
            builder.appendQueryParameter("tokenForBusiness", tokenForBusiness)
            builder.appendQueryParameter("forzarLigar", "1")
            // This becomes the form-encoded request body, shaped like
            // fpUsuarioSlot=...&tokenForBusiness=...&forzarLigar=1.
            val urlEncodedQuery =  builder.build().encodedQuery
            // The handler's result is keyed "FB". When it is null, nothing further happens and no
            // dialog appears.
            val socialAux =  XmlDownloader().body(urlEncodedQuery).parser(AsociaRedSocialContentHandler())
                .sync(Cierre.urlAsociaFBSlotPrincipal).get("FB") as AsociaRedSocial?
            if(socialAux != null) {
                // Status "1" closes the grid session and revalidates access. Any other status is
                // shown to the user in a dialog.
                when (socialAux.idEstatus) {
                    "1"-> {
                        // The account and password are sent blank. The request identifies the
                        // session by tokenApp, both device IDs and the stored GRID.
                        val values: ContentValues? =
                            Net.buildContentValues(
                                "cuenta", "",
                                "password", "",
                                "TokenAPP", Cierre.tokenApp,
                                "IdDispositivo", InfoGR.createDeviceID(context),
                                "IdDispositivo2", InfoGR.createDeviceID2(context),
                                "grid", GRID.getStoredGRID(
                                    context
                                )
                            )
                        // Sensitive values are masked with *** in the log.
                        Log.i(TAG,
                                "/----------------Parametros-QuitarSesionGrid----------------/\n"+
                                "cuenta: " + "" +
                                "\npassword: " + "" +
                                "\nTokenAPP: ***" +
                                "\nIdDispositivo: ***" +
                                "\nIdDispositivo2: ***" +
                                "\ngrid: ***")
                        val quitarSesionGrid = ValidaAcceso()
                        Net.downloadSyncXML(Cierre.urlQuitarSesion, Xml.Encoding.UTF_8,
                            ValidaAccesoContentHandler(quitarSesionGrid), values,
                            CierreApp.getUserAgent(context))
                        Log.i(TAG, "\n/* ------------------- quitarSesionGrid ------------------- */\n" +
                                "estatus: " + quitarSesionGrid.status + " - " + quitarSesionGrid.statusDescription +
                                "\ntokenApp: ***" +
                                "\nurlEstatus: " + quitarSesionGrid.urlEstatus +
                                "\nuserName: " + quitarSesionGrid.userName +
                                "\ndiasPorNavegarTrial: " + quitarSesionGrid.diasPorNavegarTrial +
                                "\nappEstatus: " + quitarSesionGrid.appEstatus +
                                "\nnoSuscriptor: " + quitarSesionGrid.noSubscriptor +
                                "\nnombreSuscriptor: " + quitarSesionGrid.nombreSuscriptor +
                                "\nvalorEncriptado: " + quitarSesionGrid.valorEncriptado +
                                "\nalertaTrial: " + quitarSesionGrid.alertaTrial +
                                "\nusuarioInfostats: " + quitarSesionGrid.usuarioInfostats +
                                "\nestatusCX: " + quitarSesionGrid.userType + " - " + quitarSesionGrid.userTypeDescription +
                                "\n/* ------------------- quitarSesionGrid ------------------- */")
                        // The order is: close the grid session with the current token, delete the
                        // token, validate access, store the returned credentials, then delete the
                        // token again.
                        Cierre.deleteTokenApp(context)
                        val contentValues = CierreApp.getValidaAccessoParams(context)
                        val validaAcceso = ValidaAcceso()
                        Net.downloadSyncXML(Cierre.urlWSAcceso, Xml.Encoding.UTF_8,
                            ValidaAccesoContentHandler(validaAcceso), contentValues,
                            CierreApp.getUserAgent(context))
                        // The new tokenApp from the validation response is stored in Cierre before
                        // updateCredentials runs.
                        Cierre.tokenApp = validaAcceso.tokenApp
                        Log.i(TAG, " /----------------"+
                                "ParametroFs-ValidaAccesoInAppAndroidCX---------------/" +
                                "\nContentValues: ***")
                        Log.i(TAG, "Cierre.getUrlWSAcceso: " + Cierre.urlWSAcceso)
                        Log.i(TAG, "\n/* ------------------- ValidaAccesoInAppAndroidCX ------------------- */\n" +
                                "estatus: " + validaAcceso.status + " - " + validaAcceso.statusDescription +
                                "\ntokenApp: ***" +
                                "\nurlEstatus: " + validaAcceso.urlEstatus +
                                "\nuserName: " + validaAcceso.userName +
                                "\ndiasPorNavegarTrial: " + validaAcceso.diasPorNavegarTrial +
                                "\nappEstatus: " + validaAcceso.appEstatus +
                                "\nnoSuscriptor: " + validaAcceso.noSubscriptor +
                                "\nnombreSuscriptor: " + validaAcceso.nombreSuscriptor +
                                "\nvalorEncriptado: " + validaAcceso.valorEncriptado +
                                "\nalertaTrial: " + validaAcceso.alertaTrial +
                                "\nusuarioInfostats: " + validaAcceso.usuarioInfostats +
                                "\nestatusCX: " + validaAcceso.userType + " - " + validaAcceso.userTypeDescription +
                                "\n/* ------------------- ValidaAccesoInAppAndroidCX ------------------- */")
                        CierreApp.updateCredentials(context, validaAcceso)
                        // Runs after updateCredentials, so Cierre.tokenApp is deleted again once
                        // the credentials are saved.
                        Cierre.deleteTokenApp(context)
                    }
                    else -> {
                        // The dialog is UI work, so it is launched on Main. For example, status
                        // "3" opens urlAmResultado + "?estatus=3".
                        CoroutineScope(Dispatchers.Main).launch {
                            CierreApp.showCierreDialog(asociaActivity,
                                Cierre.urlAmResultado + "?estatus=" + socialAux.idEstatus,
                                false, false, false)
                        }
                    }
                }
            }
        }

    }

    @SuppressLint("LogNotTimber")
    private fun updateFBSignInAccount(userDataFacebook: UserDataFacebook?) {
        val TAGMFBAccount = "updateFBSignInAccount() "
        Log.i(TAG, TAGMFBAccount + "userDataFacebook: " + userDataFacebook)
        // When called with null, as signOut does, the id, name and email become "" in both Cierre
        // and preferences, and the photo becomes null.
        Cierre.idProfile = userDataFacebook?.tokenForBusiness ?: ""
        GRPreferences.setProfileData(wrActivity.get()!!, "idProfile", userDataFacebook?.tokenForBusiness ?: "")
        Log.i(TAG, TAGMFBAccount + "Cierre.getIdProfile(): " + Cierre.idProfile)
        Cierre.setNameProfile(userDataFacebook?.name ?: "")
        GRPreferences.setProfileData(wrActivity.get()!!, "nameProfile", userDataFacebook?.name ?: "")
        Cierre.setEmailProfile(userDataFacebook?.email ?: "")
        GRPreferences.setProfileData(wrActivity.get()!!, "emailProfile", userDataFacebook?.email ?: "")
        // A profile without an id gives Uri.parse(""), an empty Uri rather than null.
        Cierre.urlPhotoProfile = if (userDataFacebook != null) Uri.parse(userDataFacebook.profilePicture) else null
    }

    companion object {
        private const val TAG = "FBHelper"
        /**
         * These codes only select the branch in RC_ACTION and are never passed to the SDK.
         */
        private const val RC_SIGN_IN = 4092
        private const val RC_REGISTER_USER = 4093
        private const val RC_ASOCIA_FB = 4094
        private const val EMPTY = ""

        /**
         * Shared by all instances. It stays null until the first helper is constructed.
         */
        private var callbackManager: CallbackManager? = null

        @JvmStatic
        fun registerUser(activity: Activity) {
            // logIn only starts the web login. The result comes back later through
            // onActivityResult and the callback registered in init.
            val helper = FBHelper(activity)
            helper.reqCode = RC_REGISTER_USER
            helper.wrActivity.get()?.let { helper.manager.logIn(it, helper.PERMISOS) }
        }

        @JvmStatic
        fun signIn(activity: Activity) {
            val helper = FBHelper(activity)
            helper.reqCode = RC_SIGN_IN
            helper.wrActivity.get()?.let { helper.manager.logIn(it, helper.PERMISOS) }
        }

        @JvmStatic
        fun asociaFB(activity: Activity, fpUsuarioslot: String?) {
            val helper = FBHelper(activity)
            // Must be set before logIn, because asociaUsuarioFB reads it only after the login and
            // Graph request finish.
            helper.fpUsuarioslot = fpUsuarioslot
            helper.reqCode = RC_ASOCIA_FB
            helper.wrActivity.get()?.let { helper.manager.logIn(it, helper.PERMISOS) }
        }

        @JvmStatic
        fun signOut(activity: Activity) {
            // The helper is built only to reach the manager, and building it also replaces the
            // shared callbackManager. Its weak reference is cleared once the profile is reset.
            val helper = FBHelper(activity)
            helper.manager.logOut()
            helper.updateFBSignInAccount(null)
            helper.wrActivity.clear()
        }

        @SuppressLint("LogNotTimber")
        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Does nothing until a helper has been constructed. Results go only to the callback of
            // the last helper built.
            if (callbackManager != null) {
                Log.i(TAG, "onActivityResult() requestCode: $requestCode resultCode: $resultCode")
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
