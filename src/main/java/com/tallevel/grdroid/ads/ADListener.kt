package com.tallevel.grdroid.ads

/**
 * Callback for an ad view: asks it to redraw, and reports that the ad loaded successfully.
 */
interface ADListener {
    /**
     * Realiza el `refresh` de la vista con el anuncio.
     *
     * @param advert Anuncio que se muestra en la vista.
     */
    fun refreshView(advert: BaseAdvertisement)

    /**
     * Se llama cuando el anuncio se obtuvo exitosamente.
     *
     * @param advert Anuncio que se muestra en la vista.
     */
    fun onADSuccess(advert: BaseAdvertisement)
}
