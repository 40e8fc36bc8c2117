/*
 * Hosts the main screen: a drawer layout whose main container shows a PortadaFragment or another
 * content fragment, and whose menu container shows a MenuSeccionesFragment built for the current
 * tipoPortada. Icon clicks go through execute, which sets tipoPortada, repaints the icons through
 * setMenuSelected and swaps fragments through setMainView or goHome. setMainView trims the back
 * stack to the named levels LEVEL_HOME_PRIMARY and LEVEL_HOME_SECONDARY before it pushes the new
 * fragment. onResume decides whether to refresh configuration or only reload impresa data, then
 * follows a deep link or notification extras. tipoPortada, style and instance live in the
 * companion object, so they are shared by every instance and survive recreation of the activity.
 */
package com.tallevel.sociales.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmpty
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNullorEmptyList
import com.tallevel.grdroid.utilerias.Utilities.Companion.isNumeric
import com.tallevel.sociales.R
import com.tallevel.sociales.adapters.MenuToolsAdapter
import com.tallevel.sociales.fcm.FCMMessagingService
import com.tallevel.sociales.fcm.PushNotification
import com.tallevel.sociales.fragments.FototiendaFragment
import com.tallevel.sociales.fragments.ImpresaFragment
import com.tallevel.sociales.fragments.MenuSeccionesFragment
import com.tallevel.sociales.fragments.PortadaFragment
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.ArticuloParcial
import com.tallevel.sociales.objects.ArticuloVideo
import com.tallevel.sociales.objects.OpcionMenuTools
import com.tallevel.sociales.objects.Seccion
import com.tallevel.sociales.utils.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every construction also stores itself in the companion's instance, so static callers such as
 * reloadImpresa reach the most recently constructed activity.
 */
class MainActivity : ParentActivity() {

    /**
     * Assigned in onCreate after setContentView; execute, hideSlider and onBackPressed dereference
     * it with !!, so none of them may run before onCreate reaches that assignment.
     */
    private var drawer: DrawerLayout? = null
    private var switch_modo_texto: SwitchCompat? = null
    /**
     * Id of the icon last passed to setMenuSelected; onSaveInstanceState saves it and onCreate
     * restores it, so the highlighted icon survives recreation.
     */
    private var mMenuSelectedId: Int = 0
    /**
     * Current section id as text; getHeaderResource looks it up in SUBS_TAGS to pick the home
     * icon, and updateCurrentSuburbana replaces it when the section changes.
     */
    private var menuSuburbanaId: String? = null

    private var suburbanas: MutableList<Seccion>? = null
    /**
     * Filled by loadRightMenu from the data manager for the selected section id.
     */
    private var optionsTools: List<OpcionMenuTools>? = null //listado de opciones del menú de la derecha

    /**
     * Dialog opened from the account row; kept so onCredentialsUpdated can dismiss it once the
     * account state changes.
     */
    private var mSubTrialDialog: WebviewCierreDialog? = null

    /**
     * Runs at construction, before onCreate, so instance points at this activity even before its
     * views exist.
     */
    init {
        instance = this
    }

