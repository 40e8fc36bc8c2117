package com.tallevel.sociales

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.fcm.FCMMessagingService
import com.tallevel.sociales.fcm.PushNotification
import com.tallevel.sociales.utils.Utils
import android.support.v4.media.session.MediaSessionCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Push notifications. Firebase's service can't be had here, so the test hands the
 * app's FCMMessagingService a new token or a RemoteMessage as Firebase would; the rest runs through
 * the app's code against the stand-in's push web service.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val dm get() = Utils.getDataManager(app)
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun frontPage() = AppHost.frontPage()

    /** The app's messaging service, created as Firebase's would be. */
    private fun service() = Robolectric.buildService(FCMMessagingService::class.java).create().get()

    /** A data message as Firebase delivers it: the sender in "from", the data as extras. */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("from", "1234567890")
        data.forEach { (k, v) -> putString(k, v) }
    })

    /** The next start of PlaybackService the app asked for (other services' starts are skipped). */
    private fun startedService(): Intent? = AppHost.waitFor(10_000) {
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == PlaybackService::class.java.name }
    }

    @Test
    fun newTokenRegistersTheDeviceAndItsAlerts() {
        frontPage().finish()
        service().onNewToken("token-j13")
        assertEquals("token-j13", dm.getConfig("pn_gcm_reg_token"))
        val id = AppHost.waitFor { dm.getConfig("pn_id_disp")?.takeIf { it.isNotEmpty() } }
        assertTrue(id!!.toInt() > 0)
        // The next start reads the alerts the registration configured back from the service.
        MainActivity::class.java.getDeclaredField("playServicesRequested").apply { isAccessible = true }.setBoolean(null, false)
        frontPage()
        val alertas = AppHost.waitFor { PushNotification.getConfigs().takeIf { it.dias == "127" } }
        assertNotNull(alertas)
        assertEquals(PushNotification.DEFAULT_HORA_INI, alertas!!.horaIni)
        assertEquals(PushNotification.DEFAULT_HORA_FIN, alertas.horaFin)
        assertTrue(alertas.isBreakingNews)
    }

    @Test
    fun breakingNewsShowsANotificationThatOpensTheArticle() {
        frontPage().finish()
        service().onMessageReceived(message("tpo" to "bkn", "id" to "1001", "not" to "1001", "sec" to "618",
            "msg" to "Boda del año en Sierra Madre", "rsm" to "Resumen de la boda",
            "img" to "${StubServer.BASE}/img/1001.png"))
        val shown = shadowOf(notifications).allNotifications.single { it.extras.getString("android.title") == "Boda del año en Sierra Madre" }
        assertEquals(FCMMessagingService.CHANNEL_BN, shown.channelId)
        assertEquals("Boda del año en Sierra Madre", shown.extras.getString("android.title"))
        assertEquals("Resumen de la boda", shown.extras.getCharSequence("android.text").toString())
        assertNotNull(shown.extras.get("android.picture"))
        shown.contentIntent.send()
        val main = AppHost.followStartedActivity() as MainActivity
        val detail = AppHost.followStartedActivity()
        println("Opened ${main.javaClass.name} then ${detail?.javaClass?.name}")
        assertEquals("com.tallevel.sociales.activities.DetailActivity", detail!!.javaClass.name)
    }

    @Test
    fun videoPushOpensItsVideo() {
        // The front page stores its video 3001, the one the push points to.
        frontPage().finish()
        service().onMessageReceived(message("tpo" to "mmd", "itp" to "2", "id" to "3001", "pdo" to "3001",
            "msg" to "Desfile de modas", "rsm" to "Video del desfile"))
        shadowOf(notifications).allNotifications.single { it.extras.getString("android.title") == "Desfile de modas" }.contentIntent.send()
        AppHost.followStartedActivity() as MainActivity
        // The stored video keeps the front page's type 1 (YouTube), so its link opens in the app that handles it.
        val view = AppHost.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("${StubServer.BASE}/v/3001.mp4", view!!.dataString)
    }

    @Test
    @Config(shadows = [ShadowTransportControls::class])
    fun audioPushPlaysInThePlaybackService() {
        val trk = "${StubServer.BASE}/audio/podcast4001.wav"
        // The host's media stack: Robolectric's MediaPlayer plays what it is told a source holds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trk), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val states = mutableListOf<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                states += intent.getIntExtra(PlaybackService.KEY_DATA_PLAYBACK_STATE, -1)
            }
        }, IntentFilter(PlaybackService.ACTION_NOTIFY_STATUS))
        frontPage().finish()
        service().onMessageReceived(message("tpo" to "mmd", "itp" to "4", "id" to "4001", "pdo" to "4001",
            "msg" to "Podcast de la semana", "rsm" to "Lo mejor de la semana", "trk" to trk))
        shadowOf(notifications).allNotifications.single { it.extras.getString("android.title") == "Podcast de la semana" }.contentIntent.send()
        AppHost.followStartedActivity()
        val start = startedService()!!
        val playback = Robolectric.buildService(PlaybackService::class.java, start).create().startCommand(0, 1).get()
        val playing = AppHost.waitFor { shadowOf(playback).lastForegroundNotification }!!
        assertEquals("Podcast de la semana", playing.extras.getString("android.title"))
        // While playing, the service reports its state every 250 ms of the player's clock.
        assertNotNull(AppHost.waitFor(5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            states.lastOrNull()?.takeIf { it == PlaybackService.STATE_PLAYING }
        })
        // The notification's pause, play and stop (its cancel button) start PlaybackService with
        // their actions, which it hands on to its media session.
        ShadowTransportControls.session = ReflectionHelpers.getField<MediaSessionCompat>(playback, "mSession").mediaSession as MediaSession
        fun press(button: android.app.PendingIntent) {
            playback.onStartCommand(shadowOf(button).savedIntent, 0, 2)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val player = ReflectionHelpers.getField<android.media.MediaPlayer>(playback, "mMediaPlayer")
        press(playing.actions.single { it.title == "pause" }.actionIntent)
        assertFalse(player.isPlaying)
        assertEquals(PlaybackService.STATE_PAUSED, states.last())
        val paused = shadowOf(notifications).allNotifications.single { it.channelId == playing.channelId }
        press(paused.actions.single { it.title == "play" }.actionIntent)
        assertTrue(player.isPlaying)
        press(playing.deleteIntent)
        assertEquals(PlaybackService.STATE_STOPPED, states.last())
        assertTrue(shadowOf(playback).isStoppedBySelf)
    }

    /**
     * The system's part between a media controller and its session: on a device the media session
     * service carries a controller's transport controls to the session's callback. Robolectric's
     * session service is an empty proxy, so this carries them to [session] as that service would.
     */
    @Implements(MediaController.TransportControls::class)
    class ShadowTransportControls {
        companion object { var session: MediaSession? = null }
        private fun dispatch(command: String) = ReflectionHelpers.callInstanceMethod<Any>(session, command,
            ClassParameter.from(RemoteUserInfo::class.java, RemoteUserInfo("com.tallevel.sociales", 0, 0)))
        @Implementation fun play() = dispatch("dispatchPlay")
        @Implementation fun pause() = dispatch("dispatchPause")
        @Implementation fun stop() = dispatch("dispatchStop")
    }
}
