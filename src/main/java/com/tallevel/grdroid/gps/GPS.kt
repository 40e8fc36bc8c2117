/*
 * Looks up the device location through the platform LocationManager, which is fetched from the
 * first non-null Context and kept in this singleton. Each lookup first calls updateAvailability,
 * which refreshes the GPS and network flags and the provider name that getLastLocation and
 * getLocation then use. Both lookups also need fine and coarse location permission. getLocation
 * registers a listener for continuous updates and schedules removeListener to unregister it after
 * a timeout. The object also holds EncriptALfaNum and DecriptALfaNum, two position-dependent
 * character transforms that undo each other.
 */
package com.tallevel.grdroid.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.tallevel.grdroid.log.Log

import java.util.Timer
import java.util.TimerTask

/**
 * A helper class to manage GPS functionality.
 */
@SuppressLint("MissingPermission")
object GPS {

    // ==================================================================
    // region Constants
    // ==================================================================
    private const val TAG = "GPS"
    // ==================================================================
    // endregion Constants
    // ==================================================================

    // ==================================================================
    // region Fields
    // ==================================================================
    private var locManager: LocationManager? = null
    /**
     * Provider chosen by the last updateAvailability call: GPS_PROVIDER when GPS is enabled, else
     * NETWORK_PROVIDER when network is, else null. getLastLocation reads only this value.
     */
    private var provider: String? = null
    /**
     * Provides a flag indicating whether the gps provider is enabled.
     */
    private var pGps = false
    /**
     * Provides a flag indicating whether the network provider is enabled.
     */
    private var pNetwork = false
    // ==================================================================
    // endregion Fields
    // ==================================================================

    // ==================================================================
    // region Methods
    // ==================================================================
    /**
     * Updates the availability of the device's GPS and network services.
     */
    private fun updateAvailability() {
        // Both checks read this local copy. While the manager is null, both flags become false and
        // provider becomes null without calling the platform.
        val cm = locManager
        try {
            pNetwork = cm != null && cm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            provider = if (pNetwork) LocationManager.NETWORK_PROVIDER else null
        } catch (e: Exception) {
            // If the network check throws, pNetwork and provider keep the values from the previous
            // call.
            Log.w(TAG, "Ex getting provider status 1 " + e.message)
        }
        try {
            pGps = cm != null && cm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // This assignment runs after the network one, so provider ends as GPS_PROVIDER
            // whenever GPS is enabled and both checks complete without throwing.
            if (pGps) provider = LocationManager.GPS_PROVIDER
        } catch (e: Exception) {
            Log.w(TAG, "Ex getting provider status 2 " + e.message)
        }
    }

    /**
     * Returns the last known location upon request.
     *
     * @param ctx Context
     * @return last known location
     */
    fun getLastLocation(ctx: Context?): Location? {
        var lastknown: Location? = null
        if (ctx != null) {
            // The manager is fetched once and reused by every later call. removeListener does
            // nothing until it is set.
            if (locManager == null) {
                locManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            }
            updateAvailability()
            // A null provider means neither provider was found enabled, so no lookup is made and
            // null is returned.
            if (provider != null &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Returns the platform's cached fix for the chosen provider. That fix can itself
                // be null.
                lastknown = locManager?.getLastKnownLocation(provider!!)
            }
        }
        return lastknown
    }

