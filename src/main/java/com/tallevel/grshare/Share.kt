/*
 * Shares content held in a Bundle through Facebook, Twitter, e-mail, WhatsApp, the system chooser,
 * a comment-report service or a folder callback. getInstance builds a Share, stores it in INSTANCE
 * and starts the button-config download through hasConfigs. share() downloads the per-network
 * SocialConfig list and opens ComunidadesActivity. shareBy puts the activity and content on
 * INSTANCE, downloads again and calls execute, which sends to one channel and then calls finish.
 * Each sender uses the downloaded config, with placeholders filled by formatConfig, and falls back
 * to plain Bundle fields when there is none. The companion methods act on INSTANCE and do nothing,
 * or return empty, until getInstance has run.
 */
package com.tallevel.grshare

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.util.Xml
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

/**
 * Both arguments may be null: a null keys keeps the current value, and a null config leaves
 * shareConfig unset, so later download URLs get the text "null" where config values would go.
 */
class Share(config: ShareConfigs?, keys: Keys?) {
    private val EMPTY = ""
    /**
     * formatConfig treats the span from the first occurrence of this to the first CLOSE_KEY as one
     * placeholder.
     */
    private val OPEN_KEY = "["
    private val CLOSE_KEY = "]"
    private val PKG_WHATSAPP = "com.whatsapp"
    private val PKG_FACEBOOK = "com.facebook.katana"
    private val PKG_TWITTER = "com.twitter.android"
    private val URL_PLAY_STORE = "https://play.google.com/store/apps/details?id="
    /**
     * Name of the private SharedPreferences file that saveAccessToken writes and
     * isTwitterConnected reads.
     */
    private val PREFERENCE_NAME = "twitter_oauth"
    val PREF_KEY_SECRET = "oauth_token_secret"
    val PREF_KEY_TOKEN = "oauth_token"
    val USER_PIC = "tw_user_pic"
    /**
     * Query parameter that saveAccessToken reads from the Twitter callback Uri.
     */
    private val IEXTRA_OAUTH_VERIFIER = "oauth_verifier"
    private val MIME_TYPE_TP = "text/plain"
    private val MIME_TYPE_IMG = "image/*"
    private val EMAIL_TYPE = "message/rfc822"
    private val IMAGE_TYPE = "image/jpeg"
    private val EMAIL_PROTOCOL = "Email:"
    private val FILE_PROTOCOL = "file://"

    /**
     * Placeholders recognised in downloaded config text, matched by index to KEYS_WS_FORMATS; for
     * example "[titulo]" at index 0 is filled from KEY_TITLE and "[urlconcentradora]" at index 7
     * from KEY_URLMARCA. Both arrays must keep the same length and order.
     */
    private val TAGS_WS_FORMATS = arrayOf(
            "[titulo]",
            "[resumen]",
            "[contenido]",
            "[urlimagen]",
            "[urlcompartir]",
            "[nombreapp]",
            "[urlfuente]",
            "[urlconcentradora]"
    )

    /**
     * Bundle keys for TAGS_WS_FORMATS, read at the same index; formatConfig relies on this
     * pairing.
     */
    private val KEYS_WS_FORMATS = arrayOf(
            KEY_TITLE,
            KEY_RESUME,
            KEY_CONTENT,
            KEY_IMGURL,
            KEY_URLSHARE,
            KEY_APPNAME,
            KEY_APPURL,
            KEY_URLMARCA
    )

    /**
     * Angle-bracket tags paired by index with KEYS_FORMATS, in the same way as the square-bracket
     * pair above.
     */
    private val TAGS_FORMATS = arrayOf(
            "<titulo>",
            "<resumen>",
            "<contenido>",
            "<appurl>",
            "<appdown>",
            "<appname>",
            "<extra1>",
            "<extra2>",
            "<extra3>",
            "<extra4>",
            "<extra5>"
    )

    private val KEYS_FORMATS = arrayOf(
            "androidx.browser.browseractions.TITLE",
            KEY_RESUME,
            KEY_CONTENT,
            KEY_APPURL,
            KEY_APPDOWNLOAD,
            KEY_APPNAME,
            KEY_EXTRA1,
            KEY_EXTRA2,
            KEY_EXTRA3,
            KEY_EXTRA4,
            KEY_EXTRA5
    )

    /**
     * Holds the config passed to the constructor; it supplies the web-service base URL, product,
     * app id, version, timeout and the config XML URL.
     */
    private var shareConfig: ShareConfigs? = null
    /**
     * The content being shared. share() and shareBy replace it on each call, and every sender and
     * formatConfig reads from it.
     */
    private var shareContent: Bundle? = null
    var keys: Keys? = null
    /**
     * Configs downloaded for the current share. share() and shareBy reset it to an empty list
     * before each download, and findSocialConfig fills it lazily when it is null.
     */
    var socialConfigs: MutableList<SocialConfig>? = null
    var twitter: Twitter? = null
    /**
     * Set while hasConfigs has a config XML download in flight, so that repeated calls do not
     * start a second download.
     */
    var downloading = false
    /**
     * When true, hasConfigs downloads again even if configs is already filled; it is cleared only
     * after a download reports success.
     */
    private var forceRefresh = false
    /**
     * Share channel chosen in shareBy, passed back to OnShareListener.onShare by finish.
     */
    private var shareSelected = 0
    /**
     * Path segment of the web-service URL, set by setShareTypeName; "todas/" until a non-negative
     * share type is given.
     */
    private var shareTypeName: String = "todas/"
    var folderCallback: OnMyFolderClick? = null
    /**
     * Set by shareBy so that finish keeps the calling activity open and still notifies the
     * listener.
     */
    private var dontClose = false
    private var shareAct: Activity? = null
    private var callback: OnShareListener? = null
    /**
     * Button definitions parsed from the config XML, keyed by the ConfigParser.TAGS_CONTENT entry
     * of each content type; read by getButtons.
     */
    private var configs: HashMap<String, MutableList<ContentValues>>? = null

