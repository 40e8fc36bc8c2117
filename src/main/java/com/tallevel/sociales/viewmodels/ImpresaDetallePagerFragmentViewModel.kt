/*
 * Retains a section and a current index for a pager fragment across configuration changes.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.SeccionImpresa

class ImpresaDetallePagerFragmentViewModel private constructor(
    var index:Int,
    val seccion: SeccionImpresa?
) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * Supplies only the starting index; index stays reassignable on the view model while seccion
     * is fixed at creation.
     */
    class Factory(private val index:Int, private val seccion: SeccionImpresa?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == ImpresaDetallePagerFragmentViewModel::class.java) {
                ImpresaDetallePagerFragmentViewModel(index, seccion)
            } else {
                null
            } as T
    }

    companion object {
        private const val TAG = "ImpresaDetallePagerFragmentViewModel"
    }
}