    /**
     * Gets current location identified by the device listener upon request.
     *
     * @param ctx Context
     * @param listener Location listener
     * @param timeout Timeout value
     * @return successful or unsuccessful operation
     */
    fun getLocation(ctx: Context?, listener: LocationListener?, timeout: Long): Boolean {
        // Set to true once at least one provider registration is made. The result is false when
        // neither provider is enabled or a permission is missing.
        var isInitiate = false
        if (ctx != null && listener != null) {
            if (locManager == null) {
                locManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            }

            updateAvailability()

            if (pGps && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Zero minimum time and distance ask for every update the provider produces.
                // Callbacks run on the main looper whatever thread calls this.
                locManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper()
                )
                isInitiate = true
            }

            try {
                if (pNetwork &&
                    ActivityCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    locManager?.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    )
                    isInitiate = true
                }
            } catch (e: NullPointerException) {
                // Do nothing
            }
        }

        // remueve el listener despues del timeout
        val timer = Timer()
        // Scheduled even when nothing was registered or ctx or listener is null; with a null ctx
        // or listener, removeListener does nothing. The task runs on the Timer's own thread after
        // timeout milliseconds.
        timer.schedule(object : TimerTask() {
            override fun run() {
                removeListener(ctx, listener)
            }
        }, timeout)

        return isInitiate
    }

    /**
     * Cancels an active or inactive listener.
     */
    fun removeListener(context: Context?, listener: LocationListener?) {
        // The context is checked for null after the manager and listener checks pass, so a null
        // context skips the removal.
        if (locManager != null && listener != null && context != null &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // removeUpdates unregisters the listener from every provider, so one call undoes both
            // registrations made by getLocation.
            locManager?.removeUpdates(listener)
        }
    }

    /**
     * Encript alfanum.
     */
    fun EncriptALfaNum(strPrm: String): String {
        val mod = 51
        val n = 13
        val m = 31
        var ca: Int
        var mask: Boolean
        val cPnt = strPrm.toCharArray()
        val lenpnt = cPnt.size
        // Only '-', '.', digits and ASCII letters are changed, each shifted within that 64-symbol
        // set by an offset based on its position. Other characters are copied unchanged, so the
        // output keeps the input's length.
        for (i in 0 until lenpnt) {
            ca = cPnt[i].code
            mask = (ca in 45..46 || ca in 48..57 || ca in 65..90 || ca in 97..122)
            if (mask) {
                // These steps close the gaps between the four ranges. '-' and '.' map to 45-46,
                // digits to 47-56, 'A'-'Z' to 57-82 and 'a'-'z' to 83-108, one contiguous block of
                // 64 values.
                if (ca >= 97) ca -= 6
                if (ca >= 65) ca -= 7
                if (ca >= 48) ca -= 1
                // The offset at position i is (13*i+31)%51, so it lies between 0 and 50. Example
                // at i=0: the offset is 31, 'A' compacts to 57, and (12+31)%64=43 gives 88, which
                // the steps below widen to 102, 'f'.
                ca = (ca - 45 + (n * i + m) % mod) % 64 + 45
                // Reverses the compaction, so every result lands back on '-', '.', a digit or a
                // letter.
                if (ca >= 83) ca += 6
                if (ca >= 57) ca += 7
                if (ca >= 47) ca += 1
                cPnt[i] = ca.toChar()
            }
        }
        return String(cPnt)
    }

    /**
     * Decript alfanum.
     */
    fun DecriptALfaNum(strPrm: String): String {
        val mod = 51
        val n = 13
        val m = 31
        var ca: Int
        var mask: Boolean
        val cPnt = strPrm.toCharArray()
        val lenpnt = cPnt.size
        // Uses the same per-position offset as EncriptALfaNum and subtracts it, so decrypting an
        // encrypted string restores it.
        for (i in 0 until lenpnt) {
            ca = cPnt[i].code
            mask = (ca in 45..46 || ca in 48..57 || ca in 65..90 || ca in 97..122)
            if (mask) {
                if (ca >= 97) ca -= 6
                if (ca >= 65) ca -= 7
                if (ca >= 48) ca -= 1
                // Adding 19 puts the value 64 above its block offset, so subtracting at most 50
                // never goes negative and % gives no negative remainder. Example at i=0: 'f'
                // compacts to 88, becomes 107, and (107-31)%64=12 gives 57, which widens back to
                // 'A'.
                ca += 19
                ca = (ca - (n * i + m) % mod) % 64 + 45
                if (ca >= 83) ca += 6
                if (ca >= 57) ca += 7
                if (ca >= 47) ca += 1
                cPnt[i] = ca.toChar()
            }
        }
        return String(cPnt)
    }
    // ==================================================================
    // endregion Methods
    // ==================================================================
}
