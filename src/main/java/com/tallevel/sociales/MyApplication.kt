/*
 * Application entry point that sets up the shared HTTP cache and the Picasso singleton, seeds the
 * global network flag, and logs app activation to Facebook events. A lifecycle listener ties
 * network tracking to app visibility. On API 24+, each foreground refreshes
 * HttpClient.networkIsAvailable and registers a default-network callback that sets the flag when a
 * network becomes available or is lost. Each background unregisters the last registered callback.
 * The callback reference is a local of onCreate captured by both handlers, which is how the
 * background handler finds what the foreground handler registered.
 */
package com.tallevel.sociales

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

import com.facebook.appevents.AppEventsLogger
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.utilerias.Connectivity
import com.squareup.picasso.Cache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.io.File

open class MyApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        // Captured by both lifecycle handlers; it holds the most recently registered callback so
        // onAppBackground can unregister that same object.
        var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

        // initSingletons
        initSingletons()

        // Seeds the flag once at startup. After this, only the API 24+ foreground refresh and
        // callbacks below update it, so on older devices it keeps this value.
        HttpClient.networkIsAvailable = Connectivity.isOnline(this)

        registerActivityLifecycleCallbacks(
            ActivityLiveCycleListener(object : AppStateListener {
                var connectivityManager: ConnectivityManager? = null

                override fun onAppForeGround() {
                    connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        HttpClient.networkIsAvailable = Connectivity.isOnline(this@MyApplication)
                        defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                super.onAvailable(network)
                                HttpClient.networkIsAvailable = true
                            }

                            override fun onLost(network: Network) {
                                super.onLost(network)
                                HttpClient.networkIsAvailable = false
                            }
                        }
                        // The !! cannot fail here because the callback was assigned just above.
                        connectivityManager?.registerDefaultNetworkCallback(defaultNetworkCallback!!)
                    }
                }

                override fun onAppBackground() {
                    connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Skipped when no callback has been registered yet, for example on a
                        // background that comes before any foreground.
                        defaultNetworkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
                    }
                }
            })
        )

        // FBEvents
        AppEventsLogger.activateApp(this)
    }

    protected fun initSingletons() {
        // Init Caching
        HttpClient.setUpCache(File(applicationContext.cacheDir.path, "ok_http"))

        // Picasso.setSingletonInstance throws IllegalStateException if a singleton already exists;
        // that case is logged and startup continues.
        try {
            // Picasso keeps no in-memory bitmap cache and fetches through the OkHttp client that
            // HttpClient supplies.
            val builder = Picasso.Builder(applicationContext)
                .memoryCache(Cache.NONE)
            builder.downloader(OkHttp3Downloader(HttpClient().client))
            Picasso.setSingletonInstance(builder.build())
        } catch (e: IllegalStateException) {
            Log.e("MyApplication_initSingletons", "ISE Picasso already initialized ${e.message}")
        }
    }
}
