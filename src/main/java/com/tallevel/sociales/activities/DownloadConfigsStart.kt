/*
 * Runs the splash-screen startup sync as a suspend extension. It downloads, one after another, the
 * configuration, section categories, ad configs, per-section tool menus, the ad keyword catalog
 * and styles, and saves each non-empty result through the data manager. Every URL after the first
 * is read back from that data manager once the configs are saved. It switches to the main
 * dispatcher to show ads and the flip, then initializes GRDroid, GRID and Share. Finally it pads
 * the splash to a minimum duration and hands control to the listener or to the splash activity.
 */
package com.tallevel.sociales.activities

import android.util.Xml
import androidx.core.content.ContextCompat
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.AdConfigParser
import com.tallevel.grdroid.ads.AdUtils
import com.tallevel.grdroid.ads.Keyword
import com.tallevel.grdroid.ads.NexusCatalogParser
import com.tallevel.grdroid.ads.Placement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.Categoria
import com.tallevel.sociales.objects.Config
import com.tallevel.sociales.objects.OpcionMenuTools
import com.tallevel.sociales.objects.Seccion
import com.tallevel.sociales.objects.Style
import com.tallevel.sociales.parser.ConfigParser
import com.tallevel.sociales.parser.SeccionesParser
import com.tallevel.sociales.parser.StyleContentHandler
import com.tallevel.sociales.parser.ToolsParser
import com.tallevel.sociales.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The start time stored in init is compared at the end against splash_min_duration to decide how
 * long to keep the splash up.
 */
