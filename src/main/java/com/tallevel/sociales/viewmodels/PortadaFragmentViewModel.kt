/*
 * Retains a feed URL and a portada id, plus the articles, header, is3 value, ad configs, timestamp
 * and checksum loaded for them, across configuration changes. The fields are plain storage that
 * callers fill, and instances come only from the Factory.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.Header
import com.tallevel.sociales.objects.IS3

class PortadaFragmentViewModel private constructor(
    var feedUrl:String?,
    var idPortada: String?
): ViewModel() {
    var lstArticulos: List<ArticuloBase>? = null
    var header: Header? = null
    var is3: IS3? = null
    var lstAdConfig: List<AdConfig>? = null
    /**
     * Starts at zero until a caller assigns it, as checksum starts null.
     */
    var timestamp = 0L
    var checksum: String? = null

    /**
     * Takes idPortada before feedUrl, the reverse of the constructor order, and create swaps them
     * back; keep both orders in step when adding parameters.
     */
    class Factory(
        private val idPortada: String?,
        private val feedUrl: String?
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == PortadaFragmentViewModel::class.java) {
                PortadaFragmentViewModel(feedUrl, idPortada)
            } else {
                null
            } as T
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "PortadaFragmentViewModel"
    }
}
