/*
 * Base fragment that lays a paywall web view over its root view and decides whether content stays
 * open or the overlay is shown. It uses the navigation status, the stored credentials and the
 * CloseBehavior returned by getCloseBehavior(). onAttach prepares the two candidate URLs, and
 * createWebviewCierre builds the overlay frame once per view. checkCierre makes the decision and
 * is reached from validateCierre, showCierreWebView and the credentialsUpdated broadcast. The
 * receiver is registered only between onStart and onStop, and onDestroyView drops the overlay
 * views, so checkCierre leaves the overlay alone until createWebviewCierre runs again. Each
 * decision is passed on as a contentStatusUpdated local broadcast and to onContentStatusUpdated.
 */
package com.tallevel.grdroid.cierre.paywall

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.GrCierre
import com.tallevel.grdroid.cierre.WebViewCierre
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class CierreFragment : Fragment(), GrCierre {
    var articuloId = 0
    /**
     * Set to true when checkCierre shows the overlay in mode 1 and to false when it hides it; this
     * class only writes and logs it.
     */
    var lockCierre = false

    private var mFrameCierre: FrameLayout? = null
    private var mWebViewCierre: WebViewCierre? = null
    private var mTrialListener: TrialMgr.TrialListener? = null
    private var mUrlCierre: String? = null
    private var mUrlCierreReg: String? = null

    /**
     * This class only reads this flag, in the receiver, so incoming broadcasts keep being retried
     * until something else sets it to true.
     */
    protected var loaded = false

    private var disabledSwipeIfCierre: DisableSwipeIfCierre? = null

    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            val statusNav = extras?.getString("statusNav")
            val statusNavInt = Utilities.coarseInt(statusNav, 0)
            // A broadcast that arrives before the fragment is loaded is not dropped. It is re-delivered
            // to this receiver after 2 seconds, and again for as long as loaded stays false.
            if (loaded) {
                if ("credentialsUpdated" == intent.action &&
                    extras != null && mFrameCierre != null) {
                    Log.d(TAG, trialContentId() + " BroadcastReceiver onReceive() new statusNav: " + statusNavInt)
                    val activity = activity
                    // Returns without a new check only when the activity is gone or finishing and
                    // trialContentId() is null or contains "EI:"; in every other case checkCierre
                    // runs, even when there is no activity.
                    if ((activity == null || activity.isFinishing) &&
                    trialContentId()?.contains("EI:") != false) {
                        return
                    }
                    checkCierre(statusNavInt)
                }
            }
            else {
                // The intent is re-delivered to this same receiver only while the fragment is still
                // between onStart and onStop.
                CoroutineScope(Dispatchers.Main).launch {
                    Log.e(TAG, "Forwarding broadcast but delayed due to CierreFragment not loaded yet")
                    delay(2000L)
                    Log.i(TAG, "Broadcast forwarded")
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        onReceive(context, intent)
                    }
                }
            }
        }
    }

    fun interface DisableSwipeIfCierre {
        fun disableSwipeLeftRight(lock: Boolean)
    }

    protected fun hideCierreWebview() {
        if (mFrameCierre != null) {
            mFrameCierre!!.visibility = View.GONE
        }
    }

    protected fun validateCierre() {
        checkCierre(CierreApp.getStatusNav(context))
    }

    fun checkCierre(statusNav: Int) {
        val closeBehavior: CloseBehavior = getCloseBehavior()
        // Navigation counts as open when statusNav is 1 or the app status is 0; either one alone
        // is enough.
        val navStatus = statusNav == 1 ||
            CierreApp.getCredentials(context).statusApp == 0
        val isOpenByBehavior: Boolean = closeBehavior.isOpenByBehavior(
            requireContext(), closeBehavior.trialListener)
        // showCierre true means the content is visible and the overlay is hidden; for example,
        // navStatus false with isOpenByBehavior true gives showCierre true, and the frame goes
        // GONE.
        val showCierre: Boolean = navStatus || isOpenByBehavior
        // Only closeMode 1 changes the overlay and the swipe lock; any other mode only logs here
        // and leaves the visible result to onContentStatusUpdated and the broadcast.
        if (closeBehavior.closeMode == 1) {
            if (showCierre) {
                mFrameCierre?.visibility = View.GONE
                if (disabledSwipeIfCierre != null) {
                    disabledSwipeIfCierre!!.disableSwipeLeftRight(false)
                }
                lockCierre = false
            } else {
                // A pending status URL takes priority over the paywall URL and is used once: it is
                // cleared after loading, so the next check falls back to the cierre URL.
                val urlEstatus = CierreApp.getCredentials(context).urlEstatus
                if (!Utilities.isNullorEmpty(urlEstatus)) {
                    var urlEstatusWithTkFB = urlEstatus

                    // tkFB is added only when the URL lacks it, and always with "&", so a URL such
                    // as ...?a=1 becomes ...?a=1&tkFB=<idProfile>.
                    if (Utilities.isNullorEmpty(
                            Utilities.getQueryString(
                                urlEstatus,
                                "tkFB"
                            )
                        )
                    ) {
                        urlEstatusWithTkFB += "&tkFB=" + Cierre.idProfile
                    }
                    Log.e(TAG, "* Loading urlEstatus : $urlEstatusWithTkFB")
                    mWebViewCierre?.loadUrl(urlEstatusWithTkFB!!)
                    CierreApp.getCredentials(context).urlEstatus = null
                } else {
                    val urlCierre =
                        if (CloseBehavior.isRegistered(context)) mUrlCierreReg else mUrlCierre
                    if (disabledSwipeIfCierre != null) {
                        disabledSwipeIfCierre!!.disableSwipeLeftRight(true)
                    }
                    // Only the reload is throttled; the overlay still becomes visible and swipe
                    // stays locked, showing whatever page was loaded before.
                    if (timeElapsedForCierre(context)) {
                        Log.e(TAG, "* Loading urlCierre : $urlCierre $lockCierre")
                        mWebViewCierre?.loadUrl(urlCierre!!)
                    }
                }
                mFrameCierre?.visibility = View.VISIBLE
                lockCierre = true
            }
            Log.d(TAG, "[" + trialContentId() + "] checkCierre() Mode:AUTO, navStatus:" + navStatus
                + ", isOpenByBehavior:" + isOpenByBehavior + ", showCierre:" + !showCierre)
        } else {
            Log.w(TAG, "[" + trialContentId() + "] checkCierre() Mode:CUSTOM, navStatus:" + navStatus
                + ", isOpenByBehavior:" + isOpenByBehavior + ", showCierre:" + !showCierre)
        }

        // Decided by internal trial mechanism
        val ctx: Context? = context
        // A trial is requested only by the check whose trialContentId equals the shared static
        // target, and the target is then reset, so the request is made once.
        if (ctx != null && closeBehavior.trialListener != null) {
            if (closeBehavior.trialContentId == CloseBehavior.sTargetTrialContentId) {
                Log.i(
                    TAG, "requesting trial, trialContentId:" + closeBehavior.trialContentId
                        + ", sTargetTrialContentId:" + CloseBehavior.sTargetTrialContentId
                )
                CloseBehavior.requestTrial(
                    ctx, closeBehavior.expContentId,
                    closeBehavior.trialContentId, closeBehavior.trialListener
                )
                CloseBehavior.sTargetTrialContentId = ""
            }
        }
        val activity: Activity? = activity
        // The broadcast is sent only when an activityTag was set through notifyActivity or
        // enableFragmentNotifications, and it carries showCierre as contentStatusOpen.
        if (null != activity && !Utilities.isNullorEmpty(closeBehavior.activityTag)) {
            val intent = Intent("contentStatusUpdated")
            intent.putExtra("activityTag", closeBehavior.activityTag)
            intent.putExtra("contentId", closeBehavior.contentId)
            intent.putExtra("contentStatusOpen", showCierre)
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        }
        onContentStatusUpdated(showCierre)
    }

    /**
     * A throttle shared by every instance through the CHECK_CIERRE_TIME preference. It returns
     * true and stores the current time only when more than SECONDS_TO_WAIT_FOR_CLOSE seconds have
     * passed. For example, a stamp from 1500 ms ago gives 1.5 > 1, so it returns true; a stamp
     * from 800 ms ago gives 0.8, so it returns false and the stamp is kept. A null ctx throws at
     * the first line.
     */
    private fun timeElapsedForCierre(ctx: Context?): Boolean {
        ctx!!
        val checkCierreTimeElapsed = GRPreferences.getLongValue(
            ctx, CHECK_CIERRE_TIME
        )
        val elapsedSinceLastCheck: Double =
            (System.currentTimeMillis() - checkCierreTimeElapsed) / 1000.0
        Log.i(TAG, "timeElapsedForCierre() $elapsedSinceLastCheck > 1 ? ")
        val ret =
            elapsedSinceLastCheck > SECONDS_TO_WAIT_FOR_CLOSE
        if (ret) {
            GRPreferences.setLongValue(
                ctx,
                CHECK_CIERRE_TIME,
                System.currentTimeMillis()
            )
        }
        Log.i(TAG, "timeElapsedForCierre() :: $ret")
        return ret
    }

    protected open fun onContentStatusUpdated(isOpen: Boolean) {
        // Override with behavior on content open/close
    }

    protected fun onExperienceUpdated() {
    }

    fun showCierreWebView() {
        checkCierre(CierreApp.getStatusNav(context))
    }

    /**
     * Does nothing when navigation is already open (statusNav 1) or the root is not a ViewGroup.
     * The web view and the frame are each created only while null and are reused after that;
     * justInitialize creates the web view with an empty URL, and checkCierre loads the page later.
     */
    protected fun createWebviewCierre(rootView: View, justInitialize: Boolean) {
        val navStatus: Int = CierreApp.getStatusNav(activity)
        if (navStatus != 1 && rootView is ViewGroup) {
            var urlCierre = if (CloseBehavior.isRegistered(context)) mUrlCierreReg else mUrlCierre
            val scale = .05f
            val paddingTopBottom = (Screen.getHeight(rootView.context) * scale).toInt()
            val paddingLeftRight = (Screen.getWidth(rootView.context) * scale).toInt()
            // The padding is 5% of the smaller screen side; for example, 1920x1080 gives min(96,
            // 54) = 54 px on every side.
            val padding = paddingTopBottom.coerceAtMost(paddingLeftRight)
            if (justInitialize) {
                urlCierre = ""
            }
            Log.i(TAG, "createWebviewCierre() url: $urlCierre")
            if (mWebViewCierre == null) {
                mWebViewCierre = WebViewCierre.getInstance(
                    requireActivity(), urlCierre, null, getCloseBehavior().trialContentId
                )
            }
            if (mFrameCierre == null) {
                mFrameCierre = FrameLayout(rootView.context)
                mFrameCierre!!.layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                mFrameCierre!!.foregroundGravity = Gravity.CENTER
                // Starts hidden until checkCierre shows it.
                mFrameCierre!!.visibility = View.GONE
                mFrameCierre!!.setBackgroundColor(Color.parseColor("#CC000000"))
                mFrameCierre!!.setPadding(padding, padding, padding, padding)
                mFrameCierre!!.addView(mWebViewCierre)
                mFrameCierre!!.isClickable =
                    true // so this mFrameCierre will handle onTouch events
                // Added after the existing children, so it draws above them when rootView stacks
                // its children, as a FrameLayout does.
                rootView.addView(mFrameCierre)
            }
        }
    }

    /**
     * userType 3 is the same test that CloseBehavior.isRegistered uses to choose mUrlCierreReg.
     */
    protected fun isMember(): Boolean {
        return CierreApp.getCredentials(context).userType == 3
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both URLs get the same web view parameters; createWebviewCierre and checkCierre choose
        // between them with isRegistered.
        mUrlCierreReg =
            Cierre.urlOptMember + CierreApp.getWebViewParams(context, true)
        mUrlCierre =
            Cierre.pathAccesoOpciones + CierreApp.getWebViewParams(context, true)
    }

    override fun onStart() {
        super.onStart()

        if (context != null) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                mBroadcastReceiver, IntentFilter("credentialsUpdated")
            )
        }
    }

    override fun onStop() {
        if (context != null) {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(mBroadcastReceiver)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // Clearing these makes the next createWebviewCierre build a new frame for the new view
        // hierarchy; until then the null-safe calls in checkCierre do not touch any overlay.
        mFrameCierre = null
        mWebViewCierre = null
        super.onDestroyView()
    }

    /**
     * The listener receives true when the overlay locks content and false when content opens, and
     * only in closeMode 1.
     */
    fun setDisableSwipeIfCierreListener(disableSwipeIfCierreListener: DisableSwipeIfCierre?) {
        disabledSwipeIfCierre = disableSwipeIfCierreListener
    }

    companion object {
        const val TAG = "CierreFragment"
        private const val PADDING_SCALE = .05f
        const val CHECK_CIERRE_TIME: String = "CheckCierreTimeElapsed"
        const val SECONDS_TO_WAIT_FOR_CLOSE: Int = 1
    }
}
