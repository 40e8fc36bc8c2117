/*
 * Foreground and background callbacks; MyApplication implements them to start and stop network
 * tracking.
 */
package com.tallevel.sociales

interface AppStateListener {
    fun onAppForeGround()
    fun onAppBackground()
}
