/*
 * Shows the page named by the "urlShare" extra in a WebView, after clearing all stored cookies.
 * TwitterWebViewClient watches each navigation. A URL containing the x-oauthflow-twitter callback
 * is handed to Share.saveAccessToken and closes the activity, and a load error shows a toast and
 * closes it too. A progress dialog is shown while each page loads. A touch that starts outside the
 * WebView's screen area also closes the activity, so it acts like a dismissible dialog.
 */
package com.tallevel.grshare

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class TwitterDialog : AppCompatActivity() {
    private lateinit var mWebView: WebView
    private lateinit var mSpinner: ProgressDialog
    private var mUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_twitter)
        mWebView = findViewById<View>(R.id.webview) as WebView
        val b = intent.extras
        if (b != null) {
            mUrl = b.getString("urlShare")
        }
        // The spinner must exist before setUpWebView starts loading, because onPageStarted shows
        // it.
        mSpinner = ProgressDialog(this)
        mSpinner!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mSpinner!!.setMessage("Cargando...")
        setUpWebView()
    }

    private fun setUpWebView() {
        CookieSyncManager.createInstance(this)
        // The page starts without cookies from earlier sessions, so any earlier login is not
        // reused.
        CookieManager.getInstance().removeAllCookie()
        mWebView!!.isVerticalScrollBarEnabled = false
        mWebView!!.isHorizontalScrollBarEnabled = false
        mWebView!!.webViewClient = TwitterWebViewClient()
        mWebView!!.settings.setSupportZoom(true)
        mWebView!!.settings.saveFormData = true
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.loadUrl(mUrl!!)
    }

    /**
     * rawX and rawY are screen coordinates, so they are checked against the WebView's on-screen
     * rectangle. For example, a WebView at (0,200) sized 1080x1500 covers (0,200)-(1080,1700), and
     * a press at y=100 finishes the activity. The event is still passed to super either way.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent?): Boolean {
        if (motionEvent != null && motionEvent.action == MotionEvent.ACTION_DOWN) {
            val coordinates = IntArray(2)
            mWebView!!.getLocationOnScreen(coordinates)
            val x = coordinates[0]
            val y = coordinates[1]
            val w = x + mWebView!!.width
            val h = y + mWebView!!.height
            val webViewArea = Rect(x, y, w, h)
            if (!webViewArea.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
                finish()
            }
        }
        return super.dispatchTouchEvent(motionEvent)
    }

    inner class TwitterWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            var handled = false
            // Returning true keeps the WebView from loading the callback URL. All other URLs
            // return false, so the WebView loads them itself.
            if (url != null && url.contains("x-oauthflow-twitter://twitterlogin")) {
                val uri = Uri.parse(url)
                Share.saveAccessToken(this@TwitterDialog, uri)
                finish()
                handled = true
            }
            return handled
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Toast.makeText(this@TwitterDialog,
                    "Ha ocurrido un error en el servicio.\n Por favor intente más tarde.",
                    Toast.LENGTH_LONG).show()
            finish()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The dialog is only shown while the activity is not closing, since a dialog cannot
            // attach to a finishing window.
            if (!isFinishing && !isDestroyed) mSpinner!!.show()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (mSpinner!!.isShowing && !isFinishing && !isDestroyed) mSpinner!!.dismiss()
            // The WebView is made visible each time a page finishes loading.
            mWebView!!.visibility = View.VISIBLE
        }
    }
}
