package com.tallevel.sociales.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.net.ImageDownloader
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.utils.Prefs
import com.tallevel.sociales.utils.Utils

/**
 * Each message copies its payload into these fields before building the notification. getExtras
 * reads them back, so the fields must be assigned before any call to it.
 */
class  FCMMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG = "FCMMessagingService"
        const val TOPICS = "/topics/"

        const val CHANNEL_BN = "SocialesBreakingNews"
        const val CHANNEL_CUSTOM = "custom_notifications"

        private const val KEY_ID = "id"
        private const val KEY_TPO = "tpo"
        private const val KEY_WEB = "web"
        private const val KEY_IMG = "img"
        private const val KEY_MSG = "msg"
        private const val KEY_TRK = "trk"
        private const val KEY_SEC = "sec"
        private const val KEY_NOT = "not"
        private const val KEY_PDO = "pdo"
        private const val KEY_ITP = "itp"
        private const val KEY_RSM = "rsm"
        private const val KEY_SND = "snd"
        const val KEY_AUDIO = "audio"
        const val KEY_INTENT_PN = "intentPn"
        const val KEY_IS_WIDGET = "isWidget"
        const val KEY_ACTION = "action"
        const val KEY_TYPE_ART = "typeArt"
        const val KEY_NOTIF_TEXT = "notifText"
        const val KEY_NOTIF_EXTERNAL_URL = "notifExternalUrl"
        const val KEY_ID_ART = "idArtlaunchPlaybackService"
        const val KEY_SECCION_ID = "seccionId"
        const val KEY_ID_SEC = "idSec"
        const val KEY_SAVE_ART = "saveArt"

        private const val TPO_BKN = "bkn"
        private const val TPO_MMD = "mmd"
        private const val TPO_RRM = "rrm"
        private const val TPO_APN = "apn"

        private const val SOUND_NO = 0
        private const val SOUND_PRED = 1
        private const val VIBRATE_NO = 0
        private const val VIBRATE_PRED = 1

        const val ITP_VIDEO = "2"
        const val ITP_GALLERY = "3"
        const val ITP_AUDIO = "4"
        const val ITP_WEB = "5"
        private const val ANDROID_RES = "android.resource://"

        /**
         * The action masks sit at bits 28 and 29 and are ORed into the request code. This keeps
         * the open, save and settings PendingIntents of one notification distinct, so
         * FLAG_UPDATE_CURRENT does not make them overwrite each other's extras.
         * MASK_ACTION_SETTINGS is 0x30000000, both bits together.
         */
        const val MASK_ACTION_OPEN = 1 shl 28
        const val MASK_ACTION_SAVE = 1 shl 29
        const val MASK_ACTION_SETTINGS = 3 shl 28
        const val ONE_SECOND = 1

    }

    private var id: String? = null
    private var tpo: String? = null
    private var web: String? = null
    private var img: String? = null
    private var msg: String? = null
    private var sec: String? = null
    private var not: String? = null
    private var pdo: String? = null
    private var itp: String? = null
    private var rsm: String? = null
    private var snd: String? = null
    private var contentText: String? = null

    private var enableMiCarpeta = false


    /**
     * Se llama cuando un mensaje ha sido recibido.
     * Aquí se puede comenzar el worker, visualizar o reproducir la notificación.
     *
     * @param message Objeto que contiene información sobre el mensaje incuyendo el contenido y el tipo de mensaje.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val from = message.from
        Log.i(TAG, "onMessageReceived: $from")
        val driver = message.data
        // A sender starting with "/topics/" is routed to the topic handler. Any other sender, or a
        // null one, gets the normal handling.
        if (from != null && from.startsWith(TOPICS)) {
            processTopicMessage(driver)
        } else {
            processNormalMessage(driver)
        }
    }

    /**
     * Se llama cuando se genera un nuevo token; se guarda en la base de datos
     * y posteriormente se registra el dispositivo con ese token.
     *
     * @param token Un nuevo token del servidor FCM
     */
    override fun onNewToken(token: String) {
        Log.v(TAG, "onNewToken(): $token")
        // The token is stored before registration is attempted, so it is kept even when
        // configuraDispositivo returns false.
        if (!Utilities.isNullorEmpty(token)) {
            val context : Context = this
            val dataManager = Utils.getDataManager(context)
            dataManager.saveConfig("pn_gcm_reg_token", token, true)

            if(PushNotification.configuraDispositivo(context, token)) {
                val msg_registro = dataManager.getConfig("pn_registry")
                // The "pn_registry" config text is shown when present. Otherwise the default
                // breaking-news string is used.
                val desc: String = if (Utils.isNullOrEmpty(msg_registro)) getString(R.string.msg_breakingnews_on) else msg_registro

                NotificationsManager.createNotification(context, getString(R.string.app_name), desc,
                        CHANNEL_BN, "", R.color.colorAccent)

            } else {
                Log.i(TAG, "No pudo registrar dispositivo.")
            }
        }

    }

    /**
     * Procesa el mensaje PUSH notification, y verifica si cuenta con el campo de TPO para obtener
     * el tipo de push notification a mostrar.
     *
     * @param driver Lista de campos para la push notification (no puede ser null)
     */
    private fun processNormalMessage(driver: Map<String, String>) {
        // An empty payload shows nothing.
        if (!driver.isEmpty()) {

            val tpo = driver[KEY_TPO]
            val itp = driver[KEY_ITP]
            // "bkn" must match exactly, while "mmd" and "apn" are compared ignoring case. Any
            // other value, or a missing tpo, only logs a warning.
            if (TPO_BKN == tpo || TPO_MMD.equals(tpo, true) || TPO_APN.equals(tpo, true)) {

                // Only a multimedia message with itp "4" opens the audio player. Everything else
                // goes through showNotification.
                if (TPO_MMD.equals(tpo, true) && ITP_AUDIO == itp) {
                    launchPlaybackService(driver)
                } else {
                    showNotification(driver)
                }

            } else {
                Log.w(TAG, "Tipo de notificación desconocido.")
            }
        }

    }

    /**
     * Muestra una notificación que abre el reproductor de audio.
     *
     * @param dataPN Map con los datos de la PushNotification para abrir el audio
     */
    private fun launchPlaybackService(dataPN: Map<String, String>) {
        Log.i(TAG, "launchRadioReforma()")

        val id = dataPN[KEY_ID]
        val trk = dataPN[KEY_TRK]
        val msg = dataPN[KEY_MSG]
        val rsm = dataPN[KEY_RSM]
        val img = dataPN[KEY_IMG]
        // snd is stored in the field because setSoundVibration reads it from there.
        snd = dataPN[KEY_SND]

        val playIcon = ContextCompat.getDrawable(applicationContext, R.drawable.ic_play)

        // setLargeIcon takes a Bitmap, so the drawable is drawn, tinted, onto a bitmap of its
        // intrinsic size.
        val bitmap = Bitmap.createBitmap(playIcon!!.intrinsicWidth, playIcon.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        playIcon.setBounds(0, 0, canvas.width, canvas.height)
        playIcon.setTint(ContextCompat.getColor(this, R.color.colorAccent))
        playIcon.draw(canvas)

        val context : Context = this
        val activityIntent = Intent(context, MainActivity::class.java)
        activityIntent.putExtra(KEY_INTENT_PN, true)

        val audio = Audio("0", msg, rsm, trk, img)
        activityIntent.putExtra(KEY_AUDIO, audio as Parcelable)
        activityIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // The request code is the parsed id with bit 28 set, the same bit as MASK_ACTION_OPEN. For
        // example, id "42" gives 0x1000002A.
        val reqCode = Utils.coarseInt(id ?: "0", 0) or (1 shl 28)
        val contentIntent = PendingIntent.getActivity(context, reqCode,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val mBuilder = NotificationCompat.Builder(context, CHANNEL_BN)
                .setContentTitle(msg)
                .setContentText(rsm)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(bitmap)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)

        mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent))

        if (tiempoTranscurrido()) {
            setSoundVibration(mBuilder)
        }


        val notificationManager = NotificationManagerCompat.from(context)
        // The notification id is the parsed id without the mask. A missing id gives 0.
        notificationManager.notify(Utils.coarseInt(id ?: "0", 0), mBuilder.build())
    }

    /**
     * Obtiene un Bundle con las variables necesarias para
     * ejecutar al abrir la PushNotification.
     *
     * @param action Se usa para saber el valor de "saveArt" y "action".
     */
    private fun getExtras(action: Int): Bundle {
        val extras = Bundle()

        extras.putBoolean(KEY_INTENT_PN, true)

        // The check is an exact equality, so MASK_ACTION_SETTINGS does not set saveArt even though
        // it contains the save bit.
        if(action == MASK_ACTION_SAVE) {
            extras.putBoolean(KEY_SAVE_ART, true)
        }

        extras.putBoolean(KEY_IS_WIDGET, true)

        // Settings maps to 7, and any other action maps to 6 for a multimedia tpo (ignoring case)
        // or 5 otherwise. Settings is checked first, so it wins for every tpo.
        val actionFinal = when {
            action == MASK_ACTION_SETTINGS -> 7
            TPO_MMD.equals(tpo, true) -> 6
            else -> 5
        }

        extras.putInt(KEY_ACTION, actionFinal)

        // A non-numeric or missing sec becomes 0.
        val secId = if (Utilities.isNumeric(sec)) Integer.parseInt(sec!!) else 0
        extras.putInt(KEY_SECCION_ID, secId)

        extras.putString(KEY_ID, id)
        extras.putString(KEY_SEC, sec)
        extras.putString(KEY_NOT, not)
        extras.putString(KEY_MSG, msg)
        extras.putString(KEY_SND, snd)
        extras.putString(KEY_IMG, img)
        extras.putString(KEY_RSM, rsm)
        extras.putString(MainActivity.KEY_NOT_TYPE, itp)
        extras.putString(MainActivity.KEY_NOT_CID, pdo)
        extras.putString(KEY_NOTIF_TEXT, contentText)

        // Breaking and "apn" messages use not as the article id with type 1. Multimedia messages
        // use pdo with type taken from itp. Both comparisons here are case-sensitive.
        when {
            TPO_BKN == tpo || TPO_APN == tpo -> {
                extras.putString(KEY_ID_ART, not)
                extras.putString(KEY_ID_SEC, sec)
                extras.putInt(KEY_TYPE_ART, 1)
            }
            TPO_MMD == tpo -> {
                extras.putString(KEY_ID_ART, pdo)
                extras.putString(KEY_ID_SEC, sec)
                extras.putInt(KEY_TYPE_ART, Utils.coarseInt(itp ?: "0", 0))
                // The external URL is passed only for itp "5".
                if(ITP_WEB == itp) {
                    extras.putString(KEY_NOTIF_EXTERNAL_URL, web)
                }
            }
        }

        return extras
    }

    /**
     * Muestra la NotificationBar: Se prepara la notificación en función a los datos de entrada.
     *
     * @param mDriver map de datos con la información de la push notification
     */
    private fun showNotification(mDriver: Map<String, String>) {

        tpo = mDriver[KEY_TPO]
        id = mDriver[KEY_ID]
        sec = mDriver[KEY_SEC]
        not = mDriver[KEY_NOT]
        msg = mDriver[KEY_MSG]
        snd = mDriver[KEY_SND]
        img = mDriver[KEY_IMG]
        rsm = mDriver[KEY_RSM]
        itp = mDriver[KEY_ITP]
        pdo = mDriver[KEY_PDO]
        web = mDriver[KEY_WEB]

        // Multimedia messages are identified by pdo, all others by not.
        val rNot = if(TPO_MMD == tpo) pdo else not

        // A missing rNot becomes "0" before parsing, and the parsed id is given as the default.
        // The result is both the notification id and the low bits of every request code.
        val reqCodeStr = rNot ?: "0"
        val reqCode : Int = Utils.coarseInt(reqCodeStr,
                Utils.coarseInt(id ?: "0",0))

        // With no rsm the app name is the title and msg is the text. Otherwise msg is the title
        // and rsm the text. In that case msg is assumed present.
        val title : String = if(Utilities.isNullorEmpty(rsm)) {
            resources.getString(R.string.app_name)
        } else {
            msg!!
        }

        contentText = if(Utilities.isNullorEmpty(rsm)) msg else rsm

        // Only "apn" messages, ignoring case, use the custom channel.
        val notifChannelId = if(TPO_APN.equals(tpo, true)) CHANNEL_CUSTOM else CHANNEL_BN

        // The save action is offered only when the article id parses to a positive number.
        enableMiCarpeta = hasValidIdElement(rNot)

        val context : Context = this
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtras(getExtras(MASK_ACTION_OPEN))
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val mPendingIntent = PendingIntent.getActivity(context,
                MASK_ACTION_OPEN or reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val mBuilder = NotificationCompat.Builder(context, notifChannelId)
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(mPendingIntent)

        if(!Utilities.isNullorEmpty(img)) {
            // The download is synchronous and runs on the messaging service's thread. A missing
            // "bitmap" entry leaves the large icon unset.
            val mdata : Map<String, Any?> = ImageDownloader().sync(img)
            mBuilder.setLargeIcon(mdata["bitmap"] as Bitmap?)
        }

        mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent))

        // Sound and vibration are added at most about once per second, so a burst of messages does
        // not alert repeatedly.
        if (tiempoTranscurrido()) {
            setSoundVibration(mBuilder)
        }

        // setStyle downloads the image again on its own.
        setStyle(mBuilder, title = title, subTitle = contentText, img = img)

        if(enableMiCarpeta) {
            val intent1 = Intent(context, MainActivity::class.java)
            intent1.putExtras(getExtras(MASK_ACTION_SAVE))
            intent1.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            val reqCode1 = MASK_ACTION_SAVE or reqCode
            val pendingIntent1 = PendingIntent.getActivity(context, reqCode1, intent1,
                    PendingIntent.FLAG_UPDATE_CURRENT)

            mBuilder.addAction(R.drawable.ic_favoritos_white,
                    resources.getString(R.string.txt_pn_action_save), pendingIntent1)
        }

        val intent2 = Intent(context, MainActivity::class.java)
        intent2.putExtras(getExtras(MASK_ACTION_SETTINGS))
        intent2.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val reqCode2 = MASK_ACTION_SETTINGS or reqCode
        val pendingIntent2 = PendingIntent.getActivity(context, reqCode2, intent2,
                PendingIntent.FLAG_UPDATE_CURRENT)

        mBuilder.addAction(R.drawable.ic_settings,
                resources.getString(R.string.txt_pn_action_settings), pendingIntent2)

        NotificationManagerCompat.from(context).notify(reqCode, mBuilder.build())
    }

    /**
     * @return Si ya se cumplió con el tiempo mínimo de reproducción de sonido o vibración;
     * de no ser así retornará false.
     */
    private fun tiempoTranscurrido() : Boolean {
        val context = applicationContext
        val unixLastSoundVibrate = Prefs.getPNPlaySound(context)
        // The elapsed time is in seconds. For example, last 10,000 ms and now 11,500 ms gives 1.5,
        // which is above 1, so it returns true.
        val diff = (System.currentTimeMillis() - unixLastSoundVibrate).toDouble() / 1000.0
        return when {
            diff > ONE_SECOND -> {
                // The timestamp is updated only when an alert is allowed, so suppressed messages
                // do not extend the quiet window.
                Prefs.setPNPlaySound(context, System.currentTimeMillis())
                true
            }
            else -> false
        }
    }

    /**
     * Si los parametros mediante configuración lo permiten,
     * se agrega sonido y vibración a la push notification.
     *
     * @param mBuilder Objeto de la PushNotification a modificar.
     */
    private fun setSoundVibration(mBuilder: NotificationCompat.Builder) {
        val context: Context = this

        // The "pn_sound" config is used when it parses. Otherwise sound defaults on only when snd
        // contains "dnews".
        val notificationSound = Utils.coarseInt(
                Utils.getDataManager(context).getConfig("pn_sound"),
                if (null != snd && snd!!.contains("dnews")) {
                    SOUND_PRED
                } else {
                    SOUND_NO
                }
        )

        if (notificationSound == SOUND_PRED) {
            // The sound is the bundled raw "news" resource, addressed by an android.resource URI.
            mBuilder.setSound(Uri.parse("$ANDROID_RES$packageName/${R.raw.news}"))
        }

        val notificationVibrate = Utils.coarseInt(
                Utils.getDataManager(context).getConfig("pn_vibration"),
                VIBRATE_NO
        )
        if (notificationVibrate == VIBRATE_PRED) {
            // The pattern waits 500 ms, then vibrates for 1000 ms.
            mBuilder.setVibrate(longArrayOf(500, 1000))
        }
    }

    /**
     * Si los parametros proporcionados lo permiten;
     * se agrega imagen a la notificación.
     *
     * Se utiliza BigPictureStyle o BigTextStyle para configurar la notificación.
     *
     * @param mBuilder objeto de la push notification a configurar.
     *
     * @param title Titulo a utilizar en la push notification.
     *
     * @param subTitle Subtitulo a utilizar en la push notification.
     *
     * @param img url de la imagen a agregar en la push notification.
     */
    private fun setStyle(mBuilder: NotificationCompat.Builder, title: String, subTitle: String?, img: String?) {
        val bigPicture: Bitmap? = Net.downloadBitmap(img)
        // A null bitmap, from a missing image or a failed download, falls back to BigTextStyle
        // with the subtitle as body.
        if (null != bigPicture) {
            val style = NotificationCompat.BigPictureStyle(mBuilder)
                    .setBigContentTitle(title)
                    .bigPicture(bigPicture)
                    .setSummaryText(subTitle)
            mBuilder.setStyle(style)
        } else {
            val style = NotificationCompat.BigTextStyle(mBuilder)
                    .setBigContentTitle(title)
                    .bigText(subTitle)
            mBuilder.setStyle(style)
        }
    }

    /**
     * @param id valor en tipo String a validar.
     */
    private fun hasValidIdElement(id: String?): Boolean {
        // Missing or non-positive ids count as invalid.
        val intId = Utils.coarseInt(id ?: "0", 0)
        return intId > 0
    }


    /**
     * Procesa el mensaje PUSH notification del tipo Topic.
     *
     * @param driver Map con los campos del mensaje PUSH notification
     */
    private fun processTopicMessage(driver: Map<String, String>?) {}

}
