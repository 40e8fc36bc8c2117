/*
 * Holds a fragment's search filters, display texts, paging counters and loaded lists across
 * configuration changes, with no logic beyond logging when cleared. The constructor is private, so
 * instances come only from the nested Factory through a ViewModelProvider.
 */
package com.tallevel.sociales.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.sociales.objects.Fototienda
import com.tallevel.sociales.objects.LoMasReciente

class FototiendaFragmentViewModel private constructor(
    var name: String?
) : ViewModel() {
    var textoBusqueda: String? = null
    var fechaBusquedaIni: String? = null
    var fechaBusquedaFin: String? = null
    var seccionIds: String? = null
    var txtSecciones: String? = null
    var idSeccionFT: String? = null
    var txtFechaIni: String? = null
    var txtFechafin: String? = null
    /**
     * Paging counters start at zero on each new instance and change only when callers assign them.
     */
    var currentPage = 0
    var totalPages = 0
    var totalElements = 0
    var isMostrarBusquedaAvanzada = false
    var lstLoMasReciente: List<LoMasReciente>? = null
    var lstFototienda: List<Fototienda?>? = null
    // Getter exposed to Java as canRequestPage()
    @get:JvmName("canRequestPage")
    var canRequestPage = false

    /**
     * Carries the name into the view model and builds one only when the provider asks for this
     * exact class.
     */
    class Factory(private val name: String?) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == FototiendaFragmentViewModel::class.java) {
                FototiendaFragmentViewModel(name)
            } else {
                null
            } as T
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "FototiendaFragmentViewModel"
    }
}
