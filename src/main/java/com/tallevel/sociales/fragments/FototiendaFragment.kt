/*
 * Runs a photo catalog screen: it first shows a list of recent items downloaded as JSON, and after
 * a search it shows paged XML results filtered by text, date range and sections in one
 * RecyclerView. onCreate builds the listeners and reads saved search state from a ViewModel.
 * onCreateView binds the views, picks a column count and either downloads the recent list or
 * rebuilds from the ViewModel. The search button, keyboard action or an automatic search in
 * onResume go through executeSearchAndSetResults to downloadPage, whose callback appends pages to
 * lstFototiendaElements. onStop copies the state back into the ViewModel.
 */
package com.tallevel.sociales.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Xml
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.adapters.FototiendaAdapter
import com.tallevel.sociales.adapters.LoMasRecienteAdapter
import com.tallevel.sociales.dialogs.SeccionesDialog
import com.tallevel.sociales.dialogs.SeccionesDialog.SeccionesDialogListener
import com.tallevel.sociales.objects.Fototienda
import com.tallevel.sociales.objects.FototiendaPage
import com.tallevel.sociales.objects.LoMasReciente
import com.tallevel.sociales.parser.FotoTiendaContentHandler
import com.tallevel.sociales.parser.LoMasRecienteParser
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.viewmodels.FototiendaFragmentViewModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Results are kept in lstFototiendaElements with a trailing null element while more pages remain,
 * and canRequestPage lets only one page download run at a time.
 */
class FototiendaFragment : Fragment() {

    private var recyclerResults: RecyclerView? = null
    private var progress: ProgressBar? = null
    private var txt_loMasReciente: TextView? = null
    private var txt_date: TextView? = null
    private var txt_total: TextView? = null
    private var txt_suburbanas: TextView? = null
    /**
     * Parses the yyyyMMdd request dates back into milliseconds for the date pickers in getMillis.
     */
    private var sdfFechaParam: SimpleDateFormat? = null
    /**
     * Both search dates are held in yyyyMMdd form because they are sent as request parameters and
     * compared by validDatesRange.
     */
    private var fechaBusquedaInicial: String? = null
    private var fechaBusquedaFinal: String? = null
    /**
     * Holds one section id or several separated by commas; sendInfoStatBusqueda treats a comma as
     * a multi-section search.
     */
    private var seccionIds: String? = null
    private var seccionNombres: String? = null
    private var idSeccionFT: String? = null
    private var extra: StringBuilder? = null
    /**
     * The text sent as the search parameter, copied from textoBusqueda when a search starts.
     */
    private var search: String? = null
    /**
     * The text of the current or pending search; executeSearchAndSetResults refuses to search when
     * it is null or empty.
     */
    private var textoBusqueda: String? = null
    private var busquedaConfig = false
    /**
     * Column count chosen in onCreateView from device type and orientation; 1 selects a linear
     * list, more selects a grid.
     */
    private var cols = 0
    private var mAdapter: FototiendaAdapter? = null
    private var adapter: LoMasRecienteAdapter? = null
    /**
     * Result items plus, while pages remain, one trailing null that the scroll listener uses as a
     * load-more marker; null here means no search has loaded yet.
     */
    private var lstFototiendaElements: MutableList<Fototienda?>? = null
    private var lstLoMasReciente: MutableList<LoMasReciente>? = null
    private var ftPage: FototiendaPage? = null
    /**
     * Set on every downloadPage call so the response callback can discard a page whose number
     * differs from the one asked for.
     */
    private var requestedPage = 0
    private var totalPages = 0
    /**
     * Zero-based page index, so the last page is totalPages - 1.
     */
    private var currentPage = 0
    private var totalElements = 0
    private var pageSize = 0
    /**
     * Cleared while a page download runs and set again when its callback finishes, so idle scroll
     * events cannot start overlapping requests.
     */
    private var canRequestPage = false
    private var canRequestAgain = false
    /**
     * Date label texts restored from the ViewModel, used by hideAndShowViews when the picker
     * labels show no selection.
     */
    private var dateFin: String? = null
    private var dateIni: String? = null
    private var urlImg: String? = null

    //Widgets for search data
    private var btnBusquedaAvanzada: Button? = null
    private var lytBusquedaAvanzada: FrameLayout? = null
    private var txtSecciones: TextView? = null
    private var txtFechaIni: TextView? = null
    private var txtFechaFin: TextView? = null
    private var txtBusqueda: EditText? = null

