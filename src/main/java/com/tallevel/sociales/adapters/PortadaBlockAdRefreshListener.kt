/*
 * Sizes a cover-list ad slot each time the ad reports a refresh. Banners follow the ad's HTML size
 * times the scale, and grid ads fill whole cells of the adapter's grid. It reads the column count,
 * cell size, toolbar height and overscroll settings from the adapter, and it writes heights into
 * the layout params of the slot container and the ad view.
 */
package com.tallevel.sociales.adapters

import android.view.ViewGroup

import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.sociales.objects.Anuncio

/**
 * Redimensiona la vista del anuncio y su contenedor al refrescarse.
 * */
class PortadaBlockAdRefreshListener(
    private val isBanner: Boolean,
    private val scale: Double,
    private val position: Int,
    private val adapter: PortadaBlockAdapter,
    private val container: ViewGroup,
    private val holder: PortadaBlockAdapter.ViewHolder,
    private val anuncio: Anuncio
) : ADListener {

    override fun refreshView(advert: BaseAdvertisement) {
        var width = 0
        var height = 0
        if(isBanner){
            // A banner is scaled from its HTML size; with scale 1.5, a 320x50 banner becomes
            // 480x75.
            width = (advert.getHtmlWidth() * scale).toInt()
            height = (advert.getHtmlHeight() * scale).toInt()
            // Banners near the top of the list also set the toolbar overscroll area.
            if(position < adapter.maxIndexToAddToolbarOverscroll){
                adapter.setTopOverscroll(adapter.toolBarH, adapter.overScrollColor)    }

            // Only the container's height changes, and its width stays as laid out.
            val cParams = container.layoutParams
            // The container's padding is added so the ad is not clipped by it.
            cParams.height = height + holder.container!!.paddingTop
        }
        else{
            // Grid ads cover their column and row spans in whole cells; hubInfo must be present
            // here.
            width = anuncio.hubInfo!!.getColSpanByCols(adapter.gCols) * adapter.cellWidth
            height = anuncio.hubInfo!!.getRowSpanByCols(adapter.gCols) * adapter.cellHeight
        }
        // Only the height goes into the ad view's layout params. The width reaches the ad through
        // setDimens.
        val oParams = advert.getView().layoutParams
        oParams.height = height
        advert.setDimens(width, height)
        // One layout request on the container applies both the container and ad-view changes.
        container.requestLayout()
    }

    /**
     * Success needs no work here, because sizing happens only when the ad refreshes.
     */
    override fun onADSuccess(advert: BaseAdvertisement) {}

}
