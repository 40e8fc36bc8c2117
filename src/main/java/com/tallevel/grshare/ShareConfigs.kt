/*
 * Holds the share settings as mutable nullable strings, plus a timeout and a composer flag that
 * setShowComposer sets from text.
 */
package com.tallevel.grshare

class ShareConfigs {
    var product: String? = null
    var configVersion: String? = null
    var idApp: String? = null
    var shareVersion: String? = null
    var tempPath: String? = null
    var urlConfig: String? = null
    var urlWs: String? = null
    var urlEmail: String? = null
    var appVersion: String? = null
    var share_timeout = 0
    @get:JvmName("isShowComposer")
    var showComposer = false

    /**
     * Only "1" in any case turns the flag on; null or any other text turns it off.
     */
    fun setShowComposer(value: String?) {
        showComposer = "1".equals(value, ignoreCase = true)
    }
}
