/*
 * Shows a full-screen translucent dialog holding a WebView obtained from WebViewCierre.getInstance
 * for the given URL. A progress bar stays visible until the listener's onLoaded hides it. The
 * cross image, the back key and the listener's onDismissed all go through closeWebView, which
 * dismisses the dialog and may also finish the host activity. The WebView and the other views
 * exist only after onCreate, so loadUrl has no effect before the dialog has been shown.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log

class WebviewCierreDialog : Dialog {
    private val mActivity: Activity
    private var mCrossImage: ImageView? = null
    private val mUrl: String
    private var mWebView: WebView? = null
    private var wvcListener: WebViewCierre.WebviewCierreListener? = null
    /**
     * When true, closing the dialog also finishes mActivity, unless the navigation status reads 1.
     */
    private val mCloseActivityOnDismiss : Boolean;
    private var mProgressBar: ProgressBar? = null
    private val mCloseApp : Boolean;
    

    constructor(
        activity: Activity, url: String, closeApp: Boolean,
        closeActivityOnDismiss: Boolean
    ) : super(activity, android.R.style.Theme_Translucent_NoTitleBar) {


        mActivity = activity
        mUrl = url
        mCloseApp = closeApp;
        mCloseActivityOnDismiss= closeActivityOnDismiss;
    }
    
    /**
     * Finishes the host activity only when CierreApp.getStatusNav(context) is not 1 and
     * mCloseActivityOnDismiss is true. The dialog is dismissed in every case.
     */
    private fun closeWebView() {
        if (CierreApp.getStatusNav(context) != 1 && mCloseActivityOnDismiss) {
            mActivity.finish();
        }
        dismiss();
    }

    /**
     * Shows the progress bar and hides the WebView while the new page loads. If mWebView is still
     * null because onCreate has not run, the safe call skips loading.
     */
    fun loadUrl(url: String) {
        if (mProgressBar != null) mProgressBar!!.visibility = View.VISIBLE
        if( mWebView != null ){

            mWebView!!.visibility = View.INVISIBLE
        }
        Log.e(TAG, "* loadUrl()  : "+url)
        mWebView?.loadUrl(url)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_webview_cierre)

        // Built before getInstance below, which receives it as an argument.
        wvcListener = object : WebViewCierre.WebviewCierreListener {
            override fun onLoaded() {
                if (mProgressBar != null) {
                    mProgressBar!!.visibility = View.GONE
                }
            }

            override fun onDismissed() {
                closeWebView();
            }
        }
        mProgressBar = findViewById(R.id.progressBarCierre);
        mProgressBar?.let {
            it.visibility = View.VISIBLE;
        }

        mCrossImage = findViewById(R.id.closeWebView);
        mCrossImage?.let{
            it.setImageResource(R.drawable.close);
        }

        mCrossImage?.setOnClickListener {
            closeWebView();
        }

        Log.i(TAG, "onCreate() loading url:$mUrl" )
        mWebView = WebViewCierre.getInstance(mActivity, mUrl, this.wvcListener, null);

        // The WebView is added hidden. The cast assumes container_webview is a LinearLayout in
        // dialog_webview_cierre.
        mWebView?.visibility = View.INVISIBLE;
        (findViewById<View>(R.id.container_webview) as LinearLayout).addView(mWebView);

    }

    /**
     * Back closes the dialog and then still passes the event to super. Search is consumed by
     * returning true, so nothing else handles it. All other keys go straight to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                closeWebView()
            }
            KeyEvent.KEYCODE_SEARCH -> return true
        }

        return super.onKeyDown(keyCode, event)
    }

    companion object {

        private const val TAG = "WebviewCierreDialog"
    }
}
