/*
 * On load, hides the nexus passed to the constructor, not the callback's argument, and sets
 * SplashActivity.flipOk; a failure only logs a warning.
 */
package com.tallevel.sociales.activities

import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.log.Log

class FlipAdvertisementListener internal constructor(
    private val adNexus: AdvertisementNexus,
) : AdvertisementNexus.AdvertisementListener {

    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
        adNexus.hide()
        SplashActivity.flipOk = true
    }

    override fun onAdFailed() {
        Log.w("AdvertisementNexus", "FLIP FAILED !")
    }
}
