/*
 * Shows Twitter's tweet-intent page in a WebView, prefilled with the share link and the
 * URL-encoded message from the extras. onCreate must build the loading dialog and read the extras
 * before setupWebView, since the client uses the dialog and the URL is built from the read fields.
 * The dialog appears when a session or tweet intent page starts and is dismissed when any page
 * finishes. The activity closes on the back key, on a touch outside the WebView, on a main-frame
 * load error, or when a console message comes from a twitter.com/home page, which counts as a
 * completed post.
 */
package com.tallevel.grshare

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GRTwitter : AppCompatActivity() {


    private val TAG = "GR_CTWFA"

    private var url: String? = null
    private var description: String? = null

    /**
     * Web View
     */
    private var webView: WebView? = null

    /**
     * Loading Dialog
     */
    private var mLoadingDialog: Dialog? = null

    private var flag = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_twitter)

        setDialog()
        getDataFromBundle()
        setupWebView()
    }

    private fun getDataFromBundle() {

        val b = intent.extras
        try {
            description = b?.getString(KEY_MESSAGE)
            url = b?.getString(KEY_SHAREURL)


            // Only the message is encoded, so 'Hola mundo' becomes 'Hola+mundo'. A missing message
            // makes encode throw a NullPointerException, which the second catch turns into empty
            // strings for both fields.
            description = URLEncoder.encode(description, "UTF-8")

        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "UEE creating twitter.")
            description = ""
            url = ""
        } catch (e: Exception) {
            description = ""
            url = ""
        }

    }

    private fun setupWebView() {
        webView = findViewById(R.id.webview)
        webView!!.settings.setSupportZoom(true)
        // Cached pages are used whenever present, even if expired, before going to the network.
        webView!!.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // JavaScript is needed by the page and for the console messages watched below.
        webView!!.settings.javaScriptEnabled = true

        // The client is set before loadUrl so the first page's start and finish callbacks reach
        // it.
        webView!!.webViewClient = TwitterWebViewClient()

        webView!!.loadUrl("https://twitter.com/intent/tweet?url=$url&text=$description&lang=es")

        webView!!.webChromeClient = (object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    // sourceId is the URL of the page that logged the message; reaching
                    // twitter.com/home after posting counts as success.
                    if (it.sourceId().toString().contains(
                            "twitter.com/home"
                        )
                    ) {
                        Toast.makeText(this@GRTwitter, R.string.postExitoso, Toast.LENGTH_LONG)
                            .show()
                        // Share.finish is launched on the main dispatcher before this activity
                        // closes.
                        CoroutineScope(Dispatchers.Main).launch {
                            Share.finish()
                        }
                        finish()
                    }
                }
                return false
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the activity at once rather than stepping back in the WebView history.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView!!.destroy()
    }

    /**
     * Manejo del evento touch fuera del webview para eliminar la activity en ejecución en caso de ocurrir
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            webView!!.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1]
            // Both the rectangle and rawX/rawY are screen coordinates. A WebView at (0, 200) sized
            // 1080 by 1500 spans y 200 to 1700, so a touch at y 100 closes the activity.
            val dialogRect = Rect(
                x,
                y,
                x + webView!!.width,
                y + webView!!.height
            )
            if (!dialogRect.contains(
                    ev.rawX.toInt(),
                    ev.rawY.toInt()
                )
            ) {
                finish()
            }
        }
        // The event is still dispatched after finish has been called.
        return super.dispatchTouchEvent(ev)
    }

    private fun setDialog() {
        mLoadingDialog = Dialog(this)
        // Non-cancelable, so back presses and outside touches cannot dismiss it; only
        // onPageFinished or onReceivedError do.
        mLoadingDialog!!.setCancelable(false)
        mLoadingDialog!!.setContentView(R.layout.dialog_loading)
        mLoadingDialog!!.window
            ?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    /**
     * Inner so it can reach the dialog and the activity's WebView.
     */
    inner class TwitterWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning false lets the WebView load every navigation itself, redirects included.
            return false

        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // && binds tighter than ||, so the dialog shows for any URL containing either the
            // session or the tweet intent path.
            if (url != null && url!!.contains("twitter.com/intent/session") || url != null && url!!.contains(
                    "twitter.com/intent/tweet"
                )
            ) {
                if (mLoadingDialog != null) mLoadingDialog!!.show() else return
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            flag = true
            if (mLoadingDialog != null && mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.dismiss()
            }
            webView!!.visibility = View.VISIBLE
        }


        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // A load error of the main page closes the whole activity.
            if (request?.isForMainFrame == false) return
            // For main-frame errors, or a null request, the dialog is dismissed and the activity
            // closed after a toast.
            if(mLoadingDialog != null)
                mLoadingDialog!!.dismiss()
            Toast.makeText(this@GRTwitter, "Ha ocurrido un error en el servicio.\n Por favor intente más tarde." , Toast.LENGTH_LONG).show()
            finish()
            super.onReceivedError(view, request, error)


        }
    }

    /**
     * Extra names for the message text and the share link.
     */
    companion object {
        const val KEY_MESSAGE: String = "descripcion"
        const val KEY_SHAREURL: String = "ligalibre"
    }
}
