/*
 * Lists menu entries in a vertical RecyclerView and routes taps to MainActivity.instance. Types TR
 * and VIDEO show the TR list; every other type shows the EI list. The type comes from getInstance
 * arguments or from saved state, and setMenuType can change it at runtime by reloading the lists
 * and swapping the adapter's data. A tapped TR or VIDEO entry updates the current suburbana and
 * reloads the right menu. A tapped EI entry opens ImpresaFragment for the group with that id.
 */
package com.tallevel.sociales.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.sociales.R
import com.tallevel.sociales.activities.MainActivity
import com.tallevel.sociales.adapters.LeftMenuAdapter
import com.tallevel.sociales.objects.MenuItem
import com.tallevel.sociales.utils.Utils

class MenuSeccionesFragment : Fragment() {

    /**
     * Stays null when onCreateView found no EI list; setMenuType then only refreshes the lists.
     */
    private var mAdapter: LeftMenuAdapter? = null

    private var lstMenuEI: List<MenuItem>? = null
    private var lstMenuTR: List<MenuItem>? = null
    /**
     * Zero matches no TYPE_ constant until a type is read from the arguments, saved state or
     * setMenuType.
     */
    private var mMenuType = 0

    /**
     * Uses requireContext, so it must be called while the fragment is attached; calling it again
     * with the current type only logs a warning.
     */
    fun setMenuType(menuType: Int) {
        Log.d(TAG, "setMenuType(menuType: $menuType)")
        // 4 is the fototienda search menu type, which is ignored here
        if (mMenuType != menuType && menuType != 4) {
            mMenuType = menuType

            // When the EI list is empty it is fetched as well;
            // the TR list is always reloaded for the new type.
            if (Utils.isNullorEmptyList(lstMenuEI)) lstMenuEI = Utils.getDataManager(requireContext()).getMenuEI(Utils.getGrupoImpresa().idGrupo)
            lstMenuTR = Utils.getDataManager(requireContext()).getMenuTR(menuType)
            // Switching from type 2 to 1 swaps in the TR list just loaded for type 1; switching to
            // 2 swaps in the EI list instead, and the !! throws if the chosen list is null.
            if (mAdapter != null) mAdapter!!.swapData(context, menuType, (if (menuType == TYPE_TR || menuType == TYPE_VIDEO) lstMenuTR else lstMenuEI)!!)

        } else Log.w(TAG, "setMenuType() same type, nothing changed || menuType = MENU_TYPE_BUSQUEDA_FOTOTIENDA. ")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_menusuburbana, container, false)

        // Restored state takes precedence over the arguments; without either, arguments!! throws,
        // so instances need to come from getInstance.
        if (savedInstanceState != null) mMenuType = savedInstanceState.getInt(KEY_MENU_TYPE) else mMenuType = arguments!!.getInt(KEY_MENU_TYPE)
        val dataManager = Utils.getDataManager(context)

        lstMenuTR = dataManager.getMenuTR(mMenuType)

        // The EI list is loaded fresh when a group id is known, otherwise taken from saved state.
        // If both sources are missing, the list stays null and no adapter is attached, even for TR
        // types.
        if (Utils.getGrupoImpresa().idGrupo != null) {
            lstMenuEI = dataManager.getMenuEI(Utils.getGrupoImpresa().idGrupo)
        } else if (savedInstanceState != null) lstMenuEI = savedInstanceState.getParcelableArrayList(KEY_LST_MENU_EI)

        if (lstMenuEI != null) {
            // For example, mMenuType 3 (VIDEO) shows lstMenuTR, while mMenuType 2 shows lstMenuEI.
            val lstMenu = if (mMenuType == TYPE_TR || mMenuType == TYPE_VIDEO) lstMenuTR else lstMenuEI
            val listener = LeftMenuAdapter.OnMenuItemClickListener { menuItem ->
                Log.i(TAG, "menuItem.getUrl()" + menuItem!!.id + ", name:" + menuItem.name +
                        " , mMenuType: " + mMenuType + " , url: " + menuItem.url)
                if (mMenuType == TYPE_TR || mMenuType == TYPE_VIDEO) {
                    MainActivity.instance.updateCurrentSuburbana(menuItem.id, menuItem.url)
                    MainActivity.instance.loadRightMenu()
                } else {
                    // The item id is looked up as a string, and the group's description, which
                    // must be non-null, is passed to ImpresaFragment under "IMPRESA_GROUP".
                    val grupoImpresa = Utils.getDataManager(context).getGrupoImpresaById(menuItem.id.toString())
                    MainActivity.instance.setMainView(Utils.bundleString(ImpresaFragment(), "IMPRESA_GROUP", grupoImpresa.descripcion!!), "homeSecondary")
                }
            }
            mAdapter = LeftMenuAdapter(context, mMenuType, lstMenu!!, listener)


            val rv = rootView.findViewById<RecyclerView>(R.id.Menusubs_rcy_suburbanas)
            rv.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            rv.adapter = mAdapter
        }

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_MENU_TYPE, mMenuType)
        // The saved EI list is read back in onCreateView only when Utils.getGrupoImpresa().idGrupo
        // is null.
        outState.putParcelableArrayList(KEY_LST_MENU_EI, lstMenuEI as ArrayList<MenuItem?>?)
        super.onSaveInstanceState(outState)
    }

    companion object {

        val TAG = "MenuSeccionesFragment"
        /**
         * TR and VIDEO share the TR list and click behaviour; EI and any unlisted type use the EI
         * list.
         */
        val TYPE_TR = 1
        val TYPE_EI = 2
        val TYPE_VIDEO = 3
        private const val KEY_MENU_TYPE = "MSF.menuType"
        private const val KEY_LST_MENU_EI = "MSF.lst_menu_ei"


        /**
         * Stores the menu type in the arguments so that onCreateView can read it on first
         * creation.
         */
        fun getInstance(menuType: Int): MenuSeccionesFragment {
            val b = Bundle()
            b.putInt(KEY_MENU_TYPE, menuType)
            val fragment = MenuSeccionesFragment()
            fragment.arguments = b
            return fragment
        }

    }
}
