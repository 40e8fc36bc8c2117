/*
 * Suspends for three seconds, then calls App.KillApp.
 */
package com.tallevel.sociales.activities

import com.tallevel.grdroid.utilerias.App
import kotlinx.coroutines.delay

suspend fun waitThenKillApp() {
    delay(3000)
    App.KillApp()
}
