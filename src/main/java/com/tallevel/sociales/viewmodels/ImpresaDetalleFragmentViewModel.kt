/*
 * Retains a position and an article for a detail fragment across configuration changes.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.ImpresaArticulo

class ImpresaDetalleFragmentViewModel private constructor(
    val position:Int,
    val articulo: ImpresaArticulo?
) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * Is the only route to an instance because the constructor is private; it passes the position
     * and the article unchanged, and the article may be null.
     */
    class Factory(private val position:Int, private val articulo: ImpresaArticulo?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == ImpresaDetalleFragmentViewModel::class.java) {
                ImpresaDetalleFragmentViewModel(position, articulo)
            } else {
                null
            } as T
    }

    companion object {
        private const val TAG = "ImpresaDetalleFragmentViewModel"
    }
}
