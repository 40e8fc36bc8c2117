/*
 * Mutable settings object for sharing, site and app identity, player and download values, all null
 * or zero until assigned. The exception is timeoutMillis, which starts at ten seconds in
 * milliseconds and can be updated from text through setTimeoutMillis, which validates the input.
 */
package com.tallevel.grdroid.objects

import com.tallevel.grdroid.utilerias.Utilities

class MediaConfigs {
    companion object {
        private const val TIMEOUT_DEFAULT: Long = 10000
    }

    var isShareEnabled: Boolean = false
    var shareText: String? = null
    var transformerUrl: String? = null
    var grid: String? = null
    var externalStoragePath: String? = null
    var is3Modulo: String? = null
    var is3ModuloError: String? = null
    var urlWebsite: String? = null
    var urlNewsletter: String? = null // Subscribe to Newsletter
    var idApp: String? = null
    var appName: String? = null // App name
    var nombreCuenta: String? = null
    var idSuscriptor: String? = null
    var appVersion: String? = null
    var discoverBehavior: Int = 0
    /**
     * setTimeoutMillis(String) only ever stores a parsed positive value, the default, or the value
     * already held here.
     */
    var timeoutMillis: Long = TIMEOUT_DEFAULT

    // Non-numeric input falls back to the default; non-positive values keep the current timeout
    fun setTimeoutMillis(timeout: String) {
        // For example, "2500" gives 2500 and "abc" gives 10000. "0" is replaced by the current
        // value, so the timeout stays unchanged.
        var timeoutMillis = if (Utilities.isNumeric(timeout)) timeout.toLong() else TIMEOUT_DEFAULT //In miliseconds
        if (timeoutMillis <= 0) timeoutMillis = this.timeoutMillis
        this.timeoutMillis = timeoutMillis
    }

    var urlAppDownload: String? = null
    var playerCode: String? = null
    var playerDomain: String? = null
    var urlConcentradora: String? = null
}
