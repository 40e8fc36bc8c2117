package com.tallevel.grdroid.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

object NotificationsManager {

    /**
     * Mandar un mensaje tipo toast indicándole [ctx] el mensaje o [message] y
     * el tiempo que aparecerá en pantalla con el [duration].
     * @param ctx, Contexto actual de la applicación.
     * @param message: Mensaje que aparecerá en el toast.
     * @param duration: Duración en tiempo del toast en pantalla.
     */
    @JvmStatic
    fun sendToast(
        ctx: Context,
        message: String?,
        duration: Int
    ) {
        // The 2 is passed through to showCustomToast unchanged.
        Utilities.showCustomToast(
            message,
            duration,
            2,
            ctx
        )
    }

    /**
     * Crear una notificaciòn con el icono que se indique en [R.mipmap.ic_notification], el título
     * se asignarà de [title]. El contenido del mensaje se indicará en [content]. La acción que se
     * ejecutara al momento de que se presione es mendiante la uri [url].
     * @param ctx: Contexto de la aplicación.
     * @param title: Titulo que se mostrara en la notificación.
     * @param content: Información que se podrá mostrar en la notificación.
     * @param channel: Canal por medio del que se ejecutara la notificación.
     * @param url: Dirección a despliega cuando se pique la noti.
     * @param iColor: Recurso de color de la notificación, 0 para no asignarlo.
     */
    @JvmStatic
    @JvmOverloads
    fun createNotification(
        ctx: Context,
        title: String?,
        content: String?,
        channel: String,
        url: String?,
        iColor : Int = 0
    ) {
        // Every failure below, including a bad channel or a missing color resource, is only logged
        // and no notification appears.
        var notId: Int
        try {
            val t = if (Utilities.isNullorEmpty(title)) {
                ctx.resources
                    .getString(R.string.app_name)
            } else {
                title
            }
            val ic_notification = R.mipmap.ic_notification

            // Without a url, an empty Intent is used so the notification still has a content
            // intent.
            val login = if (Utilities.isNullorEmpty(url)) {
                Intent()
            } else {
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            }

            val builder = NotificationCompat.Builder(
                ctx,
                channel
            )
                .setContentText(content)
                .setContentTitle(t)
                .setSmallIcon(ic_notification)
                .setAutoCancel(true)
                .setTicker(t)
                .setContentIntent(
                    PendingIntent.getActivity(
                        ctx,
                        0,
                        login, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android 12 (API 31) on, a PendingIntent must declare
                            // mutability, otherwise creation throws.
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    )
                )

            // iColor is a color resource ID, not a color value. 0 means no color.
            if( iColor != 0) builder.setColor(ContextCompat.getColor(ctx, iColor) )

            // BigTextStyle shows the full content when the notification is expanded. The collapsed
            // text is limited to one line.
            builder.setStyle(
                NotificationCompat.BigTextStyle(builder)
                    .bigText(content)
                    .setBigContentTitle(t)
            )
            val manager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A random id is generated for each call so new notifications do not replace earlier
            // ones. currentTimeMillis is truncated to Int, so it can be negative.
            notId = Utilities.coarseInt(
                Utilities.getRandom(),
                System.currentTimeMillis().toInt()
            )
            manager.notify(notId, builder.build())

        } catch (inE: Exception) {
            Log.e(
                "NotificationsManager",
                "createNotification::${inE.message}"
            )
        }
    }
}
