/*
 * Mutable description of one tools-menu option: view type, title, and icon as resource id, bitmap
 * or URL, plus extras, target URL, action, social data and a free flag. The companion holds
 * view-type constants and the scheme strings for menu destinations.
 */
package com.tallevel.sociales.objects

import android.content.ContentValues
import android.graphics.Bitmap

class OpcionMenuTools {
    var viewType: Int = 0
    var title: String? = null
    var iconResId: Int = 0
    var icon: Bitmap? = null
    var extras: ContentValues? = null
    var id: String? = null
    var urlIcon: String? = null
    var ma: String? = null
    var url: String? = null
    var imageURL: String? = null
    var nombre: String? = null
    var action: Int = 0
    /**
     * Defaults to an empty array rather than null.
     */
    var socialClick: Array<String> = arrayOf()
    var isLibre: Boolean = false

    /**
     * Exact comparison, so only "1" sets isLibre and any other string clears it.
     */
    fun setLibre(libre: String) {
        this.isLibre = "1" == libre
    }

    companion object {
        const val TYPE_BUTTON: Int = 0
        const val TYPE_SOCIAL: Int = 1
        const val TYPE_COMPANY: Int = 2

        const val ESQUEMA_COLUMNA: String = ""
        const val ESQUEMA_HOROSCOPOS: String = "navegador"
        const val ESQUEMA_CONTACTANOS: String = "gr://navegador"
        const val ESQUEMA_LOMASVISTO: String = "gr://articulos"
        const val ESQUEMA_INVITANOS: String = "gr://invitanosevento"
        const val ESQUEMA_GOSSIP: String = "gr://gossip"
        const val ESQUEMA_MISAS: String = "gr://misa"
        const val ESQUEMA_CONFIGURAR: String = "gr://configurar"
        const val ESQUEMA_FOTOTIENDA: String = "gr://fototienda"
        const val ESQUEMA_FAVORITOS: String = "gr://micarpeta"
    }
}
