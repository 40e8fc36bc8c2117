/*
 * Fills bracketed placeholders in ad URL and ad JSON templates with values from preferences, the
 * build and the device. Each public method chains literal String.replace calls, so every
 * occurrence of a placeholder is replaced, and a template that lacks a placeholder is left
 * unchanged for it. Values passed with !! must be non-null whenever the template is processed,
 * even if it lacks that placeholder, or a NullPointerException is thrown.
 */
package com.tallevel.grdroid.ads

import android.content.Context
import android.os.Build
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

object AdUtils {

    private const val TAG_GRID = "[grid]"
    private const val TAG_VERSION = "[version]"
    private const val TAG_PLATFORM = "[plataforma]"
    private const val TAG_ID_APP = "[idApp]"
    private const val TAG_ID_PLAZA = "[idPlaza]"
    private const val TAG_CHECKSUM = "[checksum]"

    private const val PLATFORM_ANDROID_CEL = "android"
    private const val PLATFORM_ANDROID_TAB = "androidtab"

    fun processNexusCatalogUrl(
        baseUrl: String?,
        idPlaza: String?,
        currChecksum: String?,
        idApp: String?,
        appVersion: String?,
        ctx: Context?
    ): String {
        // A null template yields "". A stored GRID of null becomes empty text, and tablets get
        // "androidtab" where phones get "android".
        if (baseUrl != null) {
            return baseUrl.replace(TAG_ID_PLAZA, idPlaza!!)
                .replace(TAG_CHECKSUM, currChecksum!!)
                .replace(TAG_ID_APP, idApp!!)
                .replace(TAG_GRID, GRID.getStoredGRID(ctx).orEmpty())
                .replace(TAG_VERSION, appVersion!!)
                .replace(
                    TAG_PLATFORM,
                    if (Screen.isTablet(ctx!!)) PLATFORM_ANDROID_TAB else PLATFORM_ANDROID_CEL
                )
        }
        return ""
    }

    // Maps the stored group id to the plaza name used in ad URLs
    private fun getAdPlaza(context: Context): String {
        val idGrupo: String? = GRPreferences.getIdGrupo(context)

        // A null id, or any id not listed below, falls back to "reforma".
        if (idGrupo != null) {
            when (idGrupo) {
                "453", "688" -> return "elnorte"
                "455", "690" -> return "mural"
                "652", "653", "654" -> return "cancha"
                "685" -> return "avisosdeocasion"
                else -> return "reforma"
            }
        } else {
            return "reforma"
        }
    }

    @JvmStatic
    fun processAdJson(
        context: Context?,
        adJson: String,
        nombreSeccion: String?,
        idfp: String?,
        adContext: String?
    ): String {
        var adJson = adJson
        // Empty input is returned as is. Otherwise context, adContext, nombreSeccion, the stored
        // plaza id and the version name must all be non-null.
        if (!Utilities.isNullorEmpty(adJson)) {
            adJson = adJson.replace(
                "[plaza]",
                GRPreferences.getPlazaId(context!!)!!
            ).replace(
                "[versionapp]",
                InfoGR.getVersionName(context)!!
            ).replace("[grid]", GRIDPreferences.getGRID(context, 0)).replace(
                "[fpcuenta]",
                Utilities.getReffpUser(context)
            ).replace("[adContext]", adContext!!)
                .replace("[modelo]", Build.MODEL)
                .replace("[osversion]", Build.VERSION.SDK_INT.toString())
                .replace("[plataforma]", "android")
                .replace("[seccion]", nombreSeccion!!)
                .replace("[fingerprint]", "")
        }
        return adJson
    }

    @JvmStatic
    fun processAdUrl(context: Context, adUrl: String, idVideo: String?): String {
        var adUrl = adUrl
        if (!Utilities.isNullorEmpty(adUrl)) {
            // Here the platform is always "android", tablet or not, unlike in
            // processNexusCatalogUrl. idVideo must be non-null whenever adUrl is non-empty.
            adUrl = adUrl.replace("[idvideo]", idVideo!!)
                .replace("[plaza]", getAdPlaza(context))
                .replace("[plataforma]", "android")
        }
        return adUrl
    }
}
