/*
 * Reports whether the device has usable network access, overall or over Wi‑Fi or cellular only, by
 * asking the system ConnectivityManager. Each method picks its path by API level: above Android P
 * it reads the transports in the active network's capabilities, and on P or lower it reads the
 * older NetworkInfo connected and available flags. No state is kept between calls, and when the
 * ConnectivityManager is missing every method returns false.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.tallevel.grdroid.log.Log

import kotlin.jvm.JvmStatic

object Connectivity {
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager == null) return false
        // On API 29 and up, online means the active network reports a cellular, Wi‑Fi or Ethernet
        // transport; any other transport, or no active network (null capabilities), gives false.
        val result = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val capabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            )
            if (capabilities != null) {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) || capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )
            } else { false }
        } else {
            // On the older path both isConnected and isAvailable must hold; an absent network or a
            // thrown exception is logged and turned into false, so callers never see an exception.
            try {
                val activeNetwork = connectivityManager.activeNetworkInfo
                if (activeNetwork != null && activeNetwork.isConnected && activeNetwork.isAvailable) {
                    true
                } else {
                    if (activeNetwork != null) Log.e("Conectivity", "isConnected(): " + activeNetwork.isConnected + " ,isAvailable(): " + activeNetwork.isAvailable)
                    false
                }
            } catch (e: Exception) {
                Log.e("Conectivity", e.message)
                false
            }
        }
        return result
    }

    @JvmStatic
    fun isConnectedWifi(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager == null) return false
        // Only the active network is checked here, so with Wi‑Fi joined but cellular active this
        // returns false; the pre‑29 branch instead asks for the Wi‑Fi network by type, whether or
        // not it is active.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val capabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            )
            capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            val info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            info != null && info.isConnected && info.isAvailable
        }
    }

    @JvmStatic
    fun isConnectedMobile(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager == null) return false
        // Same as isConnectedWifi, using the cellular transport and TYPE_MOBILE.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val capabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            )
            capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } else {
            val info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            info != null && info.isConnected && info.isAvailable
        }
    }
}
