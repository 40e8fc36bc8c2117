/*
 * Retains an article list, a current index, a section id and a fromGallery number for a detail
 * pager across configuration changes.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.ArticuloBase

class PagerDetailFragmentViewModel private constructor(
    val articulos:List<ArticuloBase>?,
    var index:Int,
    val idSeccion: String?,
    val fromGallery: Int
) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * Is the only way to build it since the constructor is private; the values reach the view
     * model unchanged, and the list and section id may be null.
     */
    class Factory(
        private val articulos:List<ArticuloBase>?,
        private val index:Int,
        private val idSeccion: String?,
        private val fromGallery: Int
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == PagerDetailFragmentViewModel::class.java) {
                PagerDetailFragmentViewModel(articulos, index, idSeccion, fromGallery)
            } else {
                null
            } as T
    }

    companion object {
        private const val TAG = "PagerDetailFragmentViewModel"
    }
}