    //Variables to save the search data
    private var name: String? = null
    /**
     * Receives the chosen sections from SeccionesDialog.
     */
    private var seccionesListener: SeccionesDialogListener? = null
    private var fechainicioListener: OnDateSetListener? = null
    private var fechafinListener: OnDateSetListener? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null

    //ViewModel to save the search data
    private var viewModel: FototiendaFragmentViewModel? = null
    /**
     * Set only by a user-started search so executeSearchAndSetResults reads the EditText again and
     * drops the previous results.
     */
    private var flag = false
    /**
     * Sends a stats event each time the fragment attaches, before the superclass call.
     */
    override fun onAttach(context: Context) {
        Utils.sendInfostats(context, "121", "DesarrolloMovil_37", null, false, InfoStats3.getEdicion(context))
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This format must match the one used for fechaBusquedaInicial and fechaBusquedaFinal,
        // since getMillis parses those strings with it.
        sdfFechaParam = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
        // Keeps the selected ids for the next request and shows the selected names in the sections
        // label.
        seccionesListener = object : SeccionesDialogListener {
            override fun onApply(ids: String?, nombres: String?) {
                seccionIds = ids
                txtSecciones?.text = nombres
                txtSecciones?.isSelected = true
            }

            override fun onCancel() {}
        }
        // Formats the picked day twice: as a readable label for the screen and as yyyyMMdd for the
        // request and range check.
        fechainicioListener = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val sdf = SimpleDateFormat("dd MMMM yyyy", Utils.LOCALE_MX)
            txtFechaIni?.text = sdf.format(Utils.getDate(year, monthOfYear, dayOfMonth))
            fechaBusquedaInicial = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX).format(Utils.getDate(year, monthOfYear, dayOfMonth))
        }
        fechafinListener = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val sdf = SimpleDateFormat("dd MMMM yyyy", Utils.LOCALE_MX)
            txtFechaFin?.text = sdf.format(Utils.getDate(year, monthOfYear, dayOfMonth))
            fechaBusquedaFinal = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX).format(Utils.getDate(year, monthOfYear, dayOfMonth))
        }
        // onViewCreated assigns a new listener to this field before onResume attaches it, so the
        // attached listener is the one built there.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    var flv = -1
                    val l = recyclerView.layoutManager
                    if (l is LinearLayoutManager) {
                        flv = l.findLastCompletelyVisibleItemPosition()
                    }
                    // The placeholder null sits at the last index; for example with 20 items plus
                    // the null, position 20 fully visible at rest asks for currentPage + 1.
                    if (canRequestPage && flv != -1 && lstFototiendaElements!!.size > flv) {
                        if (lstFototiendaElements!![flv] == null) {
                            downloadPage(currentPage + 1)
                        }
                    }
                }
            }
        }
        // The ViewModel must exist before the following lines read the saved search fields from
        // it.
        initViewModel()
        textoBusqueda = viewModel?.textoBusqueda
        busquedaConfig = viewModel?.isMostrarBusquedaAvanzada == true
        fechaBusquedaInicial = viewModel?.fechaBusquedaIni
        fechaBusquedaFinal = viewModel?.fechaBusquedaFin
        seccionIds = viewModel?.seccionIds
        seccionNombres = viewModel?.txtSecciones
        idSeccionFT = viewModel?.idSeccionFT
        // Only a fresh start takes name from the ViewModel; a restored instance keeps the name it
        // has, so onResume does not search automatically unless that name is set.
        if (savedInstanceState == null) {
            name = viewModel?.name
        }
    }

    /**
     * Builds a new manager on every read, so each caller gets its own instance for a fresh
     * adapter.
     */
    private val layoutManager: RecyclerView.LayoutManager
        private get() {
            if (cols == 1) {
                return LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            }
            val manager = GridLayoutManager(context, cols, RecyclerView.VERTICAL, false)
            // Items for which the adapter returns a column span of 0 or less take the full row;
            // with cols = 3 and a span of 0 the item gets all 3 spans.
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val colSpan = if (mAdapter != null) mAdapter!!.getColSpan(position) else 0
                    return if (colSpan > 0) colSpan else cols
                }
            }
            return manager
        }

    /**
     * Builds the extra stats string from the stats label, the current search term and the sections
     * label text, logs it and sends it.
     */
    private fun buildTextInfoStat(textInfoStat: String) {
        extra = StringBuilder()
        extra!!
                .append("grcifp=")
                .append(textInfoStat)
                .append("&grcd1=\"busquedapalabras:")
                .append(search)
                .append("\"")
                .append("&grcd2='edicion:")
                .append(txtSecciones!!.text.toString())
                .append("'")
        Log.i(TAG, "fp: " + textInfoStat + " extra: " + extra)
        Utils.sendInfostats(context, "121", textInfoStat, null, false, extra.toString())
    }

    /**
     * Chooses the stats label: no section or several sections use one generic label, while a
     * single section id is mapped per plaza read from R.string.idplaza, and unmatched ids are only
     * logged.
     */
    private fun sendInfoStatBusqueda() {
        Log.i("sendInfoStat", "secciones: " + txtSecciones?.text + " secciones ids: " + seccionIds)
        if (seccionIds == null || seccionIds!!.contains(",")) {
            buildTextInfoStat("DesarrolloMovil_10")
        } else {
            if (resources.getString(R.string.idplaza) == "1") {
                when (seccionIds) {
                    "251" -> buildTextInfoStat("DesarrolloMovil_46")
                    "62" -> buildTextInfoStat("DesarrolloMovil_44")
                    "84" -> buildTextInfoStat("DesarrolloMovil_43")
                    "88" -> buildTextInfoStat("DesarrolloMovil_47")
                    "86" -> buildTextInfoStat("DesarrolloMovil_48")
                    "91" -> buildTextInfoStat("DesarrolloMovil_49")
                    "90" -> buildTextInfoStat("DesarrolloMovil_50")
                    else -> Log.i(TAG, "Id is not matching")
                }
            } else if (resources.getString(R.string.idplaza) == "2") {
                when (seccionIds) {
                    "62" -> buildTextInfoStat("DesarrolloMovil_51")
                    "760" -> buildTextInfoStat("DesarrolloMovil_52")
                    else -> Log.i(TAG, "Id is not matching")
                }
            } else if (resources.getString(R.string.idplaza) == "3") {
                when (seccionIds) {
                    "17" -> buildTextInfoStat("DesarrolloMovil_38")
                    "125" -> buildTextInfoStat("DesarrolloMovil_42")
                    else -> Log.i(TAG, "Id is not matching")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val mView = inflater.inflate(R.layout.fragment_fototienda, container, false)
        // The config reads below need the view's context, so the data manager is taken from it.
        val dm = Utils.getDataManager(mView.context)
        btnBusquedaAvanzada = mView.findViewById(R.id.btnBusquedaAvanzada)
        lytBusquedaAvanzada = mView.findViewById(R.id.lytBusquedaAvanzada)
        txtSecciones = mView.findViewById(R.id.txt_secciones)
        txtFechaIni = mView.findViewById(R.id.txt_fecha_ini)
        txtFechaFin = mView.findViewById(R.id.txt_fecha_fin)
        txtBusqueda = mView.findViewById(R.id.etBusqueda)
        recyclerResults = mView.findViewById(R.id.fotoTienda_recycler)
        progress = mView.findViewById(R.id.fotoTienda_pb)
        txt_loMasReciente = mView.findViewById(R.id.fotoTienda_lMR_tv)
        txt_total = mView.findViewById(R.id.fotoTienda_total)
        txt_date = mView.findViewById(R.id.fotoTienda_fecha)
        txt_suburbanas = mView.findViewById(R.id.fotoTienda_suburbanas)
        val isLandscape = Screen.isLandscape(mView.context)
        // Phone portrait gives 1 column, phone landscape 2, tablet portrait 2 and tablet landscape
        // 3.
        cols = if (Screen.isTablet(mView.context)) {
            if (isLandscape) COL_TBL_LAND else COL_TBL_PORT
        } else {
            if (isLandscape) COL_CEL_LAND else COL_CEL_PORT
        }
        // Replaces the value restored from the ViewModel in onCreate with the current config
        // value.
        idSeccionFT = Utils.getDataManager(requireActivity()).getConfig("idfototienda")
        // The page size comes from config, with DEFAULT_PAGE_SIZE (20) passed as the default.
        pageSize = Utils.coarseInt(dm.getConfig("num_paginacion"), DEFAULT_PAGE_SIZE)
        // On a fresh start without a preset search name, the recent list is downloaded; with a
        // name, onResume runs the search instead.
        if (savedInstanceState == null) {
            if (name == null || name == "") {
                initLoMasReciente(mView, inflater)
            }
        }
        // The search bar color follows the style of the selected section: style 1 gives red and
        // any other value blue.
        val id = dm.getConfig("selectedSuburbanaId")
        val Seccion = dm.getSeccionById(id)
        val style = Seccion.style
        val searchBar = mView.findViewById<View>(R.id.lytBarraBusqueda)
        if (style == 1) {
            searchBar.setBackgroundResource(R.drawable.search_bar_red)
        } else {
            searchBar.setBackgroundResource(R.drawable.search_bar_blue)
        }
        // Landscape leaves less room, so the advanced search panel starts hidden there.
        if (isLandscape) {
            lytBusquedaAvanzada?.visibility = View.GONE
        }
        // On recreation the saved results take priority; without them the saved recent list is
        // shown, or downloaded again if empty.
        if (savedInstanceState != null) {
            txtBusqueda?.setText(textoBusqueda)
            lstFototiendaElements = viewModel?.lstFototienda?.toMutableList<Fototienda?>()
            if (lstFototiendaElements == null) {
                lstLoMasReciente = viewModel?.lstLoMasReciente?.toMutableList<LoMasReciente>()
                if (!Utils.isNullorEmptyList(lstLoMasReciente)) {
                    showingItemsLMR(mView, lstLoMasReciente)
                } else {
                    initLoMasReciente(mView, inflater)
                }
            } else {
                // The paging state is restored together with the list, so scrolling continues from
                // the saved page.
                // A download from the previous view cannot deliver to this one, so requests are
                // allowed again.
                canRequestPage = true
                currentPage = viewModel?.currentPage ?: 0
                totalPages = viewModel?.totalPages ?: 0
                totalElements = viewModel?.totalElements ?: 0
                dateIni = viewModel?.txtFechaIni
                dateFin = viewModel?.txtFechafin
                hideAndShowViews()
                showingItemsSearched()
            }
            // A download started by the previous view can no longer hide this view's progress bar,
            // so it is hidden here.
            stopLoadingAnimation()
        }
        return mView
    }

    /**
     * The parser fills the list created here, and the callback shows it only if the fragment still
     * has a view, storing it in the ViewModel on success.
     */
    private fun initLoMasReciente(mView: View, inflater: LayoutInflater) {
        lstLoMasReciente = ArrayList()
        showLoadingAnimation()
        val dm = Utils.getDataManager(inflater.context)
        val url = dm.getConfig("url_tvfototienda_lmr")
        Net.downloadJSON(url, null, LoMasRecienteParser(lstLoMasReciente), object : DownloadListener {
            override fun onImagesReady() {}
            override fun onXMLReady(ok: Boolean) {
                if (view != null) {
                    if (ok) {
                        viewModel?.lstLoMasReciente = lstLoMasReciente
                        showingItemsLMR(view!!, lstLoMasReciente)
                    } else {
                        // A failed download leaves the list empty and shows the no-connection
                        // message.
                        Toast.makeText(activity, getString(R.string.msg_no_conexion), Toast.LENGTH_SHORT).show()
                    }
                    stopLoadingAnimation()
                }
            }
        })
    }

    /**
     * Always uses a vertical linear list, whatever the column count is.
     */
    fun showingItemsLMR(v: View, lstLoMasReciente: MutableList<LoMasReciente>?) {
        if (!Utilities.isNullorEmptyList(lstLoMasReciente)) {
            urlImg = Utils.getDataManager(v.context).getConfig("url_fgprevurl")
            adapter = LoMasRecienteAdapter(v.context, lstLoMasReciente!!, urlImg!!)
            recyclerResults!!.layoutManager = LinearLayoutManager(v.context, LinearLayoutManager.VERTICAL, false)
            recyclerResults!!.adapter = adapter
        } else {
            Log.e(TAG, "No existen resultados en \"Lo más reciente\"!")
        }
    }

    private fun executeSearchAndSetResults() {
        // A user-started search reads the EditText again and nulls the old results, so the
        // download callback builds a new list from page 0 instead of appending to the old one.
        if (flag) {
            textoBusqueda = txtBusqueda?.text.toString()
            flag = false
            if (lstFototiendaElements != null) lstFototiendaElements = null
        }
        // The date range is checked first; an empty text only shows a toast and leaves the current
        // results on screen.
        if (validDatesRange(fechaBusquedaInicial, fechaBusquedaFinal)) {
            if (Utilities.isNullorEmpty(textoBusqueda)) {
                if (activity != null) {
                    NotificationsManager.sendToast(requireActivity().applicationContext,
                            resources.getString(R.string.busquedaVacia),
                            Toast.LENGTH_LONG)
                }
            } else {
                sendInfoStatBusqueda()
                // Clearing the adapter and manager before showingItemsSearched builds new ones
                // drops the recent list or the previous results.
                recyclerResults!!.adapter = null
                recyclerResults!!.layoutManager = null
                hideAndShowViews()
                showingItemsSearched()
                search = textoBusqueda
                // Requests are enabled before the first page is asked for, otherwise downloadPage
                // would skip it.
                canRequestPage = true
                downloadPage(FIRST_PAGE)
                showLoadingAnimation()
            }
        } else {
            Toast.makeText(activity, requireActivity().getString(R.string.error_fechas), Toast.LENGTH_SHORT).show()
        }
    }

    private fun initViewModel() {
        // The ViewModel is scoped to this fragment, and the factory receives the preset search
        // name.
        val factory = FototiendaFragmentViewModel.Factory(name)
        viewModel = ViewModelProvider(this, factory).get(FototiendaFragmentViewModel::class.java)
    }

    /**
     * Called from onStop so a recreated view can restore the results, paging state and search
     * form.
     */
    private fun updateViewModel() {
        viewModel?.lstFototienda = lstFototiendaElements
        viewModel?.textoBusqueda = textoBusqueda
        // isShown records whether the panel was visible at the moment of saving.
        viewModel?.isMostrarBusquedaAvanzada = lytBusquedaAvanzada?.isShown == true
        viewModel?.fechaBusquedaIni = fechaBusquedaInicial
        viewModel?.fechaBusquedaFin = fechaBusquedaFinal
        viewModel?.seccionIds = seccionIds
        viewModel?.txtSecciones = txtSecciones?.text.toString()
        viewModel?.idSeccionFT = idSeccionFT
        viewModel?.canRequestPage = canRequestPage
        viewModel?.currentPage = currentPage
        viewModel?.totalPages = totalPages
        viewModel?.txtFechaIni = txtFechaIni?.text.toString()
        viewModel?.txtFechafin = txtFechaFin?.text.toString()
        viewModel?.totalElements = totalElements
    }

    fun showingItemsSearched() {
        // Every call builds a new adapter and layout manager; textoBusqueda is non-null here
        // because callers run it after a non-empty search or on restored results.
        mAdapter = FototiendaAdapter(requireContext(), cols, textoBusqueda!!)
        recyclerResults!!.adapter = mAdapter
        recyclerResults!!.layoutManager = layoutManager
        if (lstFototiendaElements != null) {
            mAdapter!!.swapData(lstFototiendaElements)
            search = textoBusqueda
            // On the last page no more pages exist, so the trailing null is dropped; for example
            // currentPage 2 with totalPages 3.
            if (currentPage == totalPages - 1 && lstFototiendaElements!![lstFototiendaElements!!.size - 1] == null) {
                lstFototiendaElements!!.removeAt(lstFototiendaElements!!.size - 1)
            }
        }
    }

    /**
     * Replaces the recent list header with the total count, the date range and the selected
     * sections.
     */
    fun hideAndShowViews() {
        txt_loMasReciente?.visibility = View.GONE
        txt_total?.visibility = View.VISIBLE
        txt_date?.visibility = View.VISIBLE
        txt_suburbanas?.visibility = View.VISIBLE
        if (txt_suburbanas != null) {
            // Restored section names are used first, otherwise the current sections label text.
            val textSeccion = if (seccionNombres != null && seccionNombres != "") "Ediciones: $seccionNombres" else "Ediciones: " + txtSecciones?.text
            txt_suburbanas!!.text = textSeccion
        }
        txt_total?.text = getString(R.string.total_photos) + totalElements
        // When a date label is missing or still shows no selection, the restored label texts are
        // shown instead.
        txt_date?.text = if (txtFechaIni == null || txtFechaIni!!.text.toString().contains("Sin selección")
                || txtFechaFin == null || txtFechaFin!!.text.toString().contains("Sin selección")) {
            "$dateIni al $dateFin"
        } else {
            txtFechaIni!!.text.toString() + " al " + txtFechaFin!!.text.toString()
        }
    }

    private fun downloadPage(page: Int) {
        // Recorded before the gate below, so the callback compares the response against the latest
        // page asked for.
        requestedPage = page
        // A second call while a download runs, or with an invalid range, does nothing.
        if (canRequestPage && validDatesRange(fechaBusquedaInicial, fechaBusquedaFinal)) {
            canRequestPage = false
            val cvs = Net.buildContentValues(
                    PSEARCH, search,
                    PFECHAINI, fechaBusquedaInicial,
                    PFECHAFIN, fechaBusquedaFinal,
                    PIDCATEGORIA, seccionIds,
                    PPAGINA, page.toString(),
                    PSIZE, pageSize.toString(),
                    PPLAZA, getString(R.string.plazaft)
            )


            // Each request gets a new page object that the content handler fills and the callback
            // reads.
            ftPage = FototiendaPage()
            Net.downloadXML(
                    Utils.getDataManager(activity).getConfig("url_fototienda"),
                    Xml.Encoding.UTF_8,
                    FotoTiendaContentHandler(activity, ftPage!!),
                    cvs,
                    "greforma/iphonenoticias",
                    object : DownloadListener {
                        override fun onXMLReady(ok: Boolean) {
                            // Results are only applied while the fragment still has a view.
                            if (view != null) {
                                var itemsOk = true
                                // An empty page or one whose number differs from requestedPage is
                                // treated as no result.
                                if (Utilities.isNullorEmptyList(ftPage!!.lstElements) || requestedPage != ftPage!!.page) {
                                    itemsOk = false
                                }
                                if (ok && itemsOk) {
                                    currentPage = ftPage!!.page
                                    // The first page creates the list and stores the totals; a
                                    // trailing null is added only when more than one page exists.
                                    if (lstFototiendaElements == null) {
                                        lstFototiendaElements = ArrayList<Fototienda?>(ftPage!!.lstElements).toMutableList()
                                        totalElements = ftPage!!.totalElements
                                        totalPages = ftPage!!.totalPages
                                        if (totalPages > 1) {
                                            lstFototiendaElements!!.add(null)
                                        }
                                    } else {
                                        // Pages after the first are inserted before the trailing
                                        // null; for example 20 items plus the null (size 21)
                                        // receive the next 20 at index 20, leaving the null at
                                        // index 40.
                                        lstFototiendaElements!!.addAll(lstFototiendaElements!!.size - 1, ftPage!!.lstElements!!)
                                        if (currentPage == totalPages - 1 && lstFototiendaElements!![lstFototiendaElements!!.size - 1] == null) {
                                            lstFototiendaElements!!.removeAt(lstFototiendaElements!!.size - 1)
                                        }
                                    }
                                    // Image URLs without CHECK_TRANSFORMER are rewritten to a
                                    // width of 40% of the screen; URLs that already contain it are
                                    // kept as they are.
                                    for (f in lstFototiendaElements!!) {
                                        if (f == null) continue
                                        var img = f.imageUrl
                                        if (img == null) continue
                                        if (!img.contains(CHECK_TRANSFORMER)) {
                                            val width = (Screen.getWidth(requireActivity()) * 0.4).toInt()
                                            img = Utils.getTransformedURL(
                                                    img,
                                                    width,
                                                    0
                                            )
                                        }
                                        f.imageUrl = img
                                    }
                                    lytBusquedaAvanzada?.visibility = View.GONE
                                    txt_total?.text = getString(R.string.total_photos) + totalElements
                                    mAdapter?.swapData(lstFototiendaElements)
                                } else {
                                    // On failure the count is removed from the label; the trailing
                                    // null stays, so a later idle scroll at the end tries the same
                                    // page again.
                                    txt_total?.text = getString(R.string.total_photos)
                                    NotificationsManager.sendToast(view!!.context,
                                            resources.getString(R.string.noResultados),
                                            Toast.LENGTH_LONG
                                    )
                                }
                                stopLoadingAnimation()
                                // Requests are enabled again after success or failure, ending the
                                // one-at-a-time gate.
                                canRequestPage = true
                            }
                        }

                        override fun onImagesReady() {}
                    })
        }
    }

    private fun showLoadingAnimation() {
        progress?.visibility = View.VISIBLE
    }

    private fun stopLoadingAnimation() {
        // Hides the progress bar in every case; the check only skips setting GONE twice.
        if (progress?.visibility != View.GONE) {
            progress?.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Search, Done, or an Enter key press starts a user search and hides the keyboard; other
        // actions are passed on.
        txtBusqueda?.setOnEditorActionListener(OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == IME_ACTION_SEARCH ||
                    actionId == IME_ACTION_DONE ||
                    event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                flag = true
                executeSearchAndSetResults()
                Utils.hideKeyboard(activity)
                return@OnEditorActionListener true
            }
            false
        })
        // Toggles the advanced search panel between shown and gone.
        btnBusquedaAvanzada!!.setOnClickListener {
            if (lytBusquedaAvanzada?.visibility == View.VISIBLE) {
                lytBusquedaAvanzada?.visibility = View.GONE
            } else {
                lytBusquedaAvanzada?.visibility = View.VISIBLE
            }
        }
        // The dialog receives the current ids and the listener; onResume sets the listener again
        // on a dialog found by tag.
        view.findViewById<View>(R.id.btn_secciones).setOnClickListener {
            val dialog = SeccionesDialog.getInstance(seccionIds)
            dialog.setSeccionesDialogListener(seccionesListener)
            dialog.show(childFragmentManager, SeccionesDialog::class.java.name)
        }
        // The start picker opens at the current start date, and its max date is the end date so
        // the start cannot pass the end.
        view.findViewById<View>(R.id.btn_fecha_ini).setOnClickListener {
            val cal = Calendar.getInstance()
            cal.timeInMillis = getMillis(fechaBusquedaInicial)
            val year = cal[Calendar.YEAR]
            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DAY_OF_MONTH]
            val dp = DatePickerDialog(requireActivity(), R.style.AppTheme_Dialog,
                    fechainicioListener,
                    year, month, day)
            // getMillis falls back to the current time when the stored date cannot be parsed.
            dp.datePicker.maxDate = getMillis(fechaBusquedaFinal)
            dp.show()
        }
        // The end picker opens at the current end date, and its min date is the start date.
        view.findViewById<View>(R.id.btn_fecha_fin).setOnClickListener {
            val cal = Calendar.getInstance()
            cal.timeInMillis = getMillis(fechaBusquedaFinal)
            val year = cal[Calendar.YEAR]
            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DATE]
            val dp = DatePickerDialog(requireActivity(), R.style.AppTheme_Dialog,
                    fechafinListener,
                    year, month, day)
            dp.datePicker.minDate = getMillis(fechaBusquedaInicial)
            dp.show()
        }
        view.findViewById<View>(R.id.btnBuscar).setOnClickListener {
            flag = true
            executeSearchAndSetResults()
            Utils.hideKeyboard(activity as Activity?)
        }
        view.findViewById<View>(R.id.btnDeleteText).setOnClickListener { txtBusqueda?.setText("") }
        // Replaces the listener built in onCreate; this one asks the adapter for the item count
        // and for the null marker.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val manager = recyclerView.layoutManager
                    var flv = -1
                    // GridLayoutManager extends LinearLayoutManager, so it is matched first and
                    // both cases call the same method.
                    when (manager) {
                        is GridLayoutManager -> {
                            flv = (manager.findLastCompletelyVisibleItemPosition())
                        }
                        is LinearLayoutManager -> {
                            flv = (manager.findLastCompletelyVisibleItemPosition())
                        }
                    }
                    if (canRequestPage && flv != -1 && mAdapter!!.itemCount > flv) {
                        if (mAdapter!!.get(flv) == null) {
                            downloadPage(currentPage + 1)
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The first four characters are drawn black, and the whole title is bold.
        val text = SpannableString("Fototienda")
        val fcs = ForegroundColorSpan(Color.BLACK)
        val bss = StyleSpan(Typeface.BOLD)
        text.setSpan(fcs, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(bss, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        MainActivity.instance.hideFototiendaIcon(true)
        MainActivity.instance.setTitleSpan(text)
        val sdf = SimpleDateFormat("dd MMMM yyyy", Utils.LOCALE_MX)
        // When no start date is set it defaults to one year before today, and the end date
        // defaults to today.
        if (fechaBusquedaInicial == null) {
            fechaBusquedaInicial = Utils.getYearAgo(Utils.getCurrentDate(""))
            val fechas = Calendar.getInstance()
            fechas[Calendar.YEAR] = fechas[Calendar.YEAR] - 1
            txtFechaIni?.text = sdf.format(fechas.time)
        }
        if (fechaBusquedaFinal == null) {
            fechaBusquedaFinal = Utils.getCurrentDate("")
            txtFechaFin?.text = sdf.format(Date())
        }
        val ctx = context
        // && binds tighter than ||, so the panel hides when results exist, or when the recent list
        // exists in landscape.
        if (ctx != null && (!Utilities.isNullorEmptyList(lstFototiendaElements) || !Utilities.isNullorEmptyList(lstLoMasReciente) && Screen.isLandscape(ctx))) {
            lytBusquedaAvanzada?.visibility = View.GONE
        }
        // Restores the saved sections label and marks it selected.
        if (seccionNombres != null) {
            txtSecciones?.text = seccionNombres
            txtSecciones?.isSelected = true
        }
    }

    override fun onResume() {
        super.onResume()
        // A dialog recreated by the system does not keep the listener, so it is set again here.
        var fragment = childFragmentManager.findFragmentByTag(SeccionesDialog::class.java.name) as SeccionesDialog?
        fragment?.setSeccionesDialogListener(seccionesListener)
        recyclerResults!!.addOnScrollListener(scrollListener!!)
        // An instance built with getInstance(name) searches for that name on its first resume;
        // once results exist, later resumes skip this.
        if (name != null && name != "" && lstFototiendaElements == null) {
            textoBusqueda = name
            txtBusqueda?.setText(textoBusqueda)
            executeSearchAndSetResults()
        }
    }

    override fun onStop() {
        // Saving runs before the superclass call, while the views still hold their values.
        updateViewModel()
        super.onStop()

        // Shows the activity's icon again, undoing the hide done in onStart.
        MainActivity.instance.hideFototiendaIcon(false)
    }

    /**
     * Converts a yyyyMMdd string to milliseconds, or returns the current time when parsing fails.
     */
    private fun getMillis(date: String?): Long {
        return try {
            sdfFechaParam!!.parse(date)!!.time
        } catch (ex: ParseException) {
            System.currentTimeMillis()
        }
    }

    companion object {
        private const val TAG = "FototiendaFragment"
        private const val KEY_SEARCH = "Search_FT"
        private const val urlResource = "https://FototiendaSociales"
        private const val KEY_BUSQUEDA_AVANZADA = "lytBusquedaAvanzada"
        private const val KEY_FECHA_INI = "fechaInicio"
        private const val KEY_FECHA_FIN = "fechaFin"
        private const val KEY_SECCION_IDS = "seccionIds"
        private const val KEY_SECCION_NOMBRES = "seccionNombres"
        private const val KEY_AUTOSEARCH_TEXT = "autosearch"
        private const val KEY_ID_SECCION = "idSeccion"
        private const val KEY_RECYCLER_STATE_LMR = "FTF.key_recycler_state_LMR"
        private const val KEY_RECYCLER_STATE_SEARCH = "FTF.key_recycler_state_SEARCH"
        private const val KEY_CAN_REQUEST = "FTF.key_can_request"
        private const val KEY_CURRENT_PAGE = "FTF.key_current_page"
        private const val KEY_TOTAL_PAGES = "FTF.key_total_pages"
        private const val KEY_TXT_DATE_INI = "FTF.key_date_ini"
        private const val KEY_TXT_DATE_FIN = "FTF.key_date_fin"
        private const val KEY_TOTAL_PHOTOS = "FTF.total_photos"
        /**
         * Pages are zero-based, so the first request asks for page 0.
         */
        private const val FIRST_PAGE = 0

        /**
         * Column counts for phone and tablet in portrait and landscape, chosen in onCreateView.
         */
        private const val COL_CEL_PORT = 1
        private const val COL_CEL_LAND = 2
        private const val COL_TBL_PORT = 2
        private const val COL_TBL_LAND = 3
        private const val DEFAULT_PAGE_SIZE = 20

        @SuppressWarnings("unused")
        private const val DEFAULT_MAX_ELEMENTS = 200
        /**
         * Parameter names sent with each page request in downloadPage.
         */
        private const val PSEARCH = "search"
        private const val PFECHAINI = "fechaIni"
        private const val PFECHAFIN = "fechaFin"
        private const val PIDCATEGORIA = "idCategoria"
        private const val PPAGINA = "page"
        private const val PSIZE = "size"
        private const val PPLAZA = "plaza"
        /**
         * Marker text that tells downloadPage an image URL must not be transformed again.
         */
        private const val CHECK_TRANSFORMER = "imagetransformer"

        /**
         * Constructor que recibe el nombre del fototienda buscado
         */
        fun getInstance(name: String?): FototiendaFragment {
            // Sets the name directly on the instance, and onCreate then passes it to the ViewModel
            // factory.
            val frag = FototiendaFragment()
            frag.name = name
            return frag
        }

        /**
         * Returns true when the start date is before or equal to the end date, both in yyyyMMdd
         * form; equal days count as valid, and a string that cannot be parsed gives false.
         */
        fun validDatesRange(fechaInicio: String?, fechaFin: String?): Boolean {
            val sdfFechas = SimpleDateFormat("yyyyMMdd")
            var validDates = false
            try {
                if (sdfFechas.parse(fechaInicio).before(sdfFechas.parse(fechaFin))
                        || sdfFechas.parse(fechaInicio) == sdfFechas.parse(fechaFin)) {
                    validDates = true
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return validDates
        }
    }
}
