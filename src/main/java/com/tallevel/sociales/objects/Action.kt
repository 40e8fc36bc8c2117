/*
 * Describes the share and save actions for an article and runs them. getKnownAction builds an
 * Action holding the icon and color resources for a known id. perform saves the article to the
 * favorites folder when the id is MI_CARPETA. It then always builds share content from the article
 * and passes it, with a mapped share type, to the Share library on the main thread. The id
 * constants drive both paths, so a new action needs a branch in each.
 */
package com.tallevel.sociales.objects

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.sociales.R
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Action {
    var name: String? = null
    /**
     * Drawable resource id, set by getKnownAction; stays 0 for unknown ids.
     */
    var idIcon = 0
    /**
     * Color resource id, not a resolved color value; getKnownAction falls back to R.color.black.
     */
    var color = 0
    var id = 0

    companion object {
        const val SHARE_FACEBOOK = 1
        const val SHARE_TWITTER = 2
        const val SHARE_WHATSAPP = 3
        const val SHARE_EMAIL = 4
        const val SHARE_GPLUS = 5
        const val SHARE_ALL = 6
        const val MI_CARPETA = 7
        /**
         * MI_CARPETA gets a save, a toast and a stats event, and then still falls through to the
         * share path. That path maps MI_CARPETA to no share type, so nothing more happens,
         * although the share content is still built.
         */
        fun perform(idAction: Int, activity: Activity, articulo: ArticuloBase) {
            if (idAction == MI_CARPETA) {
                val r = Utils.getDataManager(activity).saveToMyFolder(articulo)
                // A saveToMyFolder result of 0 means the article was already saved and 1 means it
                // was saved now; any other code shows a try-later message.
                Toast.makeText(activity, when (r) {
                    0 -> "Ya se encuentra en \"FAVORITOS\""
                    1 -> "Guardado correctamente"
                    else -> "Intente más tarde"
                }, Toast.LENGTH_SHORT).show()
                // Stats event "23" is sent after every save attempt, whatever its result.
                Utils.sendInfostats(activity.applicationContext, "23", articulo.is3idfp(), articulo.is3fechapub(),
                        articulo.isLibre(), InfoStats3.getEdicion(activity.applicationContext))
            }
            perform(idAction, activity, Utils.getShareContent(activity, articulo))
        }

        private fun perform(idAction: Int, activity: Activity, shareParams: Bundle) {
            // Maps the action id to the share type expected by Share.shareBy
            var acc = -1
            // Share types do not follow id order: email (4) maps to 2 and WhatsApp (3) maps to 3.
            // SHARE_GPLUS, MI_CARPETA and unknown ids keep -1.
            when (idAction) {
                SHARE_FACEBOOK -> acc = 0
                SHARE_TWITTER -> acc = 1
                SHARE_WHATSAPP -> acc = 3
                SHARE_EMAIL -> acc = 2
                SHARE_ALL -> acc = 5
            }
            // A negative share type skips sharing entirely.
            if (acc >= 0) {
                // The launch is dispatched to the main thread, so the activity may be finishing by
                // the time it runs; the liveness check covers that.
                CoroutineScope(Dispatchers.Main).launch {
                    if (Utilities.isActivityAlive(activity)) {
                        // The returned instance is discarded; shareBy is then called statically on
                        // Share.
                        Share.getInstance(Utils.getShareConfigs(activity), Utils.getShareKeys(activity, null))
                        Share.shareBy(activity, shareParams, acc)
                    }
                }
            }
        }

        @JvmStatic
        fun getKnownAction(idAction: Int): Action {
            val action = Action()
            when (idAction) {
                SHARE_FACEBOOK -> {
                    action.idIcon = R.drawable.ic_facebook
                    action.color = R.color.fbfacebook
                }
                SHARE_TWITTER -> {
                    action.idIcon = R.drawable.ic_x
                    action.color = R.color.fbtwitter
                }
                SHARE_WHATSAPP -> {
                    action.idIcon = R.drawable.ic_whatsapp
                    action.color = R.color.fbwapp
                }
                SHARE_EMAIL -> {
                    action.idIcon = R.drawable.ic_email
                    action.color = R.color.fbemail
                }
                SHARE_GPLUS -> {
                    action.idIcon = R.drawable.ic_google_plus
                    action.color = R.color.fbhangouts
                }
                SHARE_ALL -> {
                    action.idIcon = R.drawable.ic_shareall
                    action.color = R.color.black
                }
                MI_CARPETA -> {
                    action.idIcon = R.drawable.ic_favoritos
                    action.color = R.color.fbcarpeta
                }
                else -> action.color = R.color.black
            }
            return action
        }
    }
}
