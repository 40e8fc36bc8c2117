/*
 * Resizes the advertisement's view once its HTML content reports a positive height, sets
 * SplashActivity.flipOk, and asks the parent view to lay out again; a height of zero or less
 * changes nothing.
 */
package com.tallevel.sociales.activities

import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.utilerias.Screen

class FlipAdListener internal constructor() : ADListener {
    override fun refreshView(advert: BaseAdvertisement) {
        val context = advert.getView().context
        if (advert.getHtmlHeight() > 0) {
            SplashActivity.flipOk = true
            val layoutParams = advert.getView().layoutParams
            // The HTML height is multiplied by Screen.getDensidad and truncated to an Int, so 50
            // with a factor of 2.5 gives 125.
            layoutParams.height = (advert.getHtmlHeight() * Screen.getDensidad(context)).toInt()
            advert.setDimens(Screen.getWidth(context), Screen.getHeight(context))
            val parent = advert.getViewParent()
            if (null != parent) {
                parent.requestLayout()
            }
        }
    }

    override fun onADSuccess(advert: BaseAdvertisement) {

    }
}
