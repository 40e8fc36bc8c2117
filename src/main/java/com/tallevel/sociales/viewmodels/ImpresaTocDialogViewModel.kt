/*
 * Retains a list of pages plus the selected page and article indexes for a dialog across
 * configuration changes.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.PaginaImpresa

class ImpresaTocDialogViewModel private constructor(
    val paginasList: MutableList<PaginaImpresa>,
    val pageIndex: Int,
    val articleIndex: Int
) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(
        private val paginasList: MutableList<PaginaImpresa>,
        private val pageIndex: Int,
        private val articleIndex: Int
    ) :
        ViewModelProvider.Factory {
        /**
         * The page list is passed by reference and not copied, so any change the caller or the
         * dialog makes to it is seen by both; the indexes are fixed at creation.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == ImpresaTocDialogViewModel::class.java) {
                ImpresaTocDialogViewModel(
                    paginasList,
                    pageIndex,
                    articleIndex
                )
            } else {
                null
            } as T
    }

    companion object {
        private const val TAG = "ImpresaTocDialogViewModel"
    }
}
