/*
 * Holds whether the view pager should be enabled, exposed read-only through
 * onStatusChangedViewPager, and pairs an ArticuloBase with its index.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.tallevel.sociales.objects.ArticuloBase

class ViewModelOnPageChanged : ViewModel() {
    private val viewPagerEnabled = MutableLiveData<Boolean>()
    fun setEnabledViewPager(enabled: Boolean) {
        // Setting value directly must happen on the main thread, and observers get the new value.
        viewPagerEnabled.value = enabled
    }

    fun onStatusChangedViewPager(): LiveData<Boolean> {
        return viewPagerEnabled
    }

    data class ObjectArticulo(val articuloBase: ArticuloBase, val index: Int)
}
