/*
 * Common contract for ad views: identity, backing view and parent, html content size, readiness
 * and resizing.
 */
package com.tallevel.grdroid.ads

import android.view.View
import android.view.ViewParent

interface BaseAdvertisement {
    fun getId(): Int
    fun getViewParent(): ViewParent?
    fun getView(): View
    fun getHtmlWidth(): Int
    fun getHtmlHeight(): Int
    fun isReady(): Boolean
    fun setDimens(width: Int, height: Int)

    companion object {
        const val EXPIRY_DEFAULT = 5000
    }
}
