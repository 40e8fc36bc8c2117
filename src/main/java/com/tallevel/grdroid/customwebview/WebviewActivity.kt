package com.tallevel.grdroid.customwebview

/**
 * The web screen callers open as WebviewActivity is the one implemented by [CustomWebView]
 * (same activity, same openWeb overloads and manifest entry).
 */
@Suppress("DEPRECATION")
typealias WebviewActivity = CustomWebView