    init {
        // The elvis operator keeps the existing keys when null is passed, which at construction
        // time is the property's own null default.
        this.keys = keys ?: this.keys
        if (config != null) {
            // A new or different share version forces the configs to be downloaded again.
            if (shareConfig?.shareVersion == null || !shareConfig?.shareVersion.equals(config.shareVersion, ignoreCase = true)) {
                // shareConfig is still null when this init block runs, because its initializer
                // comes first, so any non-null config sets forceRefresh here.
                forceRefresh = true
            }
            shareConfig = config
        }
        // This runs during construction, when INSTANCE still points at the previous Share (or is
        // null). For that reason getInstance calls hasConfigs again after storing the new object.
        hasConfigs()
    }

    private fun isFacebookLoggedIn(): Boolean {
        // Logged in means the SDK holds a current token that has not expired. A missing token and
        // an expired one both send the caller through the login flow.
        val accessToken = AccessToken.getCurrentAccessToken()
        return accessToken != null && !accessToken.isExpired
    }

    private fun findSocialConfig(type: SocialConfig.SHARE_TYPE): SocialConfig? {
        Log.d(TAG, "findSocialConfig()  type.name: ${type.name}")
        // Downloads synchronously on the calling thread when share() or shareBy has not filled the
        // list yet.
        if (socialConfigs == null) {
            socialConfigs = ArrayList()
            downloadConfigs(socialConfigs!!)
        }
        // Returns the first config whose type matches, or null. A null result makes every sender
        // fall back to values taken straight from shareContent.
        socialConfigs?.let { configs ->
            for (configuracion in configs) {
                if (configuracion.type == type) {
                    return configuracion
                }
            }
        }
        return null
    }

    private fun facebookLoginCallback() {
        // Forces web-based login. On success, or when already logged in, this posts and then calls
        // finish. Cancel and error only clear the current token, so finish is not called on those
        // paths.
        val callbackManager: CallbackManager = CallbackManager.Factory.create()
        val fbLoginManager: LoginManager = LoginManager.getInstance()
        fbLoginManager.setLoginBehavior(LoginBehavior.WEB_ONLY)
        fbLoginManager.registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        Log.i(TAG, "registerCallback() onSuccess()")
                        Log.i(TAG, "manager.registerCallback onSuccess() getUserId: ${loginResult.accessToken.userId}")
                        Log.i(TAG, "manager.registerCallback onSuccess() getApplicationId: ${loginResult.accessToken.applicationId}")
                        postFacebook()
                        finish()
                    }

                    override fun onCancel() {
                        // Clearing the token makes the next isFacebookLoggedIn return false, so
                        // the next attempt starts a fresh login.
                        AccessToken.setCurrentAccessToken(null)
                        Log.e(TAG, "manager.registerCallback onCancel()! ")
                    }

