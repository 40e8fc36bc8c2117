/*
 * Calls library classes directly under Robolectric, with no app screen involved. It covers GPS
 * through the shadowed LocationManager and PermissionHelper's dialogs and system requests on a
 * bare FragmentActivity. It also covers ImageDownloader and Utilities image loading with their
 * disk cache against StubServer, NotificationsManager's tap intent, and the intents
 * PlaybackControlsFragment and PlaybackService exchange. Each test sets system state through
 * shadows, calls the library, then drains the main looper with idle() so posted callbacks, dialogs
 * and fragment work run before the assertions. Image tests count StubServer requests before and
 * after, to prove that a second load came from the cache.
 */
package com.tallevel.grdroid

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.tallevel.grdroid.gps.GPS
import com.tallevel.grdroid.imagenes.ImageDownloader
import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackControlsFragment
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.permissions.PermissionDialogFragment
import com.tallevel.grdroid.permissions.PermissionHelper
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.AppHost
import com.tallevel.sociales.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Library calls no screen reaches, each through the library's own code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    /**
     * Sends Robolectric's log to standard output once per class load.
     */
    companion object {
        init { org.robolectric.shadows.ShadowLog.stream = System.out }
    }

    /**
     * A getter, so each read returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task now queued on the main looper, so posted callbacks, dialog creation and
     * fragment work happen before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun gpsReadsTheLocationOnlyWithBothPermissions() {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.65; longitude = -100.36; time = 1 }
        // The shadow records this fix as the GPS provider's latest location.
        shadowOf(lm).simulateLocation(fix)
        val heard = ArrayList<Location>()
        val listener = LocationListener { heard += it }
        // With no location permission granted, getLastLocation returns null and getLocation
        // refuses by returning false.
        assertNull(GPS.getLastLocation(app))
        assertTrue(!GPS.getLocation(app, listener, 60_000))

        // Once fine and coarse location are both granted, the same calls succeed: the 25.65 fix is
        // read back and getLocation returns true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(25.65, GPS.getLastLocation(app)!!.latitude, 1e-9)
        assertTrue(GPS.getLocation(app, listener, 60_000))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.7; longitude = -100.3; time = 2 })
        // The later fix reaches the listener only once the main looper is idled. heard.last() is
        // then the 25.7 fix.
        idle()
        assertEquals(25.7, heard.last().latitude, 1e-9)
    }

    @Test
    fun permissionRequestExplainsAsksAndSendsADenialToSettings() {
        // setup() creates, starts and resumes a bare FragmentActivity that only hosts the
        // permission dialog fragments.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val results = ArrayList<Boolean>()
        // Records only the all-granted flag of each result, in the order the results arrive.
        val listener = object : PermissionHelper.PermissionHelperListener {
            override fun onPermissionResult(requestCode: Int, allPermissionsGranted: Boolean, arrPermissions: Array<String>, arrResults: IntArray) {
                results += allPermissionsGranted
            }
        }
        val helper = PermissionHelper(listener)
        val camera = Manifest.permission.CAMERA
        // Finds the shown PermissionDialogFragment by its tag and returns its action button. The
        // dialog must already exist, so this is called only after idle().
        fun button(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as PermissionDialogFragment)
            .dialog!!.findViewById<Button>(R.id.btn_action)

        // A rationale is due: the explanation, then on Ok the system request.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        helper.request(activity, camera, 7, "La cámara toma tu foto", "Actívala en configuraciones")
        idle()
        // Tapping the explanation's button makes the helper issue the system request. Robolectric
        // records it as the activity's last requested permission, with code 7.
        button(PermissionHelper.TAG_PERMISSION_DIALOG_REQUEST).performClick()
        idle()
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(camera, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The system's answer is fed back by hand with the same request code, and the denial
        // reaches the listener as false.
        helper.onRequestPermissionsResult(activity, 7, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), results)

        // No rationale: straight to the system; a denial brings the settings dialog, whose button
        // opens the app's settings, and its closing reports the result.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(camera, false)
        // With no rationale due, request goes straight to the system, so the denial can be fed in
        // right away with code 8.
        helper.request(activity, camera, 8, "La cámara toma tu foto", "Actívala en configuraciones")
        helper.onRequestPermissionsResult(activity, 8, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val settings = button(PermissionHelper.TAG_PERMISSION_DIALOG_SETTINGS)
        assertEquals("Ir a Configuraciones", settings.text.toString())
        settings.performClick()
        // The settings button starts the app-details settings screen, which is read from the
        // activity's started intents.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The permission is granted while the user is away in settings. Closing the dialog then
        // reports true, giving results of false, then true.
        shadowOf(app).grantPermissions(camera)
        (activity.supportFragmentManager.findFragmentByTag(PermissionHelper.TAG_PERMISSION_DIALOG_SETTINGS) as PermissionDialogFragment).dismiss()
        idle()
        assertEquals(listOf(false, true), results)
    }

    /**
     * A minimal Thumbnail that only sets the URL to download.
     */
    private class Portada(url: String) : Thumbnail() {
        init { thumbnailUrl = url }
    }

    @Test
    fun imagesReachTheirViewsAndTheDiskCacheAndASecondLoadReadsTheCache() {
        // The images come from StubServer, so it must be up before the first request.
        StubServer.ensureRunning()
        val url = "${StubServer.BASE}/img/1001.png"
        val url2 = "${StubServer.BASE}/img/1002.png"
        // Request counts are taken before any download, so the checks below measure only this
        // test's requests.
        val before = StubServer.requests("/img/1001.png") to StubServer.requests("/img/1002.png")
        // Runs an ImageDownloader for one thumbnail and waits for onImagesReady. ready.takeIf { it
        // } turns false into null, so waitFor keeps polling.
        fun download(): Portada {
            val thumb = Portada(url)
            var ready = false
            ImageDownloader(app, arrayOf<Thumbnail?>(thumb), object : DownloadListener {
                override fun onXMLReady(success: Boolean) {}
                override fun onImagesReady() { ready = true }
            }).start()
            assertNotNull(AppHost.waitFor(20_000) { ready.takeIf { it } })
            return thumb
        }
        val first = download()
        // The cache file is named by the md5 of the URL, under the app's external storage path. It
        // is written asynchronously, hence the wait for a non-empty file.
        val cached = File(AppStorage.getExternalStoragePath(app) + Utilities.md5(url))
        assertNotNull(AppHost.waitFor(10_000) { cached.takeIf { it.length() > 0 } })
        assertArrayEquals(first.thumbnailBytes, cached.readBytes())
        // The second download returns the same bytes, yet the server count rose by only one, so
        // the second copy came from the disk cache.
        assertArrayEquals(first.thumbnailBytes, download().thumbnailBytes)
        assertEquals(before.first + 1, StubServer.requests("/img/1001.png"))

        // Picasso into the view, round (CropCircleTransformation), written as JPEG under md5-c_WxH.
        val round = ImageView(app).apply { tag = "circleImage" }
        // The circleImage tag on the view selects the round crop. The 40 and 30 reappear in the
        // cache file's -c_40x30 suffix.
        Utilities.loadUrlImageToDisk(round, url2, "1", 40, 30, true, false)
        val bitmap = AppHost.waitFor { (round.drawable as? BitmapDrawable)?.bitmap }!!
        assertEquals(bitmap.width, bitmap.height)
        // A circle crop gives a square bitmap with a transparent corner. ushr 24 takes the alpha
        // byte of the ARGB int, and 0 is fully transparent.
        assertEquals(0, bitmap.getPixel(0, 0) ushr 24)
        val disk = File(AppStorage.getExternalStoragePath(app) + Utilities.md5(url2) + "-c_40x30")
        assertNotNull(AppHost.waitFor { disk.takeIf { it.length() > 0 } })
        val again = ImageView(app).apply { tag = "circleImage" }
        // A second view with the same URL and size gets a drawable, while the count check after it
        // shows no new request for that image.
        Utilities.loadUrlImageToDisk(again, url2, "1", 40, 30, true, false)
        assertNotNull(AppHost.waitFor { again.drawable })
        assertEquals(before.second + 1, StubServer.requests("/img/1002.png"))

        // Blurred by BlurTransformation when the view is tagged so.
        val blurred = ImageView(app).apply { tag = "blur" }
        // Only a bitmap arriving in the blur-tagged view is checked here.
        Utilities.loadImage(blurred, "${StubServer.BASE}/img/1003.png", "1", 0, 0, false)
        assertNotNull(AppHost.waitFor { (blurred.drawable as? BitmapDrawable)?.bitmap })
    }

    @Test
    fun notificationTapOpensItsUrl() {
        val url = "${StubServer.BASE}/web/privacidad.html"
        // After this call, the shadowed NotificationManager must hold exactly one notification,
        // with the given title.
        NotificationsManager.createNotification(app, "Aviso", "Nuevo contenido", "SocialesBreakingNews", url)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Aviso", shadowOf(notification).contentTitle.toString())
        // Sending the content intent, as a tap would, starts a VIEW intent on the notification's
        // URL.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
    }

    @Test
    fun playbackControlsDrivePlaybackService() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val controls = PlaybackControlsFragment()
        // commitNow adds the controls synchronously, so the fragment already has its view for the
        // click below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, controls).commitNow()
        val audios = arrayListOf(
            Audio("1", "Boda", "Crónica", "${StubServer.BASE}/audio/1.mp3", null),
            Audio("2", "Gala", "Crónica", "${StubServer.BASE}/audio/2.mp3", null))
        controls.load(audios, 0, false)

        controls.requireView().findViewById<ImageView>(R.id.btn_playback_play_pause).performClick()
        // Drains every service intent started so far. The controls started more than one, and the
        // play request is the last of them.
        val asked = generateSequence { shadowOf(app).nextStartedService }.toList()
        val play = asked.last()
        assertEquals("action_play", play.action)
        assertEquals(PlaybackService::class.java.name, play.component!!.className)
        // The whole playlist travels with the play request as a parcelable list under
        // lstAudioUrls, compared here by URL.
        assertEquals(audios.map { it.urlAudio }, play.getParcelableArrayListExtra<Audio>("lstAudioUrls")!!.map { it.urlAudio })

        // The status the controls asked for on resume comes from a service with no playlist yet:
        // the controls answer with their own audios.
        val status = asked.first { it.action == "notify_status" }
        // The notify_status intent the controls sent earlier drives a newly created
        // PlaybackService through startCommand.
        Robolectric.buildService(PlaybackService::class.java, status).create().startCommand(0, 1)
        idle()
        // After idling, the last started service intent is the set_content answer, and it carries
        // both audios.
        val content = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals("set_content", content.action)
        assertEquals(2, content.getParcelableArrayListExtra<Audio>("lstAudioUrls")!!.size)
    }
}
