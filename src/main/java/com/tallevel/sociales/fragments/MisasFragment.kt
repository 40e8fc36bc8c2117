/*
 * Downloads a list of churches as JSON and shows their mass schedules in a RecyclerView. onAttach
 * caches the data manager and sends a statistics event. onCreateView limits the width of the
 * header and list, then either reuses an adapter kept from an earlier view or starts
 * Net.downloadJSON. In that download, IglesiasParser fills data and this fragment receives the
 * DownloadListener callback. While the fragment is still attached with a view, onXMLReady builds
 * the adapter on success with non-empty data, or shows the no-internet text, and then hides the
 * progress bar.
 */
package com.tallevel.sociales.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.adapters.HorarioMisasAdapter
import com.tallevel.sociales.database.DataBaseManager
import com.tallevel.sociales.objects.Iglesia
import com.tallevel.sociales.parser.IglesiasParser
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils

class MisasFragment : Fragment(), DownloadListener {
    private var adapter: HorarioMisasAdapter? = null
    private var dm: DataBaseManager? = null
    /**
     * The same list instance is handed to IglesiasParser and later read by onXMLReady. It is
     * replaced with a new ArrayList before each download.
     */
    private var data: MutableList<Iglesia> = mutableListOf()
    private var pbrMain: ProgressBar? = null
    private var txtNoInternet: TextView? = null

    override fun onAttach(context: Context) {
        dm = Utils.getDataManager(context)
        Utils.sendInfostats(context, "124", "DesarrolloMovil_34", null, false, InfoStats3.getEdicion(context))
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_misas, container, false)
        txtNoInternet = rootView.findViewById(R.id.Misas_txt_nointernet)
        pbrMain = rootView.findViewById(R.id.Misas_pbr_main)
        // 800 density units converted to pixels; at density 2.0 the cap is 1600 px. It applies
        // only in landscape on a screen wider than that, for example 2400 px, and otherwise both
        // views use MATCH_PARENT.
        var maxWidth = (Screen.getDensidad(rootView.context) * 800).toInt()
        if (!Screen.isLandscape(rootView.context) || rootView.context.let { Screen.getWidth(it) } <= maxWidth)
            maxWidth = ViewGroup.LayoutParams.MATCH_PARENT
        val llHeader: View = rootView.findViewById(R.id.Misas_txt_header)
        llHeader.layoutParams.width = maxWidth
        val rcyMain = rootView.findViewById<RecyclerView>(R.id.Misas_rcy_main)
        rcyMain.layoutParams.width = maxWidth
        // The adapter and data live on the fragment instance, so a recreated view reuses them
        // without downloading again.
        if (adapter != null && !Utils.isNullorEmptyList(data)) {
            rcyMain.adapter = adapter
        } else {
            data = ArrayList()
            var url = Utils.getDataManager(requireContext()).getConfig("url_iglesias")
            // The final address is the "url_iglesias" config value followed by "iglesias", the
            // stored selectedSuburbanaId and ".gz".
            url += "iglesias" + dm!!.getConfig("selectedSuburbanaId") + ".gz"
            Log.i(TAG, "url: $url")
            Net.downloadJSON(url, null, IglesiasParser(data), this)
        }
        // The progress bar shows only while a download runs, which only onXMLReady ends.
        if (pbrMain != null) pbrMain!!.visibility = if (rcyMain.adapter == null) View.VISIBLE else View.GONE
        return rootView
    }

    override fun onXMLReady(success: Boolean) {
        val activity = activity
        val view = view
        // The download can finish after the activity is finishing or the view is destroyed; in
        // that case the result is ignored.
        if (activity != null && !activity.isFinishing && view != null) {
            if (success && !Utilities.isNullorEmptyList(data)) {
                val li = activity.layoutInflater
                adapter = HorarioMisasAdapter(li, data, true)
                val rcyMain = view.findViewById<RecyclerView>(R.id.Misas_rcy_main)
                rcyMain.adapter = adapter
            } else {
                // Shown both when the download fails and when it succeeds but parses no churches.
                txtNoInternet!!.visibility = View.VISIBLE
            }
            pbrMain!!.visibility = View.GONE
        }
    }

    override fun onImagesReady() {}

    companion object {
        private const val URL_RESOURCE = "https://MisasSociales"
        private const val TAG = "MisasFragment"
    }
}
