/*
 * Stores the host app's identity values and a remote configuration in preferences and static
 * fields, then sets up device identifiers and access checking. libreriaCompleta writes the group,
 * version, name, plaza and stats ids. setConfigParams copies a ConfigParams into Cierre's static
 * fields, CX widget properties and preferences, then calls init. init reads back the stored plaza
 * id with !!, so libreriaCompleta must already have stored a non-null plaza id or setConfigParams
 * throws.
 */
package com.tallevel.grdroid

import android.content.Context
import android.provider.Settings
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.cxense.CXWidgetProperties
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStatsVariables
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities

object GRDroid {
    @JvmStatic
    fun libreriaCompleta(mContext: Context?, idGrupo: String?, appVersion: String?,
            appName: String?, plazaId: String?, grcIdCom: String?, grcIdElem: String?) {
        // With a null context nothing is stored and no error is raised, so later reads of these
        // values see whatever was stored before.
        if (null != mContext) {
            GRPreferences.setIdGrupo(mContext, idGrupo)
            GRPreferences.setAppVersion(mContext, appVersion)
            GRPreferences.setAppName(mContext, appName)
            GRPreferences.setPlazaId(mContext, plazaId)
            InfoStatsVariables.setGrcIdCom(mContext, grcIdCom)
            InfoStatsVariables.setGrcIdElem(mContext, grcIdElem)
        }
    }

    /**
     * A null params does nothing at all: no Cierre fields change and init is not run.
     */
    fun setConfigParams(context: Context, params: ConfigParams?) {
        params?.let {
            // Cierre.recuperarTiempos runs before any field is overwritten from params and before
            // setTiempoAlertaTrial. The values it sets can then be persisted by saveTiempos in
            // init.
            Cierre.recuperarTiempos(context)
            Cierre.urlReasignaReg = it.urlReasignaReg
            Cierre.urlWSAccesoGPS = it.urlValidaAccesoGPS
            Cierre.pathXMLEscape = it.urlXmlEspecial
            Cierre.pathAccesoOpciones = it.urlAccesoOpciones
            Cierre.urlAccesoInapp = it.urlAccesoInapp
            Cierre.pathRegistroCompra = it.urlRegistroCompra
            Cierre.pathServiciosSubscriptor = it.urlServicios
            Cierre.setTiempoAlertaTrial(it.tiempoTrial)
            Cierre.idTicket = it.idTicket
            Cierre.pathEsquema = it.urlEsquema
            Cierre.urlAccesoSwg = it.urlAccesoSwg
            Cierre.urlOptMember = it.urlOptMember
            Cierre.urlEntitlements = it.urlEntitlements
            Cierre.urlSaveUserDataSwg = it.urlSaveUserData
            Cierre.urlSavePurchaseSwg = it.urlSavePurchaseSwg
            Cierre.urlLinkTokenSwg = it.urlLinkTokenSwg
            Cierre.urlAppExperience = it.urlAppExperience
            Cierre.urlLogRequest = it.urlLogRequest
            Cierre.productIdsSwg = it.productIdsSwg
            Cierre.productIdsTrialSwg = it.productIdsTrialSwg
            Cierre.versionesSwG = it.versionsSwG
            Cierre.infoSwG = it.infoSwG
            Cierre.entitlemensPubId = it.entitlementsPubId
            Cierre.urlAsociaFBSlotPrincipal = it.urlAsociaFBSlotPrincipal
            Cierre.urlQuitarSesion = it.urlQuitarSesion

            Cierre.urlAmResultado = it.urlAmResultado
            // A null or empty refresh time becomes 0. Any other text goes through
            // Integer.parseInt, so "30" gives 30, and non-numeric text such as "abc" throws
            // NumberFormatException partway through, after the URL fields above are already
            // assigned.
            val refreshTime = it.cierre_refresh_time ?: ""
            if (refreshTime.isEmpty()) {
                Cierre.cierre_refresh_time = 0
            } else {
                Cierre.cierre_refresh_time = Integer.parseInt(refreshTime)
            }

            GRPreferences.setTransformerUrl(context, it.urlTransformer)
            InfoStatsVariables.setUrlInfoStats(context, it.urlInfostats)
            InfoStatsVariables.setUrlInfoStats3(context, it.urlInfostats3)
            GRIDPreferences.setGRID(context, 5, it.urlGrid)
            GRIDPreferences.setGRID(context, 4, it.retryGrid)

            //Params for CX
            GRPreferences.setLoadCXAds(context, it.cx_load_ads)
            // Each CX property falls back to a default field name when the param is null or empty.
            // The result is kept in CXWidgetProperties and persisted under its own key. For
            // example, an empty descriptionCx stores "description".
            CXWidgetProperties.descriptionCx = if (Utilities.isNullorEmpty(it.descriptionCx)) "description" else it.descriptionCx
            GRPreferences.setPropertiesCx(context, "descriptionCx", CXWidgetProperties.descriptionCx)
            CXWidgetProperties.imageCx = if (Utilities.isNullorEmpty(it.imageCx)) "dominantimage" else it.imageCx
            GRPreferences.setPropertiesCx(context, "imageCx", CXWidgetProperties.imageCx)
            CXWidgetProperties.idfpCx = if (Utilities.isNullorEmpty(it.idfpCx)) "articleid" else it.idfpCx
            GRPreferences.setPropertiesCx(context, "idFpCx", CXWidgetProperties.idfpCx)
            CXWidgetProperties.categoryCx = if (Utilities.isNullorEmpty(it.categoryCx)) "category0" else it.categoryCx
            GRPreferences.setPropertiesCx(context, "categoryCx", CXWidgetProperties.categoryCx)
            CXWidgetProperties.fechaPubCx = if (Utilities.isNullorEmpty(it.datePubCx)) "publishtime" else it.datePubCx
            GRPreferences.setPropertiesCx(context, "datePubCx", CXWidgetProperties.fechaPubCx)
            CXWidgetProperties.autorCx = if (Utilities.isNullorEmpty(it.autorCx)) "author" else it.autorCx
            GRPreferences.setPropertiesCx(context, "autorCx", if (Utilities.isNullorEmpty(CXWidgetProperties.autorCx)) "" else CXWidgetProperties.autorCx)

            // init is reached only after every field above is assigned, so its save calls see the
            // new configuration.
            init(context)
        }
    }

    private fun init(context: Context) {
        val androidId = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID)
        // When ANDROID_ID is null or empty, GRID.getUniqueID supplies the device id instead.
        GRPreferences.setAndroidDeviceId(context, if (Utilities.isNullorEmpty(androidId)) GRID.getUniqueID(context) else androidId)
        GRPreferences.setUid1(context, InfoGR.createDeviceID(context))
        GRPreferences.setUid2(context, InfoGR.createDeviceID2(context))
        val plaza = GRPreferences.getPlazaId(context)
        // The !! throws NullPointerException when no plaza id was stored, since getEsquemaId needs
        // a non-null plaza.
        val esquemaId = GRPreferences.getEsquemaId(context, plaza!!)
        // The schema download for the stored plaza's schema id is started first. Then come the
        // Cierre save and recover calls in this fixed sequence. The asynchronous access
        // validation, passed false, comes last.
        CierreApp.downloadXMLEsquema(context, esquemaId)
        Cierre.saveTiempos(context)
        Cierre.guardarPaths(context)
        Cierre.recuperarEsquema(context)
        Cierre.recuperarDatosAcceso(context)
        CierreApp.validarAccesoAsync(context, false)
    }
}