internal suspend fun SplashActivity.DownloadConfigs.startDownload(activity: SplashActivity) {
    val configs = ArrayList<Config>()
    init = System.currentTimeMillis()
    val db = Utils.getDataManager(context)

    // A debugmode value of "1", compared case-insensitively, selects the debug config URL.
    val configUrl = when {
        "1".equals(db.getConfig("debugmode"), true) -> context.resources.getString(R.string.url_config_debug)
        else -> context.resources.getString(R.string.url_config)
    }

    // The stored section name is used only when a listener is set; otherwise, or when it is empty,
    // the suburbana_tag resource is passed to ConfigParser.
    var idSeccion = if (null != listener) db.getConfig("selectedSuburbanaNombre") else null

    if (Utilities.isNullorEmpty(idSeccion)) {
        idSeccion = context.resources.getString(R.string.suburbana_tag)
    }

    val timeout = db.getConfig("ws_timeout")

    // The ws_timeout value is applied to Net only when it is numeric.
    if (Utilities.isNumeric(timeout)) {
        val ws = timeout.toInt()
        Net.setConectionsTiemout(ws)
        Net.setConectionsTiemout(ws)
    }

    Net.downloadSyncJSON(configUrl, null,
        ConfigParser(configs, idSeccion, context.resources.getString(R.string.idplaza)))

    // Configs are saved only when the parser produced some, so an empty download keeps the stored
    // ones; the timestamp is written either way.
    if (configs.size > 0) {
        db.saveConfigs(configs)
    }

    db.saveConfig("config_timestamp", System.currentTimeMillis().toString(), true)

    val urlSearch = db.getConfig("url_secciones")
    val parser = JsonDownloader()
    val categoria = ArrayList<Categoria?>()
    parser.parser(SeccionesParser(categoria)).sync(urlSearch)

    // The first section of the first category becomes the selected suburbana, and its id and name
    // overwrite the values read above.
    if (!Utils.isNullorEmptyList(categoria)) {
        val `object` = categoria[0] as Categoria

        if (!Utils.isNullorEmptyList(`object`.getSecciones())) {
            val seccionesArray = `object`.getSecciones() as MutableList<Seccion>
            val tempSec = seccionesArray[0]
            MainActivity.setSeccionListData(seccionesArray)
            db.saveCategorias(categoria)
            db.saveSecciones(seccionesArray)
            db.saveConfig("selectedSuburbanaId", tempSec.id, true)
            db.saveConfig("selectedSuburbanaNombre", tempSec.nombre, true)
            val suburbanaURLtr = tempSec.urlTR
            val suburbanaURLtools = tempSec.urlTools
        }
    }

    val ads = ArrayList<AdConfig>()
    val urlads = db.getConfig("url_anuncios")

    Net.downloadSyncJSON(urlads, null, AdConfigParser(ads))

    if (!Utils.isNullorEmptyList(ads)) {
        db.saveAdConfigs(ads)
    }

    withContext(Dispatchers.Main) {
        // obtiene los ads
        activity.showAds(context)
    }

    val secciones = db.suburbanas
    val options = ArrayList<OpcionMenuTools>()

    // Each section's tools menu is downloaded from its urlTools, and every option is tagged with
    // that section's id before all of them are saved together as the right menu.
    for (seccion in secciones) {
        val menuOptions = ArrayList<OpcionMenuTools>()
        val parserTools = JsonDownloader()

        parserTools.parser(ToolsParser(menuOptions)).sync(seccion.urlTools)

        for (opt in menuOptions) {
            opt.id = seccion.id
        }

        options.addAll(menuOptions)
    }

    db.saveRightMenu(options)

    withContext(Dispatchers.Main) {
        // obtiene las imagenes y Flips
        activity.loadFlip(context)
    }

    /**
     * Procesando Nexus Catalog
     * */
    val baseUrl = db.getConfig("url_ads_catalog")
    // The stored checksum goes into the catalog URL; the new checksum is stored only when
    // placements arrived and saveNexusCatalog returned true.
    val urlConfigCheckSum = db.getConfig("nexusCatChecksum")
    val idGrupo = context.getString(R.string.idgrupo)
    val urlFinal = AdUtils.processNexusCatalogUrl(baseUrl, context.getString(R.string.idplaza),
        urlConfigCheckSum, idGrupo, "2.2.6", context)
    val adsCat = ArrayList<Keyword>()
    val checksum = ArrayList<Placement>()
    val newCheckSum = StringBuilder()

    Net.downloadSyncJSON(urlFinal, null,
        NexusCatalogParser(adsCat, checksum, newCheckSum))

    if (!Utilities.isNullorEmptyList(checksum)) {
        if (db.saveNexusCatalog(adsCat, checksum, idGrupo)) {
            db.saveConfig("nexusCatChecksum", newCheckSum.toString(), true)
        }
    }

    // When the config download yielded nothing, GRDroid parameters come from the database instead.
    GRDroid.setConfigParams(context, if (Utilities.isNullorEmptyList(configs))
        activity.getParamsFromDB(context, db)
    else
        SplashActivity.getParamsFromValues(configs))

    activity.inicializaGRDroid(context)

    GRID.authGetSyncGRID(context)

    Share.getInstance(Utils.getShareConfigs(context),
        Utils.getShareKeys(context, db.getConfig("tw_id")))

    val styles = ArrayList<Style>()
    val styleURL = db.getConfig("url_styles")

    Net.downloadSyncXML(styleURL,
            Xml.Encoding.UTF_8,
            StyleContentHandler(context, styles, ContextCompat.getColor(context, R.color.colorPrimary)),
            null,
            null)

    if (!Utilities.isNullorEmptyList(styles)) {
        db.saveStyles(styles)
    }

    SplashActivity.loadImpresa(context, true)
    // The minimum defaults to 4000 ms, and remaining is really the elapsed time. For example, with
    // 1500 ms elapsed, a 4000 ms minimum and an ad visible, the code waits 2500 ms.
    val minTime = Utils.coarseInt(db.getConfig("splash_min_duration"), 4000)
    val currentTime = System.currentTimeMillis()
    val remaining = currentTime - init

    // The wait is skipped once the minimum has passed, or when neither an ad is visible nor a flip
    // intent is set.
    if (remaining >= minTime || ((SplashActivity.adVisible || activity.intentFlip).not())) {
        Log.e("SplashActivitySociales",
            "Not waiting because no Ad = ${activity.noAd}" +
                    " OR  adVisible = ${SplashActivity.adVisible} with available time = ${remaining < minTime} flipOk: ${SplashActivity.flipOk} intent flip: ${activity.intentFlip}")
    } else {
        try {
            delay((minTime - remaining).toLong())
        } catch (e: InterruptedException) {
            Log.e("SplashActivitySociales", "Interrupt exception ${e.message}")
        }
    }

    withContext(Dispatchers.Main) {
        // A listener takes priority; otherwise initSociales runs only if both static
        // downloadConfigs and splash are set.
        if (null != listener) {
            listener?.onXMLReady(true)
        } else if (null != SplashActivity.downloadConfigs && null != SplashActivity.splash) {
            SplashActivity.splash!!.initSociales()
        }
    }
}
