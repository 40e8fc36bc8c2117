/*
 * Builder that describes how a piece of content decides whether it is open. build(closeMode)
 * creates it, then contentExperience, sectionExperience or moduleExperience sets the experience
 * type (1, 2 or 3) and its id, and notifyActivity or enableFragmentNotifications sets the
 * broadcast targets. isOpenByBehavior looks up the experience in AppExpMgr for the chosen type and
 * reads it as open (-1,-1), as closed (0,0) or, for content, as a counted trial handled by
 * TrialMgr. A later experience call overwrites the type, so the last call wins; with none of them
 * called, isOpenByBehavior returns false.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.Context

import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log

class CloseBehavior private constructor() {
    var closeMode = 0
        private set
    private var expType = 0

    var contentId: String? = null
        private set
    /**
     * For internal usage of Cierre module.
     * Defines a different experience id when checking
     * for the experience.
     */
    var expContentId: String? = null
        private set
    var trialContentId: String? = null
        private set
    var trialListener: TrialMgr.TrialListener? = null
        private set
    /**
     * The fallback for section and module types when AppExpMgr has no experience for the id.
     */
    private var openByDefault = false

    private var shouldShowContent = false
    var activityTag: String? = null
        private set

    fun contentExperience(
        shouldOpenContent: Boolean, contentId: String?,
        trialContentId: String?, trialListener: TrialMgr.TrialListener?
    ): CloseBehavior {
        this.expType = 1
        // The content type ignores openByDefault; shouldShowContent forces the content open
        // without a trial lookup.
        this.shouldShowContent = shouldOpenContent
        this.expContentId = contentId
        this.trialContentId = trialContentId
        this.trialListener = trialListener
        return this
    }

    fun sectionExperience(sectionId: String?, openByDefault: Boolean): CloseBehavior {
        this.expType = 2
        this.expContentId = sectionId
        this.openByDefault = openByDefault
        return this
    }

    fun moduleExperience(moduleId: String?, openByDefault: Boolean): CloseBehavior {
        this.expType = 3
        this.expContentId = moduleId
        this.openByDefault = openByDefault
        return this
    }

    fun notifyActivity(activityTag: String?, contentId: String?): CloseBehavior {
        this.activityTag = activityTag
        this.contentId = contentId
        return this
    }

    /**
     * Sets only the tag and leaves contentId as it was, so the broadcast carries any earlier
     * contentId, or null.
     */
    fun enableFragmentNotifications(activityTag: String?): CloseBehavior {
        this.activityTag = activityTag
        return this
    }

    /**
     * Only -1,-1 counts as open; for example, quantity -1 with period 5 is neither open nor
     * closed.
     */
    private fun isOpenByExperience(exp: ExpItem): Boolean {
        return exp.quantity == -1 && exp.period == -1
    }

    private fun isClosedByExperience(exp: ExpItem): Boolean {
        return exp.quantity == 0 && exp.period == 0
    }

    /**
     * @param expContentId Id on the AppExperience
     * @param trialContentId Id of the content checked for trial
     * @return Value of isTrial() if this is a valid experience,
     * true if exp is -1,-1, or false if exp is 0,0, or if can't determine.
     */
    private fun isTrialContent(
        ctx: Context,
        expContentId: String?, trialContentId: String?,
        trialListener: TrialMgr.TrialListener?
    ): Boolean {
        // Three states: -1 unknown, 0 closed, 1 open, and only 1 gives true. Positive quantity and
        // period are passed to TrialMgr, whose result, or -1 when it is unavailable, is compared
        // with 1.
        var ret = -1
        // expContentId must be non-null here, or the non-null assertion throws.
        val exp = AppExpMgr.get()?.getExperience(1, expContentId!!)
        if (exp != null) {
            if (exp.quantity > 0 && exp.period > 0) {
                ret = TrialMgr.get()?.isTrial(ctx, trialContentId!!, exp, trialListener) ?: -1
            } else if (isClosedByExperience(exp)) {
                ret = 0
                Log.d(TAG, "isTrialContent() False: denied by experience 0,0")
            } else if (isOpenByExperience(exp)) {
                ret = 1
                Log.d(TAG, "isTrialContent() True: allowed by experience -1,-1")
            }
        } else {
            Log.d(TAG, "isTrialContent() False: can't determine trial, experience not found")
        }
        return ret == 1
    }

    fun isOpenByBehavior(ctx: Context, trialListener: TrialMgr.TrialListener?): Boolean {
        var ret = false
        // When shouldShowContent is true the check stops there, so isTrialContent and TrialMgr are
        // not consulted.
        if (expType == 1) {
            ret = shouldShowContent
                    || isTrialContent(ctx, expContentId, trialContentId, trialListener)
            Log.d(
                TAG, "isOpenByBehavior() ContentExperience"
                        + " shouldShowContent:" + shouldShowContent
                        + ", open:" + ret
            )
        } else if (expType == 2) {
            val exp = AppExpMgr.get()?.getExperience(2, expContentId)
            // A found experience other than -1,-1 reads as closed, even one with positive quantity
            // and period; only a missing experience uses openByDefault.
            ret = exp?.let { isOpenByExperience(it) } ?: openByDefault
            Log.d(
                TAG, "isOpenByBehavior() SectionExperience"
                        + " open:" + ret
                        + if (exp == null) " (Default)" else " (Experience)"
            )
        } else if (expType == 3) {
            val exp = AppExpMgr.get()?.getExperience(3, expContentId)
            ret = exp?.let { isOpenByExperience(it) } ?: openByDefault
            Log.d(
                TAG, "isOpenByBehavior() ModuleExperience open:" + ret
                        + (if (exp == null) " (Default)" else " (Experience)")
                        + ret
            )
        }

        return ret
    }

    companion object {
        private const val TAG = "CloseBehavior"
        private const val EXP_OPEN = -1
        private const val EXP_CLOSED = 0
        /**
         * Shared target read by CierreFragment.checkCierre: the first check whose trialContentId
         * equals it calls requestTrial and then resets it.
         */
        @JvmField
        var sTargetTrialContentId = ""

        @JvmStatic
        fun build(closeMode: Int): CloseBehavior {
            val closeBehavior = CloseBehavior()
            closeBehavior.closeMode = closeMode
            return closeBehavior
        }

        @JvmStatic
        fun isRegistered(ctx: Context?): Boolean {
            return CierreApp.getCredentials(ctx).userType == 3
        }

        @JvmStatic
        fun requestTrial(
            ctx: Context?,
            expContentId: String?, trialContentId: String?,
            trialListener: TrialMgr.TrialListener?
        ) {
            val exp = AppExpMgr.get()?.getExperience(1, expContentId)
            if (exp != null) {
                // Unlike isTrialContent, this refuses any non-positive field, -1,-1 included, so
                // only a countable trial is requested.
                if (exp.period <= 0 || exp.quantity <= 0) {
                    Log.d(
                        TAG,
                        "requestTrial() Denied by experience, invalid period:" + exp.period
                                + " or quantity:" + exp.quantity
                    )
                } else {
                    Log.d(TAG, "requestTrial() Allowed by experience, requesting...")
                    TrialMgr.get()?.requestTrial(ctx, trialContentId, exp, trialListener)
                }
            } else {
                Log.d(TAG, "requestTrial() Denied: experience not found for: $expContentId")
            }
        }
    }
}
