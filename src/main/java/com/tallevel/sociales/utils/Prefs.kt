/*
 * Reads and writes app settings in the context's default SharedPreferences, with one key constant
 * and a setter and getter for each setting. Setters use apply(), so the disk write happens in the
 * background while a later getter already sees the new value in memory. Each getter supplies its
 * own fallback for a missing key. A key must be read with the same type it was written with, or
 * SharedPreferences throws a ClassCastException.
 */
package com.tallevel.sociales.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

object Prefs {

    /**
     * Fetched on every call rather than held, so this object keeps no Context.
     */
    private fun getSP(ctx: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    /**
     * This is the font size returned until one has been saved.
     */
    const val DEF_FONT_SIZE: Float = 16F
    const val FONT_SIZE: String = "keyFontSize"

    fun setFontSize(ctx: Context, fontSize: Float){
        getSP(ctx).edit().putFloat(FONT_SIZE, fontSize).apply()
    }

    fun getFontSize(ctx: Context): Float{
        return getSP(ctx).getFloat(FONT_SIZE, DEF_FONT_SIZE)
    }

    const val DEF_NIGHT_MODE = false
    const val NIGHT_MODE: String = "keyNightMode"

    fun setNightMode(ctx: Context, nightMode: Boolean){
        getSP(ctx).edit().putBoolean(NIGHT_MODE, nightMode).apply()
    }

    fun getNightMode(ctx: Context): Boolean{
        return getSP(ctx).getBoolean(NIGHT_MODE, DEF_NIGHT_MODE)
    }

    const val EMAIL_USER: String = "user_email"

    /**
     * Passing null removes the key, so the getter then falls back to the empty string.
     */
    fun setEmailUser(ctx: Context, email: String?){
        getSP(ctx).edit().putString(EMAIL_USER, email).apply()
    }

    fun getEmailUser(ctx: Context): String?{
        // Returns an empty string rather than null when nothing is stored.
        return getSP(ctx).getString(EMAIL_USER, "")
    }

    const val SEARCH_START_DATE: String = "searchStartDate"

    /**
     * Dates are kept as plain strings, and their format is not checked here.
     */
    fun setSearchStartDate(ctx: Context, searchStartDate: String?){
        getSP(ctx).edit().putString(SEARCH_START_DATE, searchStartDate).apply()
    }

    fun getSearchStartDate(ctx: Context): String?{
        return getSP(ctx).getString(SEARCH_START_DATE, "")
    }

    const val SEARCH_END_DATE: String = "searchEndDate"

    fun setSearchEndDate(ctx: Context, searchEndDate: String?){
        getSP(ctx).edit().putString(SEARCH_END_DATE, searchEndDate).apply()
    }

    fun getSearchEndDate(ctx: Context): String?{
        return getSP(ctx).getString(SEARCH_END_DATE, "")
    }

    const val USER_COMMENTS: String = "user_comments"

    fun setUserComments(ctx: Context, userComments: String?){
        getSP(ctx).edit().putString(USER_COMMENTS, userComments).apply()
    }

    fun getUserComments(ctx: Context): String?{
        return getSP(ctx).getString(USER_COMMENTS, "")
    }

    const val CHECK_USER_COMMENTS: String = "check_user_comments"

    fun setCheckUserComments(ctx: Context, userComments: Boolean){
        getSP(ctx).edit().putBoolean(CHECK_USER_COMMENTS, userComments).apply()
    }

    fun getCheckUserComments(ctx: Context): Boolean{
        return getSP(ctx).getBoolean(CHECK_USER_COMMENTS, false)
    }

    const val FIRST_TIME_LAUNCH = "firstTimeLaunch"

    fun setFirstTimeLaunch(ctx: Context, status: Boolean) {
        getSP(ctx).edit().putBoolean(FIRST_TIME_LAUNCH, status).apply()
    }

    fun isFirstTimeLaunch(ctx: Context): Boolean {
        // Reads false until setFirstTimeLaunch has stored a value.
        return getSP(ctx).getBoolean(FIRST_TIME_LAUNCH, false)
    }

    const val AUDIO_SHAKE = "audio_shake"

    fun setAudioShake(ctx: Context, status: Boolean) {
        getSP(ctx).edit().putBoolean(AUDIO_SHAKE, status).apply()
    }

    fun getAudioShake(ctx: Context): Boolean{
        return getSP(ctx).getBoolean(AUDIO_SHAKE, false)
    }

    const val TUTORIAL: String = "tutorial_app"

    fun setTutorial(ctx: Context, status: Boolean) {
        getSP(ctx).edit().putBoolean(TUTORIAL, status).apply()
    }

    fun getTutorial(ctx: Context): Boolean {
        // Unlike the other boolean settings here, this one defaults to true until a value is
        // saved.
        return getSP(ctx).getBoolean(TUTORIAL, true)
    }

    const val MOD_BUSQUEDA: String = "modulo_busqueda"

    fun setModBusquedaActiva(ctx: Context, modulo: Int){
        getSP(ctx).edit().putInt(MOD_BUSQUEDA, modulo).apply()
    }

    fun getModBusquedaActiva(ctx: Context): Int{
        // Returns 0 when no module number has been saved.
        return getSP(ctx).getInt(MOD_BUSQUEDA, 0)
    }

    const val PALABRA_BUSQUEDA: String = "palabra_busqueda"

    fun getPalabraBusqueda(ctx: Context): String?{
        return getSP(ctx).getString(PALABRA_BUSQUEDA, "")
    }


    fun setPalabraBusqueda(ctx: Context, word: String?){
        getSP(ctx).edit().putString(PALABRA_BUSQUEDA, word).apply()
    }

    /*
 * String que contiene el IdPortada mostrado
 */
    const val ID_PORTADA = "idPortada"

    /*
     * String que contiene la url de la portada
     */
    const val URL_PORTADA = "urlPortada"

    /*
     * Constante que define la central por default
     */
    const val PLAZA_DEFAULT = "-1"

    const val ND = "N/D"

    const val PN_PLAY_SOUND = "pn_sound"
    /**
     * Zero means no time has been stored yet.
     */
    const val DEF_PLAY_SOUND: Long = 0

    fun setPNPlaySound(ctx: Context, currentTime: Long){
        getSP(ctx).edit().putLong(PN_PLAY_SOUND, currentTime).apply()
    }

    fun getPNPlaySound(ctx: Context): Long{
        return getSP(ctx).getLong(PN_PLAY_SOUND, DEF_PLAY_SOUND)
    }

    const val SETTING_UPDATE_MODE: String = "updateMode"

    fun getSettingUpdateMode(ctx: Context): String?{
        // Falls back to a fixed text label when unset. The stored value is free text, so callers
        // must match it exactly.
        return getSP(ctx).getString(SETTING_UPDATE_MODE, "Solo Wi-Fi")
    }


    fun setSettingUpdateMode(ctx: Context, settingUpdate: String?){
        getSP(ctx).edit().putString(SETTING_UPDATE_MODE, settingUpdate).apply()
    }


}
