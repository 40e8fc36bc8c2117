/*
 * Holds alert settings and turns the breaking-news and alerts flag strings into booleans. Only "1"
 * counts as true; null or any other value gives false.
 */
package com.tallevel.sociales.objects

class AlertasConfig {
    var isBreakingNews = false
    var isAlertasEnabled = false
    var idPlaza: String? = null
    var dias: String? = null
    var horaIni: String? = null
    var horaFin: String? = null

    fun setBreakingNews(breakingNews: String?) {
        isBreakingNews = TRUE.equals(breakingNews, ignoreCase = true)
    }

    fun setAlertasEnabled(alertasEnabled: String?) {
        isAlertasEnabled = TRUE.equals(alertasEnabled, ignoreCase = true)
    }

    companion object {
        private const val TRUE = "1"
    }
}
