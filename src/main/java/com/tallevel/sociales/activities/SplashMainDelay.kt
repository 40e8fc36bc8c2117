/*
 * Waits the given milliseconds, treating negative values as zero, then calls goToMain.
 */
package com.tallevel.sociales.activities

import kotlinx.coroutines.delay

suspend fun SplashActivity.waitThenGoToMain(time: Long) {
    delay(if (time <= 0) 0L else time)
    goToMain()
}
