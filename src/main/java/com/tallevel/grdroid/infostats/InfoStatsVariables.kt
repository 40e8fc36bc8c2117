/*
 * Keeps four stats settings, two ids and two base urls, in a private SharedPreferences file and
 * caches each one in memory after its first read. Each getter reads its key only while the cached
 * field is null, defaulting to an empty string. Each setter writes the cache before committing, so
 * InfoStats3 picks up a new url on its next hit without rereading the file.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import kotlin.jvm.JvmStatic

object InfoStatsVariables {

    private const val PREFERENCE = "GR_PREF_INFOSTATS"
    private const val KEY_GRCIDCOM = "grc_id_com"
    private const val KEY_GRCIDELEM = "grc_id_elem"
    private const val KEY_URLSTATS = "url_infostats"
    private const val KEY_URLSTATS3 = "url_infostats3"

    /**
     * Null means not yet loaded; once a getter runs, the field holds a value, which is empty when
     * the key is missing.
     */
    private var idcom: String? = null
    private var idelem: String? = null
    private var urlStats: String? = null
    private var urlStats3: String? = null

    fun getGrcIdCom(context: Context): String {
        if (idcom == null) {
            idcom = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(KEY_GRCIDCOM, "")
        }
        return idcom!!
    }

    @JvmStatic
    fun setGrcIdCom(context: Context, grcIdCom: String?): Boolean {
        // The cache is set before commit, so it keeps the new value even when commit returns
        // false. Passing null clears the cache and removes the key, so the next get reads back an
        // empty string.
        idcom = grcIdCom
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_GRCIDCOM, grcIdCom).commit()
    }

    fun getGrcIdElem(context: Context): String {
        if (idelem == null) {
            idelem = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(KEY_GRCIDELEM, "")
        }
        return idelem!!
    }

    @JvmStatic
    fun setGrcIdElem(context: Context, grcIdElem: String?): Boolean {
        idelem = grcIdElem
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_GRCIDELEM, grcIdElem).commit()
    }

    fun getUrlInfoStats(context: Context): String {
        if (urlStats == null) {
            urlStats = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(KEY_URLSTATS, "")
        }
        return urlStats!!
    }

    @JvmStatic
    fun setUrlInfoStats(context: Context, urlInfoStats: String?): Boolean {
        urlStats = urlInfoStats
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_URLSTATS, urlInfoStats).commit()
    }

    /**
     * Used by InfoStats3 as the base url of each hit unless a non-empty alternate url is given.
     */
    fun getUrlInfoStats3(context: Context): String {
        if (urlStats3 == null) {
            urlStats3 = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(KEY_URLSTATS3, "")
        }
        return urlStats3!!
    }

    @JvmStatic
    fun setUrlInfoStats3(context: Context, urlInfoStats3: String?): Boolean {
        urlStats3 = urlInfoStats3
        // Returns the result of the synchronous commit, true when the value was written to
        // storage.
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(KEY_URLSTATS3, urlInfoStats3).commit()
    }
}