                    override fun onError(exception: FacebookException) {
                        AccessToken.setCurrentAccessToken(null)
                        Log.e(TAG, "manager.registerCallback onError()! " + exception.message)
                    }
                })

        if (isFacebookLoggedIn()) {
            val accessTocken: AccessToken? = AccessToken.getCurrentAccessToken()
            Log.i(TAG, "facebookLoginCallback() call : postFacebook() ")
            Log.i(TAG, "facebookLoginCallback getUserId: ${accessTocken?.userId}")
            Log.i(TAG, "facebookLoginCallback getApplicationId: ${accessTocken?.applicationId}")
            postFacebook()
            finish()
        } else {
            Log.i(TAG, "facebookLoginCallback() call : manager.logIn() ")
            val permissions = listOf("public_profile", "email")

            // Login needs an AppCompatActivity. Without a shareAct nothing happens, and no post or
            // finish follows.
            shareAct?.let { act ->
                fbLoginManager.logIn(act as AppCompatActivity, callbackManager, permissions)
            }

        }
    }

    /**
     * Dispatches on a SHARE_* value and does nothing when no activity has been set by shareBy.
     * Each branch calls finish except Facebook, whose finish comes from facebookLoginCallback once
     * it has posted. Unknown values run no branch and do not finish.
     */
    fun execute(shareType: Int) {
        if (shareAct != null) {
            when (shareType) {
                SHARE_FACEBOOK -> {
                    facebookLoginCallback()
                }
                SHARE_TWITTER -> {
                    sendTweet()
                    finish()
                }
                SHARE_EMAIL -> {
                    sendEmail()
                    finish()
                }
                SHARE_WHATSAPP -> {
                    sendWhatsapp()
                    finish()
                }
                SHARE_OTHER, SHARE_HANGOUTS -> {
                    sendGeneric()
                    finish()
                }
                SHARE_REPORT_COMMENTS ->{
                    Log.d(TAG, "Report comments! :-)")
                    reportComments()
                    finish()
                }
                SHARE_MYFOLDER -> {
                    // Passes the content id to the folder callback, or null when the Bundle has no
                    // KEY_ID.
                    folderCallback?.saveMyFolder(shareContent?.getString(KEY_ID))
                    finish()
                }
            }
            // The folder callback is dropped after every execute, so a later share must supply it
            // again.
            folderCallback = null
        }
    }

    fun finish() {
        // When the activity is closed, callback is cleared before the notification line below, so
        // onShare only fires when dontClose is set or there is no activity.
        if (shareAct != null) {
            if (!dontClose) {
                shareAct?.finish()
                callback = null
            }
        }
        callback?.onShare(shareSelected)
    }

    /**
     * Fills sc in place from the web service and returns true only when the request, the XML parse
     * and placeholder formatting all succeeded. Any exception is logged and gives false, and the
     * connection is always released in finally.
     */
    fun downloadConfigs(sc: MutableList<SocialConfig>): Boolean {
        val urlStr = getWSUrl()
        Log.d(TAG, "downloadConfigs() url $urlStr")
        var isOk = false
        var con: HttpURLConnection? = null
        // KEY_TIPOWSS is the last URL segment. A missing value appends "null" and a zero appends
        // "0", so for example ".../whatsapp/prod/android/null" skips the request and returns
        // false.
        if (!urlStr.endsWith("android/0") && !urlStr.endsWith("android/null")) {
            try {
                val cv: ContentValues = Util.buildContentValues("", getRequestParams())
                // This uses shareConfig!!, so a Share built without a config throws here; the
                // catch below turns that into a false result.
                con = Util.getConnection(urlStr, cv, null, "application/xml; charset=utf-8", shareConfig!!.share_timeout)
                Xml.parse(con?.inputStream, Xml.Encoding.UTF_8, ShareServiceParser(sc))
                // Placeholders are filled right after parsing, so every later reader of the
                // SocialConfig fields sees final text.
                formatConfigs(sc)
                isOk = true
            } catch (ex: Exception) {
                Log.e(TAG, "Ex contacting ws share " + ex.message)
            } finally {
                Util.disconnect(con)
            }
        }
        return isOk
    }

    /**
     * Fills placeholders in the text fields of every config that formatConfig handles, using the
     * current shareContent.
     */
    private fun formatConfigs(sc: MutableList<SocialConfig>) {
        for (config in sc) {
            config.title = formatConfig(config.title)
            config.content = formatConfig(config.content)
            config.domain = formatConfig(config.domain)
            config.urlImg = formatConfig(config.urlImg)
            config.urlShare = formatConfig(config.urlShare)
            config.filePath = formatConfig(config.filePath)
        }
    }

    /**
     * Repeatedly takes the first "[" and first "]" and replaces that span. A known tag such as
     * "[titulo]" becomes its KEYS_WS_FORMATS value, or empty text when missing. Any other tag
     * "[x]" becomes the Bundle value of "SHARE_EXTRA_x" if that key exists, and is otherwise
     * deleted. For example, "Lee [titulo] [x]" with SHARE_TITLE="Hola" and no SHARE_EXTRA_x gives
     * "Lee Hola ". The loop ends once no "[" and "]" pair remains; a null input gives "".
     */
    private fun formatConfig(content: String?): String {
        val builder = StringBuilder(content ?: EMPTY)
        var changed: Boolean
        do {
            val open = builder.indexOf(OPEN_KEY)
            val close = builder.indexOf(CLOSE_KEY)
            changed = open >= 0 && close >= 0
            if (changed) {
                val tag = Util.findTag(TAGS_WS_FORMATS, builder.substring(open, close + 1))
                if (tag >= 0 && tag < TAGS_WS_FORMATS.size) {
                    val value = shareContent?.getString(KEYS_WS_FORMATS[tag]) ?: EMPTY
                    builder.replace(open, close + 1, value)
                } else if (shareContent != null) {
                    if (shareContent!!.containsKey(KEY_EXTRA_WC + builder.substring(open + 1, close))) {
                        val value = shareContent!!.getString(KEY_EXTRA_WC + builder.substring(open + 1, close)) ?: EMPTY
                        builder.replace(open, close + 1, value)
                    } else {
                        builder.delete(open, close + 1)
                    }
                } else {
                    builder.delete(open, close + 1)
                }
            }
        } while (changed)
        return builder.toString()
    }

    /**
     * Builds the XML body posted by downloadConfigs. Null values are appended as the text "null".
     * The user value goes inside CDATA so that markup characters in it are not parsed as XML.
     */
    private fun getRequestParams(): String {
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<datosExtra>")
                .append("<idapp>")
                .append(shareConfig?.idApp)
                .append("</idapp>")
                .append("<versionapp>")
                .append(shareConfig?.appVersion)
                .append("</versionapp>")
                .append("<grid>")
                .append(shareContent?.get(KEY_GRID))
                .append("</grid>")
                .append("<fingerprint>")
                .append(shareContent?.get(KEY_IS3IDFP))
                .append("</fingerprint>")
                .append("<usuario><![CDATA[")
                .append(shareContent?.get(KEY_USER))
                .append("]]></usuario>")
                .append("</datosExtra>")
        return sb.toString()
    }

    private fun getWSUrl(): String {
        val url = StringBuilder("")
        url.append(shareConfig?.urlWs)
                .append(shareTypeName)
                .append(shareConfig?.product)
                .append("/")
                .append("android")
                .append("/")
                .append(shareContent?.get(KEY_TIPOWSS))
        return url.toString()
    }

    private fun setShareTypeName(shareType: Int) {
        // Negative values keep the previous segment. Any non-negative value without a case, such
        // as SHARE_MYFOLDER (6), maps to "todas/".
        if (shareType >= 0) {
            shareTypeName = when (shareType) {
                SHARE_FACEBOOK -> "facebook/"
                SHARE_TWITTER -> "twitter/"
                SHARE_EMAIL -> "correo/"
                SHARE_WHATSAPP -> "whatsapp/"
                SHARE_OTHER, SHARE_HANGOUTS -> "default/"
                else -> "todas/"
            }
        }
    }

    /**
     * Stores content, listeners and the type (also written into the Bundle under KEY_TYPE). It
     * then downloads configs on an IO coroutine and opens ComunidadesActivity with the same
     * Bundle. The folder option is shown only when a folder callback was given.
     */
    fun share(activity: Activity, content: Bundle, contentType: Int, shareCallback: OnShareListener?, myFolderCallback: OnMyFolderClick?) {
        shareContent = content
        callback = shareCallback
        folderCallback = myFolderCallback
        content.putInt(KEY_TYPE, contentType)
        setShareTypeName(contentType)

        CoroutineScope(Dispatchers.IO).launch {
            socialConfigs = ArrayList()
            val connected = downloadConfigs(socialConfigs!!)
            when {
                connected -> {
                    // The activity is only started while the caller is still alive, which avoids
                    // launching from an activity that is closing.
                    if (!activity.isFinishing) {
                        withContext(Dispatchers.Main) {
                            val openActivity = Intent(activity.applicationContext, ComunidadesActivity::class.java)
                                    .putExtra(KEY_TYPE, contentType)
                                    .putExtra("Com_showfolder", folderCallback != null)
                                    .putExtra(KEY_CONTENT, content)
                            activity.startActivity(openActivity)
                        }
                    }
                }
                // When the download fails, the activity still opens, but only for callers whose
                // class name contains one of the listed substrings; other callers only log.
                !activity.isFinishing -> {
                    val activityName = activity.componentName.className
                    if (activityName.contains("Contacto") || activityName.contains("Main") || activityName.contains("DetallePelicula") || activityName.contains("GalleryActivity")) {
                        val openActivity = Intent(activity.applicationContext, ComunidadesActivity::class.java)
                                .putExtra(KEY_TYPE, contentType)
                                .putExtra("Com_showfolder", folderCallback != null)
                                .putExtra(KEY_CONTENT, content)
                        activity.startActivity(openActivity)
                    } else {
                        Log.e(TAG, "share() downloadConfigs() se intento hacer un share en una actividad que es diferente a Contacto|Main|DetallePelicula.")
                    }
                }
                else -> {
                    Log.e(TAG, "share() downloadConfigs() Ocurrió un error al realizar la descarga de información")
                }
            }
        }
    }

    /**
     * Returns null for a null or empty URL and for any failure while connecting or decoding,
     * because the exception is caught. Callers treat null as nothing to share.
     */
    private fun downloadBitmap(imgUrl: String?): Bitmap? {
        var img: Bitmap? = null
        var connection: HttpURLConnection? = null
        try {
            if (!imgUrl.isNullOrEmpty()) {
                connection = URL(imgUrl).openConnection() as HttpURLConnection
                val inputStream = connection.inputStream
                img = BitmapFactory.decodeStream(inputStream)
                connection.disconnect()
                inputStream?.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return img
    }

    /**
     * Builds a Twitter client from the consumer key and secret. It fetches a request token off the
     * main thread, then opens TwitterDialog on the main thread with the authentication URL. The
     * token is kept in keys so that saveAccessToken can exchange it later.
     */
    private fun askOAuth(activity: Activity) {
        val builder = ConfigurationBuilder()
        builder.setOAuthConsumerKey(keys?.twitterConsumerKey)
        builder.setOAuthConsumerSecret(keys?.twitterConsumerSecret)
        twitter = TwitterFactory(builder.build()).instance

        var hasInternet = false
        CoroutineScope(Dispatchers.IO).launch {
            try {
                keys?.let { it.twitterRequestToken = twitter?.getOAuthRequestToken(TWITTER_CALLBACK_URL) }
                // Set only after the token request returned without throwing, so no dialog opens
                // when the request failed.
                hasInternet = true
            } catch (e: Exception) {
                Log.e(TAG, "Ex authenticating Twitter " + e.message)
            }
            if (hasInternet) {
                withContext(Dispatchers.Main) {
                    val intent = Intent(activity, TwitterDialog::class.java)
                    val requestToken = keys?.twitterRequestToken
                    if (requestToken != null) {
                        intent.putExtra(URLSHARE, requestToken.authenticationURL)
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Counts as connected whenever a token string was saved by saveAccessToken. The token is not
     * checked against the service.
     */
    private fun isTwitterConnected(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(PREF_KEY_TOKEN, null)
        return token != null
    }

    /**
     * Shows a short toast on success or error and ignores cancel. The activity is read at callback
     * time, so a null shareAct gives a toast with a null context.
     */
    private fun shareFacebookCallback(): FacebookCallback<Sharer.Result> {
        return object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                val ctx = shareAct?.applicationContext
                val message = shareAct?.getText(R.string.postExitoso)
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }

            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {
                val ctx = shareAct?.applicationContext
                val message = shareAct?.getText(R.string.errorServicio)
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Prefers a link share of the config's urlShare. Without a config, photo content
     * (KEY_CONTENT_TYPE == TYPE_FOTO) is downloaded and shared as a bitmap, and app content
     * (KEY_TYPE == TYPE_APP) shares KEY_URLSHARE as a link. Any other type posts nothing.
     */
    private fun postFacebook() {
        val configuration: SocialConfig? = findSocialConfig(SocialConfig.SHARE_TYPE.FACEBOOK)
        val callbackManager: CallbackManager = CallbackManager.Factory.create()
        val shareContent = this.shareContent ?: return
        shareAct?.let { act ->
            val urlImg = "${shareContent.getString(KEY_IMGURL)}"
            if (configuration != null) {
                val urlShare = configuration.urlShare
                val shareDialog = ShareDialog(shareAct!!)
                val builder = ShareLinkContent.Builder()
                builder.setContentUrl(Uri.parse(urlShare))
                shareDialog.registerCallback(callbackManager, shareFacebookCallback())
                shareDialog.show(builder.build(), com.facebook.share.widget.ShareDialog.Mode.WEB)
            } else if (shareContent.getInt(KEY_CONTENT_TYPE) == TYPE_FOTO) {
                // The image is downloaded on whichever thread calls postFacebook before the dialog
                // is shown.
                val img = downloadBitmap(urlImg) ?: return
                val dialog = ShareDialog(act)
                val builder = SharePhotoContent.Builder()
                builder.addPhoto(SharePhoto.Builder().setBitmap(img).build())
                dialog.registerCallback(callbackManager, shareFacebookCallback())
                dialog.show(builder.build(), com.facebook.share.widget.ShareDialog.Mode.WEB)
            } else if (shareContent.getInt(KEY_TYPE) == TYPE_APP) {
                val app = "${shareContent.getString(KEY_URLSHARE)}"
                val dialog = ShareDialog(act)
                val builder = ShareLinkContent.Builder()
                builder.setContentUrl(Uri.parse(app))
                dialog.registerCallback(callbackManager, shareFacebookCallback())
                dialog.show(builder.build(), com.facebook.share.widget.ShareDialog.Mode.WEB)
            }
        }
    }

    /**
     * Text is the comment followed by the link, and an empty comment falls back to the title. For
     * a photo without config the title already carries the URL; for example, title "Hola" and URL
     * "u" give "Hola u u". It uses the Twitter app when installed, and otherwise GRTwitter with
     * the link under "ligalibre" and the text under "descripcion".
     */
    fun sendTweet() {
        val configuration = findSocialConfig(SocialConfig.SHARE_TYPE.TWITTER)
        val content = shareContent ?: return
        var body: String? = content.getString(KEY_COMENTARIO)
        var title: String?
        var url: String?
        if (configuration != null) {
            title = configuration.title
            url = configuration.urlShare
        } else {
            title = content.getString(KEY_TITLE)
            url = content.getString(KEY_URLSHARE)
            // An empty share URL falls back to the app URL.
            if (url.isNullOrEmpty()) {
                url = content.getString(KEY_APPURL)
            }
            if (content.getInt(KEY_CONTENT_TYPE) == TYPE_FOTO) {
                title = "$title $url"
            }
        }
        if (body.isNullOrEmpty()) {
            body = title
        }
        shareAct?.let { activity ->
            if (Util.isPackageInstalled(activity, PKG_TWITTER)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = MIME_TYPE_TP
                intent.putExtra(Intent.EXTRA_TEXT, "$body $url")
                intent.setPackage(PKG_TWITTER)
                activity.startActivity(intent)
            } else {
                val bundle = Bundle()
                bundle.putString("ligalibre", url)
                bundle.putString("descripcion", body)
                activity.startActivity(Intent(activity, GRTwitter::class.java).putExtras(bundle))
            }
        }

    }

    /**
     * With an e-mail config, this opens EmailActivity with the formatted subject and body, a
     * "correo/" service URL built like getWSUrl, and the request identifiers. Without one, it
     * opens a mail chooser whose text is the title, author, date and content rendered from HTML to
     * plain text, followed by the app URL.
     */
    private fun sendEmail() {
        val configuration = findSocialConfig(SocialConfig.SHARE_TYPE.EMAIL)
        val content = shareContent ?: return
        if (configuration != null) {
            val sbUrl = StringBuilder()
                    .append(shareConfig?.urlWs)
                    .append("correo/")
                    .append(shareConfig?.product)
                    .append("/")
                    .append("android")
                    .append("/")
                    .append(content.get(KEY_TIPOWSS))

            val intent = Intent(shareAct, EmailActivity::class.java)
                    .putExtra("email_body", configuration.content)
                    .putExtra("email_wsurl", sbUrl.toString())
                    .putExtra("email_subject", configuration.title)
                    .putExtra("email_idapp", shareConfig?.idApp)
                    .putExtra("email_version", shareConfig?.appVersion)
                    .putExtra("email_grid", content.getString(KEY_GRID))
                    .putExtra("email_finger", content.getString(KEY_IS3IDFP))
                    .putExtra("email_user", content.getString(KEY_USER))
                    .putExtra("email_service", shareConfig?.urlEmail)

            shareAct?.startActivity(intent)
        } else {
            val app = "${content.getString(KEY_APPURL)}"
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "photo" + System.currentTimeMillis())
            val title = content.getString(KEY_TITLE)
            val autor = content.getString(KEY_AUTOR)
            val timestamp = content.getString(KEY_IS3FECHA)
            val contenido = content.getString(KEY_CONTENT)
            // fromHtml drops the tags; toString then yields plain text, for example
            // "<b>T</b><br><br>A" becomes "T", a blank line and "A".
            val message = Html.fromHtml("<b>$title</b><br><br>$autor<br>$timestamp<br>$contenido").toString()
            // A mailto Uri with an empty address lets the user pick the recipient in the mail app.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, content.getString(KEY_TITLE))
            emailIntent.putExtra(Intent.EXTRA_TEXT, "$message Fuente:$app")

            shareAct?.startActivity(Intent.createChooser(emailIntent, "Compartir: "))
        }
    }

    private fun sendWhatsapp() {
        val configuration = findSocialConfig(SocialConfig.SHARE_TYPE.WHATSAPP)
        val shareContent = this.shareContent ?: return
        // Requires shareAct to be set, which execute guarantees before calling this.
        shareAct!!.let { act ->
            if (Util.isPackageInstalled(act, PKG_WHATSAPP)) {
                val title: String
                val url: String?
                if (configuration != null) {
                    title = ""
                    url = configuration.content
                } else {
                    title = "${shareContent.getString(KEY_TITLE)}"
                    url = shareContent.getString(KEY_APPURL)
                }

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = MIME_TYPE_TP
                intent.putExtra(Intent.EXTRA_TEXT, "$title $url")
                intent.setPackage(PKG_WHATSAPP)
                shareAct?.startActivity(intent)
            } else {
                // When WhatsApp is missing, this opens its store listing so the user can install
                // it.
                shareAct?.startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse(URL_PLAY_STORE + PKG_WHATSAPP)))
            }
        }
    }

    // Shares the text through the system chooser.
    private fun sendGeneric() {
        // With a config, its content forms the whole message. Otherwise the title and app URL are
        // used. A non-empty KEY_COMENTARIO replaces the title in both cases.
        val configuration = findSocialConfig(SocialConfig.SHARE_TYPE.DEFAULT)
        val content = shareContent ?: return
        val comentario = content.getString(KEY_COMENTARIO)
        var titulo:String
        var liga: String?
        if (configuration != null) {
            titulo = ""
            liga = configuration.content
        } else {
            titulo = "${content.getString(KEY_TITLE)}"
            liga = content.getString(KEY_APPURL)
        }

        titulo = if (comentario.isNullOrEmpty()) {
            titulo
        } else {
            comentario
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MIME_TYPE_TP
        intent.putExtra(Intent.EXTRA_TEXT, "$titulo $liga")
        shareAct?.startActivity(Intent.createChooser(intent, "Compartir: "))
    }

    // Reports a comment through the denuncia service, or by e-mail when there is no config.
    private fun reportComments() {
        Log.d(TAG, "Share.reportComments()")

        // With a REPORT_COMMENTS config, this posts through EmailActivity to a fixed service path
        // whose "[tipoWSS]" and "[idapp]" placeholders are filled below. Without one, it uses the
        // same mail chooser as sendEmail.
        val share: SocialConfig? = findSocialConfig(SocialConfig.SHARE_TYPE.REPORT_COMMENTS)
        val content = shareContent ?: return
        if (share != null) {
            val wsPath = "https://ws.publisher.example/wsnoticias/api/denuncia/[tipoWSS]/[idapp]"

            // A missing value is inserted as the text "null", because the string template converts
            // it that way.
            val tmp = wsPath.replace("[tipoWSS]", "${content.get(KEY_TIPOWSS)}")
            val wsUrl = tmp.replace("[idapp]","${shareConfig?.idApp}")

            Log.d(TAG, "Share.reportComments() url:" + wsUrl)

            val intent = Intent(shareAct, EmailActivity::class.java)
                    .putExtra("email_body", share.content)
                    .putExtra("email_wsurl", wsUrl)
                    .putExtra("email_subject", share.title)
                    .putExtra("email_idapp", shareConfig?.idApp)
                    .putExtra("email_version", shareConfig?.appVersion)
                    .putExtra("email_grid", content.getString(KEY_GRID))
                    .putExtra("email_finger", content.getString(KEY_IS3IDFP))
                    .putExtra("email_user", content.getString(KEY_USER))
                    .putExtra("email_service", shareConfig?.urlEmail)

            shareAct?.startActivity(intent)
        } else {
            val app = "${content.getString(KEY_APPURL)}"
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "photo" + System.currentTimeMillis())
            val title = content.getString(KEY_TITLE)
            val autor = content.getString(KEY_AUTOR)
            val timestamp = content.getString(KEY_IS3FECHA)
            val contenido = content.getString(KEY_CONTENT)
            val message = Html.fromHtml("<b>$title</b><br><br>$autor<br>$timestamp<br>$contenido").toString()
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, content.getString(KEY_TITLE))
            emailIntent.putExtra(Intent.EXTRA_TEXT, "$message Fuente:$app")

            shareAct?.startActivity(Intent.createChooser(emailIntent, "Compartir: "))
        }

    }

    /**
     * Receives the SHARE_* value chosen in shareBy once finish runs.
     */
    interface OnShareListener {
        fun onShare(sharedOn: Int)
    }

    /**
     * Declared as a fun interface so that callers can pass a lambda that receives the content id.
     */
    fun interface OnMyFolderClick {
        fun saveMyFolder(id: String?)
    }

    /**
     * Shared state lives in INSTANCE. The companion methods read and change that object from the
     * main thread and from IO coroutines.
     */
    companion object {

        const val TAG = "Share"

        const val TWITTER_CALLBACK_URL = "x-oauthflow-twitter://twitterlogin"

        /**
         * Channel codes accepted by execute and shareBy; report comments uses 10, not 7.
         */
        const val SHARE_FACEBOOK = 0
        const val SHARE_TWITTER = 1
        const val SHARE_EMAIL = 2
        const val SHARE_WHATSAPP = 3
        const val SHARE_HANGOUTS = 4
        const val SHARE_OTHER = 5
        const val SHARE_MYFOLDER = 6
        const val SHARE_REPORT_COMMENTS = 10

        /**
         * Bundle keys for the shared content; formatConfig and the senders read these.
         */
        const val KEY_TYPE = "SHARE_TYPE"
        const val KEY_ID = "SHARE_ID"
        const val KEY_CONTENT = "SHARE_CONTENT"
        const val KEY_TITLE = "SHARE_TITLE"
        const val KEY_RESUME = "SHARE_RESUME"
        const val KEY_AUTOR = "SHARE_AUTOR"
        const val KEY_APPDOWNLOAD = "SHARE_APPDOWN"
        const val KEY_IMGURL = "SHARE_IMGURL"
        const val KEY_FILEPATH = "SHARE_FILE"
        const val KEY_URLSHARE = "SHARE_URL"
        const val KEY_APPNAME = "SHARE_APP"
        const val KEY_APPURL = "SHARE_APPURL"
        const val KEY_URLMARCA = "SHARE_URLMARCA"
        const val KEY_EXTRA1 = "SHARE_EXTRA1"
        const val KEY_EXTRA2 = "SHARE_EXTRA2"
        const val KEY_EXTRA3 = "SHARE_EXTRA3"
        const val KEY_EXTRA4 = "SHARE_EXTRA4"
        const val KEY_EXTRA5 = "SHARE_EXTRA5"
        /**
         * Prefix for free-form placeholders: "[autor]" in config text is looked up as
         * "SHARE_EXTRA_autor".
         */
        const val KEY_EXTRA_WC = "SHARE_EXTRA_"
        const val KEY_CONFIG = "SHARE_CONFIG"
        const val KEY_TIPOWSS = "SHARE_TIPOWSS"
        /**
         * Read with getInt when choosing photo handling, separately from KEY_TYPE, which share()
         * writes.
         */
        const val KEY_CONTENT_TYPE = "contentType"
        const val KEY_IS3IDFP = "SHARE_IS3IDFP"
        const val KEY_USER = "SHARE_USER"
        const val KEY_COMENTARIO = "COMENTARIO"
        const val KEY_IS3FECHA = "SHARE_IS3FECHA"
        const val KEY_GRID = "SHARE_GRID"
        const val KEY_URLSHORT = "SHARE_SHORT"

        const val MESSAGE = "message"
        const val URLSHARE = "urlShare"

        /**
         * Content-type codes; the shown code compares against TYPE_FOTO and TYPE_APP, and
         * getButtons uses them as an index into ConfigParser.TAGS_CONTENT.
         */
        const val TYPE_ARTICULO = 0
        const val TYPE_OPINION = 1
        const val TYPE_FOTO = 2
        const val TYPE_VIDEO = 3
        const val TYPE_TV = 4
        const val TYPE_AUDIO = 5
        const val TYPE_IMPRESA = 6
        const val TYPE_SEARCH = 7
        const val TYPE_WEB = 8
        const val TYPE_APP = 9
        const val TYPE_COMENTARIO = 10

        /**
         * The Share created most recently by getInstance. shareBy, getButtons and saveAccessToken
         * all act on it.
         */
        private var INSTANCE: Share? = null


        @JvmStatic
        fun getInstance(config: ShareConfigs?, keys: Keys?): Share {
            val share = Share(config, keys)
            INSTANCE = share
            hasConfigs()
            return share
        }

        @JvmStatic
        fun shareBy(activity: Activity, content: Bundle?, i: Int) {
            INSTANCE?.shareContent = content
            INSTANCE?.dontClose = true
            INSTANCE?.shareSelected = i
            INSTANCE?.shareAct = activity
            INSTANCE?.setShareTypeName(i)
            INSTANCE?.socialConfigs = ArrayList()

            CoroutineScope(Dispatchers.IO).launch {
                // The check for null comes first, so downloadConfigs only runs on an existing
                // instance.
                val connected = INSTANCE != null && INSTANCE!!.downloadConfigs(INSTANCE?.socialConfigs!!)
                when {
                    connected -> {
                        INSTANCE?.execute(i)
                    }
                    activity.componentName.className.contains("ComunidadesActivity") -> {
                        INSTANCE?.execute(i)
                    }
                    i == SHARE_EMAIL -> {
                        INSTANCE?.execute(i)
                    }
                    else -> {
                        Log.e(TAG, "downloadConfigs() Ocurrió un error al realizar la descarga de información")
                    }
                }
            }
        }

        /**
         * contentType must be a valid index into ConfigParser.TAGS_CONTENT. The result is empty
         * when there is no instance, no configs or no entry for that type.
         */
        fun getButtons(contentType: Int): List<ContentValues> {
            return INSTANCE?.configs?.get(ConfigParser.TAGS_CONTENT[contentType]) ?: emptyList()
        }

        @Suppress("unused")
        fun getVersion(): String? {
            return INSTANCE?.shareConfig?.shareVersion
        }

        /**
         * Works like the instance finish, but on INSTANCE.
         */
        fun finish() {
            if (INSTANCE?.shareAct != null) {
                if (INSTANCE?.dontClose != true) {
                    INSTANCE?.shareAct!!.finish()
                    INSTANCE?.callback = null
                }
            }
            INSTANCE?.let { it.callback?.onShare(it.shareSelected) }
        }

        /**
         * Takes the verifier from the callback Uri and exchanges the stored request token on an IO
         * coroutine. It saves the token, secret and profile image URL, then tweets. Failures of
         * the user lookup are logged and the token is still saved. A missing instance, client or
         * keys throws at the !! calls and is caught as NullPointerException.
         */
        fun saveAccessToken(context: Activity, uri: Uri) {
            val verifier = uri.getQueryParameter(INSTANCE?.IEXTRA_OAUTH_VERIFIER)
            val prefs = context.getSharedPreferences(INSTANCE?.PREFERENCE_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            CoroutineScope(Dispatchers.IO).launch {
                var accessToken: twitter4j.auth.AccessToken? = null
                try {
                    var profilePic = ""
                    try {
                        accessToken = INSTANCE?.twitter!!.getOAuthAccessToken(INSTANCE?.keys!!.twitterRequestToken, verifier)

                        // Runs after the exchange, so the client is authorised when it looks up
                        // the user's own profile.
                        profilePic = INSTANCE?.twitter!!.showUser(INSTANCE?.twitter!!.id).profileImageURL
                    } catch (ex: IllegalStateException) {
                        Log.w(TAG, "ISE getting user data")
                    } catch (ex: TwitterException) {
                        Log.w(TAG, "Twe getting user data")
                    }

                    // Nothing is saved and no tweet is sent when the exchange failed.
                    if (accessToken != null) {
                        editor.putString(INSTANCE?.PREF_KEY_TOKEN, accessToken.token)
                        editor.putString(INSTANCE?.PREF_KEY_SECRET, accessToken.tokenSecret)
                        editor.putString(INSTANCE?.USER_PIC, profilePic)
                        editor.apply()
                        INSTANCE?.sendTweet()
                    }
                } catch (e: NullPointerException) {
                    Log.e(TAG, "Ocurrio un problema al tratar de compartir.")
                }
            }
        }

        @JvmStatic
        fun hasConfigs(): Boolean {
            // Configs already loaded and no refresh pending.
            if (INSTANCE?.forceRefresh != true && INSTANCE?.configs != null && INSTANCE?.configs?.size != 0) {
                return true
            }

            if (INSTANCE?.shareConfig != null) {
                if (!Util.isNullorEmpty(INSTANCE?.shareConfig?.urlConfig)) {
                    if (INSTANCE?.downloading != true) {
                        // The map is replaced before parsing, so getButtons returns empty until
                        // ConfigParser has filled the new map.
                        INSTANCE?.configs = HashMap()
                        INSTANCE?.downloading = true
                        Util.downloadXML(
                            INSTANCE?.shareConfig!!.urlConfig, Xml.Encoding.UTF_8,
                            ConfigParser(INSTANCE?.configs), INSTANCE?.shareConfig!!.tempPath,
                            object : DownloadXML.DownloadListener {
                                override fun onXMLReady(success: Boolean) {
                                    // The flag is cleared whether or not the download succeeded,
                                    // which allows a retry. forceRefresh stays set after a
                                    // failure, so the next call downloads again.
                                    INSTANCE?.downloading = false
                                    if (success) {
                                        INSTANCE?.forceRefresh = false
                                    }
                                }
                            }
                        )
                    }
                }
            }

            return false
        }

        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            return true
        }
    }

}
