/*
 * Sizes a Nexus ad slot in the cover list once its ad has loaded. Banners set the container height
 * from the ad, and grid ads set the ad view's height to whole grid rows.
 */
package com.tallevel.sociales.adapters

import android.view.ViewGroup

import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.sociales.objects.Anuncio

/***
 * Ajusta la altura del contenedor o del anuncio cuando este termina de cargar.
 * */
class PortadaBlockNexusLoadListener(
    private val isBanner: Boolean,
    private val container: ViewGroup,
    private val adNexus: AdvertisementNexus,
    private val anuncio: Anuncio,
    private val adapter: PortadaBlockAdapter
) : AdvertisementNexus.AdvertisementListener {

    /**
     * The banner branch uses the adNexus given at construction, and the grid branch uses the
     * instance passed to this callback.
     */
    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
        if(isBanner){
            // A banner takes the ad's height for the container's measured width. Grid ads are
            // sized instead to their row span multiplied by the cell height.
            val height = adNexus.getAdHeight(container.measuredWidth)
            container.layoutParams.height = height
        }
        else{
            adapter.run {
                // Without hubInfo, the loaded ad or its layout params, no height changes, though
                // the layout is still requested.
                anuncio.hubInfo?.also { hubInfo ->

                    advertisementNexus?.layoutParams?.also {
                        // For example, a row span of 2 at a cellHeight of 150 gives 300.
                        it.height = cellHeight * hubInfo.getRowSpanByCols(gCols)
                    }
                }
            }
        }
        // Needed so the changed height is applied once the ad has loaded.
        container.requestLayout()
    }

    /**
     * A failed load leaves the slot size as it was.
     */
    override fun onAdFailed() {}

}