    /**
     * Shared by every id in BUTTONS and by the text-mode switch; the clicked view's id selects the
     * branch in execute.
     */
    private val optionsClick = View.OnClickListener { v -> execute(v.id) }
    /**
     * Registered in onResume and removed in onPause, so it reacts to back-stack changes only while
     * the activity is in the foreground. When the top entry is named LEVEL_HOME_PRIMARY, the home
     * icon is highlighted again. Whenever the menu container holds a MenuSeccionesFragment, that
     * fragment is told the current tipoPortada.
     */
    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val backCount = supportFragmentManager.backStackEntryCount
        if (backCount > 0) {
            // Entries are ordered oldest first, so index backCount - 1 is the most recent
            // transaction.
            val fragmentName = supportFragmentManager.getBackStackEntryAt(backCount - 1).name
            Log.i(TAG, "onBackStackListener() count:" + backCount + ", name:" + fragmentName)
            if (LEVEL_HOME_PRIMARY == fragmentName) {
                //corresponde al elemento que se está mostrando
                setMenuSelected(R.id.Main_img_tr)
            }
        }
        val fra = supportFragmentManager.findFragmentById(R.id.Main_fra_menu)
        if (fra is MenuSeccionesFragment) {
            Log.i(TAG, "Set menu tipoPortada: $tipoPortada")
            fra.setMenuType(tipoPortada)
        }
    }

    private fun getParameter(uriDeepLink: String, param: String): String {
        // indexOf returns -1 when there is no "//", and then the substring starts at index 1,
        // dropping only the first character.
        val not_params = uriDeepLink.substring(uriDeepLink.indexOf("//") + 2)
        val components = not_params.split("&".toRegex()).toTypedArray()

        var item = ""
        for (s in components) {
            if (s.contains(param)) {
                item = s
            }
        }
        // If the chosen component has no "=", indexOf gives -1 and the whole component is
        // returned.
        val value = item.substring(item.indexOf("=") + 1)

        return value
    }

    /**
     * Highlights at most one of the three icons by swapping their on and off drawables. Any other
     * action id leaves all three off, but it is still recorded in mMenuSelectedId.
     */
    private fun setMenuSelected(action: Int) {
        mMenuSelectedId = action

        // The home icon's drawable depends on the current section through getHeaderResource rather
        // than being a fixed resource.
        findViewById<AppCompatImageView>(R.id.Main_img_tr).setImageResource(getHeaderResource(action == R.id.Main_img_tr))
        findViewById<AppCompatImageView>(R.id.Main_img_ei).setImageResource(if (action == R.id.Main_img_ei) R.drawable.ic_impreso_on else R.drawable.ic_impreso_off)
        findViewById<AppCompatImageView>(R.id.Main_img_video).setImageResource(if (action == R.id.Main_img_video) R.drawable.ic_video_on else R.drawable.ic_video_off)
    }

    /**
     * Finds the position of menuSuburbanaId in SUBS_TAGS and returns that entry of HEADERS_ON or
     * HEADERS_OFF, which are ordered like SUBS_TAGS. Example: if Utils.findTag returns 2 for
     * "662", b = true yields menu_tr_on_662. Any index outside an array's range, including a
     * negative one, keeps the launcher icon.
     */
    private fun getHeaderResource(b: Boolean): Int {
        val index = Utils.findTag(SUBS_TAGS, menuSuburbanaId)
        var res = R.drawable.ic_launcher //Se añade un ícono genérico como default
        if (b) {
            if (index >= 0 && index < HEADERS_ON.size) {
                res = HEADERS_ON[index]
            }
        } else {
            if (index >= 0 && index < HEADERS_OFF.size) {
                res = HEADERS_OFF[index]
            }
        }
        return res
    }

    /**
     * Dispatches a click by view id. The edition and tools ids toggle the start and end drawers.
     * The tr, ei, video and fototienda ids set tipoPortada to 1 through 4 before changing the main
     * view, because setMainView and goHome build the menu fragment from tipoPortada. Any unlisted
     * id falls back to toggling the start drawer. validateNotifications also calls this with the
     * video id.
     */
    private fun execute(type: Int) {
        val dataManager = Utils.getDataManager(this)
        when (type) {
            R.id.Main_img_ediciones -> if (drawer!!.isDrawerOpen(Gravity.START)) {
                drawer!!.closeDrawer(Gravity.START)
            } else {
                drawer!!.openDrawer(Gravity.START)
            }
            // tipoPortada must be set before goHome, which highlights the video icon instead when
            // tipoPortada equals MENU_TYPE_VIDEO.
            R.id.Main_img_tr -> {
                tipoPortada = 1
                setMenuSelected(type)
                goHome()
            }
            R.id.Main_img_ei -> {
                tipoPortada = 2
                setMenuSelected(type)

                // The main view changes only when Utils.grupoImpresa already has an idGrupo;
                // otherwise only the icons change, and the stats call below still runs.
                val grupoPeree = Utils.grupoImpresa
                if (grupoPeree?.idGrupo != null) {
                    val nombreSuburbana = Utils.getDataManager(this).getConfig("selectedSuburbanaNombre")
                    val gruposImpresa = Utils.getGruposImpresa(nombreSuburbana, grupoPeree.idGrupo, this)
                    Log.i(TAG, "execute Impresa edición: " + (gruposImpresa?.secciones?.firstOrNull()?.nombre ?: ""))
                    // The first section of the looked-up group becomes the selected edition; when
                    // that group or its sections are missing, a null value is passed.
                    dataManager.saveConfig("selectedEiId", gruposImpresa?.secciones?.firstOrNull()?.id, true)
                    Utils.grupoImpresa = gruposImpresa
                    // Comenzamos a cargar la impresa
                    var imprDataManager = Utils.getDataManager(this).getGruposImpresa(gruposImpresa?.idGrupo)
                    // ImpresaFragment is shown only when the data manager holds entries for the
                    // group, so an empty cache leaves the current fragment in place.
                    if (!Utils.isNullorEmptyList(imprDataManager)) {
                        hideSlider()
                        var nameImpresaGroup = Utils.getDataManager(this).getConfig("selectedSuburbanaNombre")
                        // Shown at LEVEL_HOME_SECONDARY, so setMainView first pops back to the
                        // home entry and keeps home beneath it.
                        setMainView(Utils.bundleString(ImpresaFragment(), "IMPRESA_GROUP", nameImpresaGroup), LEVEL_HOME_SECONDARY)
                        val fra: Fragment? = supportFragmentManager.findFragmentById(R.id.Main_fra_menu)
                        (fra as MenuSeccionesFragment).setMenuType(tipoPortada)
                    }
                }
                // Sent on every impresa tap, whether or not the view changed.
                Utils.sendInfostats(applicationContext, "42", "DesarrolloMovil_56", null)
            }
            R.id.Main_img_video -> {
                tipoPortada = 3
                setMenuSelected(type)
                // The video portada is built from the selected section's urlVideos; onCreate hides
                // ll_videos when that URL is empty.
                val seccion = dataManager.getSeccionById(dataManager.getConfig("selectedSuburbanaId"))
                setMainView(PortadaFragment.getInstance(seccion.id, seccion.urlVideos), LEVEL_HOME_SECONDARY)
            }
            // tipoPortada becomes 4 here, but setMenuSelected is not called, so the previously
            // highlighted icon stays lit.
            R.id.Main_img_fototienda -> {
                tipoPortada = 4
                setMainView(FototiendaFragment(), LEVEL_HOME_SECONDARY)
            }
            R.id.Main_img_tools -> if (drawer!!.isDrawerOpen(Gravity.END)) {
                drawer!!.closeDrawer(Gravity.END)
            } else {
                // The account row is refreshed before the end drawer opens, so it shows the
                // current sign-in state.
                updateMenu(applicationContext)
                drawer!!.openDrawer(Gravity.END)
            }
            R.id.Menu_swi_textMode -> switchModoTexto()
            else -> {
                if (drawer!!.isDrawerOpen(Gravity.START)) {
                    drawer!!.closeDrawer(Gravity.START)
                } else {
                    drawer!!.openDrawer(Gravity.START)
                }
            }
        }
    }

    /**
     * Closes both drawers; called before section changes, in onResume, and on back while a drawer
     * is open.
     */
    fun hideSlider() {
        drawer!!.closeDrawers()
    }

    fun hideFototiendaIcon(hide: Boolean) {
    }

    /**
     * Pops every entry above the LEVEL_HOME_PRIMARY entry (flag 0 keeps that entry), so the home
     * portada shows again. It then highlights the icon for the current tipoPortada, hides
     * Main_view_air and passes tipoPortada to the menu fragment.
     */
    fun goHome() {
        supportFragmentManager.popBackStack(LEVEL_HOME_PRIMARY, 0)
        if (tipoPortada == MENU_TYPE_VIDEO) {
            setMenuSelected(R.id.Main_img_video)
        } else {
            setMenuSelected(R.id.Main_img_tr)
        }
        findViewById<View>(R.id.Main_view_air).visibility = View.GONE
        val fra = supportFragmentManager.findFragmentById(R.id.Main_fra_menu)
        if (fra is MenuSeccionesFragment) {
            fra.setMenuType(tipoPortada)
        }
    }

    /**
     * Switches to another section. The whole home level, including the home entry itself
     * (POP_BACK_STACK_INCLUSIVE), is popped. A new PortadaFragment for id and url is then pushed
     * under the same LEVEL_HOME_PRIMARY tag and back-stack name, so goHome, onBackPressed and the
     * back-stack listener still find it. The menu fragment is replaced without a back-stack entry.
     */
    fun updateCurrentSuburbana(id: Int, url: String?) {
        hideSlider()
        // Updated before setMenuSelected, because getHeaderResource reads it to pick the new
        // section's home icon.
        menuSuburbanaId = id.toString()
        if (tipoPortada == MENU_TYPE_VIDEO) {
            setMenuSelected(R.id.Main_img_video)
        } else {
            setMenuSelected(R.id.Main_img_tr)
        }
        supportFragmentManager.popBackStack(LEVEL_HOME_PRIMARY, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        var transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.Main_fra_main, PortadaFragment.getInstance(menuSuburbanaId, url), LEVEL_HOME_PRIMARY)
        transaction.addToBackStack(LEVEL_HOME_PRIMARY)
        transaction.commit()

        transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.Main_fra_menu, MenuSeccionesFragment.getInstance(tipoPortada), null)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Asks whichever fragments in the menu and main containers implement Reloadable to reload. If
     * the selected section's style now differs from the one applied in onCreate, it recreates the
     * activity, since the theme is only set before setContentView.
     */
    fun reload() {
        var fra = supportFragmentManager.findFragmentById(R.id.Main_fra_menu)
        if (fra is Reloadable) {
            fra.reload()
        }

        fra = supportFragmentManager.findFragmentById(R.id.Main_fra_main)
        if (fra is Reloadable) {
            fra.reload()
        }

        configSuburbana()
        val seccionActual = Utils.getDataManager(this).getSeccionById(Utils.getDataManager(this).getConfig("selectedSuburbanaId"))
        if (seccionActual.style != style) {
            recreate()
        }
    }

    /**
     * Places fr in the main container according to a three-level stack. LEVEL_HOME_PRIMARY pops
     * everything including the home entry and pushes fr as the new home. LEVEL_HOME_SECONDARY pops
     * back to home and pushes fr named LEVEL_HOME_SECONDARY. LEVEL_UTILS keeps an existing
     * second-level entry at index 1 and pushes fr unnamed above it. Example: with the stack
     * [homePrimary, homeSecondary, unnamed], a LEVEL_UTILS call pops to homeSecondary and leaves
     * [homePrimary, homeSecondary, new]. A null fr does nothing.
     */
    fun setMainView(fr: Fragment?, viewLevel: String) {
        try {
            if (fr != null) {
                var tagBack: String? = null
                // 0 keeps the entry named tagBack; only the primary level also removes that entry.
                var inclusive = 0
                // Any other viewLevel leaves tagBack null, so nothing is popped and fr is pushed
                // unnamed.
                when (viewLevel) {
                    LEVEL_HOME_PRIMARY -> {
                        tagBack = LEVEL_HOME_PRIMARY
                        inclusive = FragmentManager.POP_BACK_STACK_INCLUSIVE
                    }
                    LEVEL_HOME_SECONDARY -> {
                        tagBack = LEVEL_HOME_PRIMARY
                    }
                    LEVEL_UTILS -> {
                        val count = supportFragmentManager.backStackEntryCount
                        if (count > 1) {
                            // A second-level entry pushed by this method sits directly above the
                            // home entry, which is index 1 when home is the bottom entry.
                            if (LEVEL_HOME_SECONDARY == supportFragmentManager.getBackStackEntryAt(1).name) {
                                tagBack = LEVEL_HOME_SECONDARY //Ya existe el 2do nivel, entonces solo se borra el 3ro
                            } else {
                                tagBack = LEVEL_HOME_PRIMARY
                            }
                        } else {
                            tagBack = LEVEL_HOME_PRIMARY
                        }
                    }
                }

                //Valida que popear
                if (tagBack != null) {
                    // The pop is queued before the replace below, and the fragment manager runs
                    // its pending operations in that order.
                    supportFragmentManager.popBackStack(tagBack, inclusive)
                }

                //Agrega el fragment nuevo
                var transaction = supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out)
                transaction.replace(R.id.Main_fra_main, fr, null)
                // Only the two home levels get a back-stack name, which is what the
                // popBackStack(name, flags) calls here and in goHome search for; utility entries
                // stay unnamed.
                transaction.addToBackStack(if (LEVEL_HOME_PRIMARY == viewLevel || LEVEL_HOME_SECONDARY == viewLevel) viewLevel else null)
                // commitAllowingStateLoss lets navigation proceed even after onSaveInstanceState,
                // though such a change is not part of the saved state.
                transaction.commitAllowingStateLoss()

                transaction = supportFragmentManager.beginTransaction()
                // A fresh MenuSeccionesFragment is built on each navigation so the menu matches
                // tipoPortada; it is not added to the back stack.
                transaction.replace(R.id.Main_fra_menu, MenuSeccionesFragment.getInstance(tipoPortada), null)
                transaction.commitAllowingStateLoss()
            }
        } catch (ex: IllegalStateException) {
            Log.e(TAG, "setMainView() " + ex.message)
        }
    }

    // Recarga la impresa en segundo plano
    private fun reloadImpresa() {
        // The scope is created per call and never cancelled here, so the load is not tied to this
        // activity's lifecycle; it passes the companion instance.
        CoroutineScope(Dispatchers.IO).launch {
            SplashActivity.loadImpresa(instance, false)
        }
    }

    /**
     * Reads the selected section first, because the theme must be applied before setContentView.
     * On a fresh start it pushes the home portada as LEVEL_HOME_PRIMARY and adds the TR menu;
     * after recreation the fragment manager restores both, so that step is skipped. It then wires
     * the toolbar, drawer, click listeners, text-mode switch and account row, and fills the
     * account row and the right menu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Estilo principal de la app según la sección seleccionada
        val currentSeccion = Utils.getDataManager(this@MainActivity).getSeccionById(Utils.getDataManager(this@MainActivity).getConfig("selectedSuburbanaId"))
        // Kept in the companion so reload can compare it with the section's style and call
        // recreate when they differ.
        style = currentSeccion.style
        // STYLE_BLUE applies no theme, leaving the activity's existing theme; every other value,
        // including 0, uses the red theme.
        when (style) {
            STYLE_RED -> setTheme(R.style.AppTheme_Red)
            STYLE_BLUE -> {
            }
            else -> setTheme(R.style.AppTheme_Red)
        }
        setContentView(R.layout.activity_main)
        val seccion = Utils.getDataManager(this).getSeccionLightById(Utils.getDataManager(this).getConfig("selectedSuburbanaId"))
        menuSuburbanaId = seccion.id

        if (savedInstanceState == null) {
            var transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.Main_fra_main, PortadaFragment.getInstance(seccion.id, seccion.urlTR), LEVEL_HOME_PRIMARY)
            transaction.addToBackStack(LEVEL_HOME_PRIMARY)
            transaction.commitAllowingStateLoss()

            transaction = supportFragmentManager.beginTransaction()
            // The initial menu type is TYPE_TR, to match the home portada pushed above.
            transaction.add(R.id.Main_fra_menu, MenuSeccionesFragment.getInstance(MenuSeccionesFragment.TYPE_TR), null)
            transaction.commitAllowingStateLoss()
        }

        val llVideos = findViewById<View>(R.id.ll_videos)
        // The videos row is shown only when the section has a video URL; execute builds the video
        // portada from the same urlVideos.
        if (isNullorEmpty(seccion.urlVideos)) {
            llVideos.visibility = View.GONE
            llVideos.setOnClickListener(null)
        } else {
            llVideos.visibility = View.VISIBLE
        }

        // Restores the highlighted icon after recreation and defaults to the home icon.
        setMenuSelected(savedInstanceState?.getInt(KEY_MENU_SELECTED_ID) ?: R.id.Main_img_tr)

        //verify PlayServices
        if (!playServicesRequested) {
            verifyFCMRegistry()
            playServicesRequested = true
        }

        if (isNullorEmptyList(seccionListData)) {
            suburbanas = seccionListData
        }
        configSuburbana()

        // Starts with the non-collapsed status bar color.
        setCollapseToolbarOnScroll(false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.Main_dra_root)

        //Setting listeners
        for (view in BUTTONS) {
            // Every id in BUTTONS must exist in activity_main, since the findViewById result is
            // used without a null check.
            findViewById<View>(view).setOnClickListener(optionsClick)
        }

        switch_modo_texto = findViewById(R.id.Menu_swi_textMode)
        switch_modo_texto?.setOnClickListener(optionsClick)
        // Checked only when the stored "modo_texto" equals ON, which switchModoTexto writes; any
        // other or missing value shows unchecked.
        switch_modo_texto?.isChecked = ON == Utils.getDataManager(this@MainActivity).getConfig("modo_texto")

        val intent: Intent = intent
        // The splash flag is removed once seen, so it does not stay on the activity's intent.
        if (intent.getBooleanExtra(KEY_SPLASH, false)) {
            intent.removeExtra(KEY_SPLASH)
        }

        // Opens the account dialog: users with an account get the subscriber-services path, others
        // the access-options path. Both paths are dereferenced with !!, so Cierre must have them
        // set before the row is tapped.
        findViewById<View>(R.id.rlAccount).setOnClickListener {
            drawer?.closeDrawer(GravityCompat.END)

            // Revisar si el usuario tiene cuenta
            val hasGrAccount: Boolean = CierreApp.hasGrAccount(this@MainActivity)

            // Ruta del cierre según el tipo de cuenta
            val showBeforeOpen = if (hasGrAccount) {
                Log.i(TAG, "Cierre | loadServiciosSubscriptor()")
                Cierre.pathServiciosSubscriptor!!
            } else {
                Log.i(TAG, "Cierre | loadServiciosAccesoOpciones()")
                Cierre.pathAccesoOpciones!!
            }
            mSubTrialDialog = CierreApp.showCierreDialog(this@MainActivity, showBeforeOpen, false, hasGrAccount, false)
        }

        updateMenu(applicationContext)
        loadRightMenu()
    }

    /**
     * Refreshes configuration when the last timestamp plus the refresh interval lies in the past,
     * and reloads the screen once the XML is ready; otherwise it reloads impresa data only when
     * none is cached. After the account check, it consumes a deep link from intent.data or,
     * without one, the notification extras. Last, it registers the back-stack listener.
     */
    override fun onResume() {
        hideSlider()

        val timeStamp = Utils.getDataManager(this).getConfig("config_timestamp")

        //Valida si se tiene un tiempo configurado para recargar las configuraciones en caso de que la app no se cierre por largo tiempo
        val refreshMills = Utils.getDataManager(this).getConfig("config_refresh_time")
        // config_refresh_time is stored in hours: "2" gives 2 × 60 × 60 × 1000 = 7,200,000 ms. The
        // product is Int arithmetic, so it holds up to 596 hours before it overflows.
        val refreshMillis = if (isNumeric(refreshMills)) refreshMills!!.toInt() * 60 * 60 * 1000 else 14400000 //si no tenia esa propiedad guardada se refresca cada 4 horas por default
        // A missing or non-numeric timestamp counts as 0, so the check then always passes and
        // configuration is refreshed.
        val lastRefresh = if (isNumeric(timeStamp)) timeStamp!!.toLong() else 0L
        if (refreshMillis + lastRefresh < System.currentTimeMillis()) {
            SplashActivity.refreshConfigs(applicationContext, object : DownloadListener {
                override fun onImagesReady() {
                }

                override fun onXMLReady(success: Boolean) {
                    // reload runs for any success value, so the screen is reloaded even when the
                    // download failed.
                    reload()
                }
            })
        } else {
            // Without a refresh, impresa data is reloaded when there is no cached group or the
            // cached group has no sections.
            if (Utils.grupoImpresa != null) {
                val data = Utils.grupoImpresa
                if (isNullorEmptyList(data?.secciones)) {
                    reloadImpresa()
                }
            } else {
                reloadImpresa()
            }
        }
        CierreApp.threadVerificar(this@MainActivity, true)

        // Check if there is a deep link to follow
        var data: Uri? = intent.data
        if (data != null) {
            Log.i(TAG, "Article from deep link")

            // The data is cleared so a later onResume does not open the same link again; the local
            // copy is still used below.
            intent.data = null
        }
        if (data == null) {
            val extras = intent.extras
            validateNotifications(extras)
        } else {
            //Tiene el esquema
            val articulo = ArticuloParcial()
            if (data.toString().startsWith(getString(R.string.schema))) {
                // Links under the app scheme carry either an "id" parameter or a "url" parameter
                // whose path is used.
                if (!data.toString().contains("url")) {
                    //Forma anterior
                    val id = getParameter(data.toString(), "id")
                    if (!isNullorEmpty(id)) {
                        articulo.urlArticulo = Utils.buildArticleUrl(this, -1, id)
                    } else {
                        Log.e(TAG, "No contiene url ni tampoco contiene id $data")
                    }
                } else {
                    //forma actual
                    val uParam = getParameter(data.toString(), "url")
                    if (!isNullorEmpty(uParam)) {
                        val u = Uri.parse(uParam)
                        // Only the path of the embedded URL is kept, so its host is dropped.
                        articulo.urlArticulo = Utils.buildArticleUrl(this, 0, u.path!!)
                    } else {
                        Log.e(TAG, "No contiene url ni tampoco contiene id $data")
                    }
                }
            } else {
                //sin esquema
                articulo.urlArticulo = Utils.buildArticleUrl(this, 0, data.path!!)
            }
            // Runs for every deep link, including one where neither parameter was found, in which
            // case urlArticulo is left unset.
            Utils.openArticle(this@MainActivity, articulo, null)
        }

        // Paired with the removal in onPause, so each resume adds the listener only once.
        supportFragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener)

        super.onResume()
    }

    override fun onPause() {
        supportFragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the highlighted icon and, when the impresa group has a cover URL, that URL under
        // URL_IMG_EI_KEY.
        outState.putInt(KEY_MENU_SELECTED_ID, mMenuSelectedId)
        if (Utils.grupoImpresa != null) {
            val dataPeree = Utils.grupoImpresa
            if (!isNullorEmpty(dataPeree?.urlCover)) {
                val url = Utils.grupoImpresa?.urlCover
                outState.putString(URL_IMG_EI_KEY, url)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent makes later reads of intent use the new one, both the extras removals in
        // validateNotifications and the deep-link check in the next onResume.
        setIntent(intent)
        validateNotifications(intent.extras)
        super.onNewIntent(intent)
    }

    fun setTitleSpan(title: SpannableString) {}

    fun setTitle(title: String) {
    }

    /** Valida si cualquier notificacion viene del START del intent. */
    private fun validateNotifications(extras: Bundle?) {
        // Each notification kind removes its own extra after acting, so a reused intent does not
        // repeat that action.
        if (extras != null) {
            val pn_type = extras.getString(KEY_NOT_TYPE)
            val cid = extras.getString(KEY_NOT_CID)

            var articulo: ArticuloBase?
            //Si es notificacion push y tipo video
            if ("2".equals(pn_type, ignoreCase = true)) {
                intent.removeExtra(KEY_NOT_TYPE)
                if (Utils.getDataManager(this@MainActivity).getConfig("url_busq_vidbyid") != null) {
                    articulo = Utils.getDataManager(this@MainActivity).getArticulo(cid)
                    MediaActivity.openVideo(this@MainActivity, (articulo as ArticuloVideo).video)
                } else {
                    execute(R.id.Main_img_video)
                }
            }
            // A tapped push of FCMMessagingService: an article push opens its article, an audio
            // push plays its audio.
            val idArt = extras.getString(FCMMessagingService.KEY_ID_ART)
            // The action must be ACTION_PN_ARTICLE and the article id non-empty; the action extra
            // is removed only in that case.
            if (extras.getInt(FCMMessagingService.KEY_ACTION) == ACTION_PN_ARTICLE && !isNullorEmpty(idArt)) {
                intent.removeExtra(FCMMessagingService.KEY_ACTION)
                Utils.openArticle(this, ArticuloParcial().apply { urlArticulo = Utils.buildArticleUrl(this@MainActivity, -1, idArt!!) }, null)
            }
            // An audio push starts playback through PlaybackService, independent of the article
            // branch above.
            extras.getParcelable<Audio>(FCMMessagingService.KEY_AUDIO)?.let {
                intent.removeExtra(FCMMessagingService.KEY_AUDIO)
                PlaybackService.play(this, it, true)
            }
        }
    }

    fun showLoad(show: Boolean) {
        findViewById<View>(R.id.Main_pbr_load).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Builds the right-drawer grid for the selected section on a three-column GridLayoutManager;
     * the adapter's span lookup decides how many of the three columns each item spans.
     */
    fun loadRightMenu() {
        val dataManager = Utils.getDataManager(this)
        optionsTools = dataManager.getRightMenu(dataManager.getConfig("selectedSuburbanaId"))
        findViewById<TextView>(R.id.MenuTools_txt_textMode).setTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))

        val rcyTools = findViewById<RecyclerView>(R.id.MenuTools_rcy_main)
        val toolsAdapter = MenuToolsAdapter(layoutInflater, optionsTools, true)
        val lytManager = GridLayoutManager(rcyTools.context, 3)
        lytManager.spanSizeLookup = toolsAdapter.getSpanSizeLookup()
        rcyTools.layoutManager = lytManager
        rcyTools.adapter = toolsAdapter
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect; collapse
     * picks the toolbar color, otherwise the status bar color.
     */
    fun setCollapseToolbarOnScroll(collapse: Boolean) {
        val window: Window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, if (collapse) R.color.toolbar_background else R.color.status_bar_background)
    }

    /**
     * Acts only when App.getPlatform() is 1, the SDK level reaches pn_mincode (0 when missing, so
     * any level) and the app id is a positive number. With a stored token, a device without
     * pn_id_disp is registered, and a known device fetches its configured alerts from url_pn_ws
     * joined to pn_oac by "/". Nothing happens without a token.
     */
    private fun verifyFCMRegistry() {
        val minCode = Utils.getDataManager(this).getConfig("pn_mincode")
        val sMinCode = if (isNumeric(minCode)) minCode!!.toInt() else 0
        val idAPP = PushNotification.getIdAPP(applicationContext)
        if (App.getPlatform() == 1 && Build.VERSION.SDK_INT >= sMinCode && isNumeric(idAPP) && idAPP.toInt() > 0) {
            val idDispositivo = Utils.getDataManager(this).getConfig("pn_id_disp")
            val token = Utils.getDataManager(this).getConfig("pn_gcm_reg_token")
            if (!isNullorEmpty(token)) {
                if (isNullorEmpty(idDispositivo)) {
                    PushNotification.configuraDispositivo(applicationContext, token)
                } else {
                    var serviceUrl = Utils.getDataManager(this).getConfig("url_pn_ws")
                    serviceUrl += "/" + Utils.getDataManager(this).getConfig("pn_oac")
                    PushNotification.obtenerAlertasConfiguradas(this, serviceUrl, idDispositivo, null)
                }
            }
        }
    }

    /**
     * Back first closes any open drawer. With both closed, back on the home portada (tag
     * LEVEL_HOME_PRIMARY) asks before quitting instead of popping that last entry; elsewhere the
     * default behavior pops one entry.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.Main_fra_main)
        if (!drawer!!.isDrawerOpen(Gravity.START) && !drawer!!.isDrawerOpen(Gravity.END)) {
            if (LEVEL_HOME_PRIMARY == fragment!!.tag) {
                val alertDialogBuilder = AlertDialog.Builder(this@MainActivity)
                alertDialogBuilder.setTitle(resources.getString(R.string.app_name))
                alertDialogBuilder.setMessage("¿Está seguro de salir?")
                alertDialogBuilder.setIcon(R.drawable.ic_launcher)
                alertDialogBuilder.setCancelable(false)
                // Yes leaves the whole app through quit; No only closes the dialog.
                alertDialogBuilder.setPositiveButton("Si") { dialog, which -> quit() }
                alertDialogBuilder.setNegativeButton("No") { dialog, which -> dialog.cancel() }
                alertDialogBuilder.create().show()
            } else {
                Log.w(TAG, "onBackPressed() super")
                super.onBackPressed()
            }
        } else {
            hideSlider()
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2);
    }

    override fun onCredentialsUpdated() {
        // Se actualiza el menú con el estado de la cuenta
        updateMenu(applicationContext)
        // Se evita que el diálogo que monta esto, se quede visible al completar
        mSubTrialDialog?.dismiss();
    }

    /**
     * Shows sign-out text and the online color when CierreApp reports an account, otherwise
     * sign-in text and the offline color. When Cierre.nombreCuenta is empty it also calls
     * SwGHelper.signOut. That check runs on every call: onCreate, each opening of the end drawer
     * and each credentials update.
     */
    private fun updateMenu(context: Context) {
        Log.i(TAG, "updateMenu() ${CierreApp.hasGrAccount(context)}")

        // Revisar si el usuario tiene cuenta
        // Si la tiene muestra el texto para desconectarse, sino el texto para conectarse
        val hasAccount = CierreApp.hasGrAccount(context)
        val stringRes = if (hasAccount) R.string.desconectar_sesion else R.string.iniciar_sesion
        findViewById<TextView>(R.id.tvAccount).text = getString(stringRes)

        // Actualiza el color del ícono dependiendo el estado de la cuenta
        val colorRes = if (hasAccount) R.color.account_online else R.color.account_offline
        findViewById<ImageView>(R.id.ivAccount)
                .setColorFilter(ContextCompat.getColor(context, colorRes));

        if (Utils.isNullOrEmpty(Cierre.nombreCuenta)) {
            SwGHelper.signOut(this)
        }
    }

    private fun configSuburbana() {
    }

    fun quit() {
        super.finish()
        // Runs after the activity is finished.
        App.KillApp()
    }

    // Click handler para la condiguracion del modo lectura de los articulos
    fun switchModoTexto() {
        val dataManager = Utils.getDataManager(this)

        // The new state is the opposite of the stored one: any value other than ON, including
        // none, turns reader mode on. Only the PortadaFragment tagged LEVEL_HOME_PRIMARY is
        // notified; if none is present, only the stored flag changes.
        val estado = ON != dataManager.getConfig("modo_texto")
        dataManager.saveConfig("modo_texto", if (estado) ON else OFF, true)

        (supportFragmentManager.findFragmentByTag(LEVEL_HOME_PRIMARY) as PortadaFragment?)?.readerModeEnabled(estado)
    }

    companion object {

        private const val TAG = "MainActivity"
        /**
         * Back-stack names and fragment tags for the navigation levels used by setMainView,
         * goHome, updateCurrentSuburbana and onBackPressed.
         */
        const val LEVEL_HOME_PRIMARY = "homePrimary"
        const val LEVEL_HOME_SECONDARY = "homeSecondary"
        const val LEVEL_UTILS = "utils"

        /**
         * Set from init on each construction, so after recreation it points at the newest
         * activity; reading it before any MainActivity exists throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MainActivity
            private set

        const val MENU_TYPE_TR = 1//La seccion normal
        const val MENU_TYPE_EI = 2//La seccion de impresos
        const val MENU_TYPE_VIDEO = 3//La seccion de videos

        const val MENU_TYPE_BUSQUEDA_FOTOTIENDA = 4//La seccion de busqueda de fototienda

        const val KEY_SPLASH = "key_splash"
        const val KEY_TOOLS = "tools_options"
        const val KEY_SECCIONES = "secciones"
        const val KEY_NOT_TYPE = "notification_type"
        const val KEY_NOT_CID = "not_content_id"
        const val ACTION_MMD = 6
        const val ACTION_PN_ARTICLE = 5
        const val ACTION_PN_SETTINGS = 7
        const val KEY_MENU_SELECTED_ID = "menuSelectedId"
        private const val URL_IMG_EI_KEY = "URL_IMG_EI_KEY"
        const val MAIN_W_PROPORTION = 0.71875f
        private const val URL_RESOURCE = "https://HomeSociales"

        private const val REQUESTCODE_AUTH = 1

        private const val ON = "1"
        private const val OFF = "0"

        private const val STYLE_RED = 1;
        private const val STYLE_BLUE = 2;

        /**
         * Shared by all instances and read each time a MenuSeccionesFragment is built; execute
         * only ever assigns 1 through 4.
         */
        var tipoPortada = 1//1: seccion normal, 2: impresos, 3: videos, 4: fototienda

        private var playServicesRequested = false
        private const val counter = 0
        /**
         * Style applied in onCreate; reload compares it with the section's current style.
         */
        private var style = 0

        //Arreglo de TAGs para recursos de menu
        @JvmField
        val SUBS_TAGS = arrayOf(
                "618",
                "597",
                "662",
                "644",
                "653",
                "636",
                "627",
                "943",
                "951",
                "1217",
                "1227"
        )

        /**
         * Same order as SUBS_TAGS: entry i is the icon for tag i, so a new tag needs a drawable at
         * the same position in both this array and HEADERS_OFF.
         */
        private val HEADERS_ON = intArrayOf(R.drawable.menu_tr_on_618, R.drawable.menu_tr_on_597, R.drawable.menu_tr_on_662, R.drawable.menu_tr_on_644, R.drawable.menu_tr_on_653, R.drawable.menu_tr_on_636, R.drawable.menu_tr_on_627, R.drawable.menu_tr_on_943, R.drawable.menu_tr_on_951, R.drawable.menu_tr_on_1217, R.drawable.menu_tr_on_1227)
        private val HEADERS_OFF = intArrayOf(R.drawable.menu_tr_off_618, R.drawable.menu_tr_off_597, R.drawable.menu_tr_off_662, R.drawable.menu_tr_off_644, R.drawable.menu_tr_off_653, R.drawable.menu_tr_off_636, R.drawable.menu_tr_off_627, R.drawable.menu_tr_off_943, R.drawable.menu_tr_off_951, R.drawable.menu_tr_off_1217, R.drawable.menu_tr_off_1227)
        /**
         * Click targets wired to optionsClick in onCreate; each id needs its own branch in
         * execute, or it falls through to the start-drawer toggle.
         */
        private val BUTTONS = intArrayOf(
                R.id.Main_img_ediciones,
                R.id.Main_img_tr,
                R.id.Main_img_ei,
                R.id.Main_img_video,
                R.id.Main_img_fototienda,
                R.id.Main_img_tools)

        //listado de ediciones
        private var seccionListData: MutableList<Seccion>? = null //listado de objetos de tipo Seccion, obtenidos de la lista de Ediciones

        /**
         * Stored in the companion, so the list outlives any single activity instance.
         */
        fun setSeccionListData(data: MutableList<Seccion>?) {
            seccionListData = data
        }
    }
}
