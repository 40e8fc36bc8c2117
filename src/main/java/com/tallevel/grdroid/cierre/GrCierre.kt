package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.cierre.paywall.CloseBehavior

/**
 * Contract for closing behaviour plus shared intent and broadcast keys.
 */
interface GrCierre {
    /**
     * Modos de cierre
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class CloseMode

    fun trialContentId(): String?

    fun getCloseBehavior(): CloseBehavior

    companion object {
        /**
         * Modo de cierre automático
         */
        const val CLOSE_MODE_AUTO = 1

        /**
         * Modo de cierre personalizado
         */
        const val CLOSE_MODE_CUSTOM = 2
        /**
         * Keys used to store values on intents; readers and writers must use the same spellings.
         */
        const val KEY_ACTIVITY_TAG = "activityTag"
        const val KEY_CONTENT_ID = "contentId"
        const val KEY_CONTENT_STATUS_OPEN = "contentStatusOpen"
        const val KEY_STATUS_NAV = "statusNav"

        /**
         * Clave de intenciones de experiencia - tipo de experiencia
         */
        const val INTENT_KEY_EXP_TYPE = "expKey"

        /**
         * Clave de intenciones de experiencia - id de contenido de experiencia
         */
        const val INTENT_KEY_EXP_CONTENT_ID = "expContentId"

        /**
         * Clave de intenciones de experiencia - si la experiencia se abrio como predeterminada
         */
        const val INTENT_KEY_EXP_OPEN_BY_DEF = "expOpenByDef"

        /**
         * Clave de intenciones de experiencia - si se debe intentar abrir la experiencia en caso de que
         * exista
         */
        const val INTENT_KEY_EXP_SHOULD_OPEN = "expShouldOpen"

        /**
         * Clave de broadcast - cambio de estatus del contenido (valores de contentId)
         */
        const val LB_ACTION_CONTENT_STATUS_UPDATED = "contentStatusUpdated"
        const val LB_ACTION_CREDENTIALS_UPDATED = "credentialsUpdated"
    }
}
