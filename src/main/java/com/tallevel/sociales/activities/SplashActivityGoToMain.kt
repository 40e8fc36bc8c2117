/*
 * Waits out the remaining time only while an ad is visible, then opens the main screen, either
 * after a flip animation or directly.
 */
package com.tallevel.sociales.activities

import android.view.View
import android.view.ViewGroup
import com.tallevel.sociales.R
import com.tallevel.sociales.views.FlipView
import kotlinx.coroutines.delay

internal suspend fun SplashActivity.goToMainAfter(remainingTime: Long) {
    delay(if (SplashActivity.adVisible && remainingTime > 0L) remainingTime else 0L)

    if (SplashActivity.flipOk) {
        // A missing or zero flip time falls back to 3000 ms.
        var tiempo = adcFlip?.tiempo ?: 0
        if (tiempo == 0) {
            tiempo = 3000
        }
        FlipView(this, findViewById<View>(R.id.splash_rly_main) as ViewGroup,
            findViewById<View>(R.id.Splash_rly_flipContainer) as ViewGroup).flip(tiempo.toLong()) {
            openMain()
        }
    } else {
        openMain()
    }
}
