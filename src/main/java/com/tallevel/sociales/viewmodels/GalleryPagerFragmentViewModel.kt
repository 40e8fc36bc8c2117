/*
 * Keeps a gallery pager's article, gallery, rotation flag, info state and prime flag across
 * configuration changes, along with whether fullscreen is on.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloGaleria

class GalleryPagerFragmentViewModel(
    var articuloBase: ArticuloBase?,
    var articuloGaleria: ArticuloGaleria?,
    val isRotateImage: Boolean,
    var infostate: Int,
    var isPrime: Boolean
) : ViewModel() {

    private var galeria: ArticuloGaleria? = null
    /**
     * Starts false on each new instance, but the provider hands back the same instance after
     * recreation, so the flag survives rotation.
     */
    var isFullscreen = false

    /**
     * The constructor is public, unlike the other view models here, yet this Factory is how a
     * ViewModelProvider builds it with these five values passed through unchanged.
     */
    class Factory(
        private val articuloBase: ArticuloBase?,
        private val articuloGaleria: ArticuloGaleria?,
        private val rotateImage: Boolean,
        private val infoState: Int,
        private val isPrime: Boolean,
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == GalleryPagerFragmentViewModel::class.java) {
                GalleryPagerFragmentViewModel(articuloBase, articuloGaleria, rotateImage, infoState, isPrime)
            } else {
                null
            } as T
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "GalleryPagerFragmentViewModel"
    }
}
