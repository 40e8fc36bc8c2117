/*
 * Shows a web page inside a dialog fragment built by newInstance, which stores the URL in the
 * arguments. onViewCreated appends CierreApp.getWebViewParams to that URL, configures the WebView
 * and loads the page. onStart then reads optional widthModal and heightModal query values from the
 * same URL to size the window. WebviewDialogClient toggles the progress bar during loads and hands
 * marked links to an external app, closing the dialog. The dialog listens to its own keys, so Back
 * walks the WebView history before closing.
 */
package com.tallevel.grdroid.customwebview

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.provider.Browser
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.utilerias.Utilities

class WebviewDialog : DialogFragment(), DialogInterface.OnKeyListener {

    /**
     * Holds the full URL including appended parameters; onStart parses this same string.
     */
    private var mUrl: String? = null
    private var mWebview: WebView? = null
    private var mProgress: ProgressBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        // Window features can only be requested before content is set, so this is done on the
        // fresh dialog before the fragment's view is attached.
        d.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return d
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.webview_dialog,
                container, false)
        
        mWebview = v.findViewById(R.id.webview)
        mProgress = v.findViewById(R.id.progress)
        
        return v
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCancelable(true)
        // Routes key events to onKey, so Back can move through the page history first.
        dialog?.setOnKeyListener(this)
        val bundle = requireArguments()
        // A missing or null url argument yields an empty string, so the concatenation below always
        // starts from a non-null value.
        mUrl = bundle.getString(KEY_URL, "")
        mUrl += CierreApp.getWebViewParams(requireActivity(), true)
        
        mWebview?.run { 
            val mWebSettings = settings
            webChromeClient = WebChromeClient()
            webViewClient = WebviewDialogClient()
            mWebSettings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                setSupportZoom(true)
                builtInZoomControls = true
                javaScriptCanOpenWindowsAutomatically = true
                loadWithOverviewMode = true
                useWideViewPort = true
                // Every load goes to the network; cached copies are not used.
                cacheMode = WebSettings.LOAD_NO_CACHE
                userAgentString = "AndroidWebView"
            }
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // The non-null assertion holds because mUrl was assigned just above.
            loadUrl(mUrl!!)
        }
    }
    
    private inner class WebviewDialogClient : WebViewClient() {
        
        // Marker in a resource URL that asks to open it in the external browser
        val OPEN_BROWSER = "#browseoutapp"
        
        override fun onPageStarted(view: WebView?,
                                   url: String?,
                                   favicon: Bitmap?) {
            mProgress?.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView,
                                    url: String) {
            mProgress?.visibility = View.INVISIBLE
            mWebview?.visibility = View.VISIBLE
            super.onPageFinished(view, url)
        }
        
        override fun onLoadResource(view: WebView,
                                    url: String) {
            // For example, a link ending in #BrowseOutApp also matches after lowercasing.
            if (url.lowercase(Utilities.LOCALE_MX).contains(OPEN_BROWSER)) {
                view.stopLoading()
                var appPackageName: String? = null
                // appPackageName stays null when the fragment is no longer attached to an
                // activity.
                activity?.run { 
                    applicationContext?.run { 
                        appPackageName = packageName
                    }
                }
                dismiss()
                // EXTRA_APPLICATION_ID passes this app's package name, which lets a browser reuse
                // one window for links coming from this app.
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                        .putExtra(Browser.EXTRA_APPLICATION_ID, appPackageName))
            }
            // The base call runs for every resource, whether or not it was redirected.
            super.onLoadResource(view, url)
        }
    }

    override fun onStart() {
        super.onStart()
        val decorView = dialog?.window?.decorView
        val uqs = UrlQuerySanitizer(mUrl)
        // The custom size applies only when both values are present and numeric; otherwise the
        // dialog keeps its default size.
        if (uqs.hasParameter(PARAM_DIALOG_WIDTH) && uqs.hasParameter(PARAM_DIALOG_HEIGHT)) {
            val strWidth = uqs.getValue(PARAM_DIALOG_WIDTH)
            val strHeight = uqs.getValue(PARAM_DIALOG_HEIGHT)
            if (Utilities.isNumeric(strWidth) && Utilities.isNumeric(strHeight)) {
                val width = strWidth.toInt()
                val height = strHeight.toInt()
                // Sizing waits for the decor view's layout pass. The listener then removes itself,
                // so it runs only once.
                decorView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Values are taken as dp: widthModal=300 at density 2.0 gives a 600 px
                        // wide window.
                        val density = activity?.resources?.displayMetrics?.density ?: 0f
                        dialog?.window?.setLayout((width * density).toInt(),
                                (height * density).toInt())
                        mWebview?.setBackgroundColor(Color.TRANSPARENT)
                        mWebview?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    override fun onKey(dialogInterface: DialogInterface,
                       keyCode: Int,
                       keyEvent: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both the down and up events are consumed, but navigation happens only on up, so one
            // press goes back exactly one page.
            if (mWebview?.canGoBack() == true) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    mWebview?.goBack()
                }
                return true
            }
            // With no history left, returning false lets the cancelable dialog handle Back and
            // close.
            false
        } else false
    }
    
    companion object {
        const val TAG = "WebviewDialog"
        
        private const val KEY_URL = "url"
        private const val PARAM_DIALOG_WIDTH = "widthModal"
        private const val PARAM_DIALOG_HEIGHT = "heightModal"
        
        @JvmStatic
        fun newInstance(url: String?): WebviewDialog {
            return WebviewDialog().apply { 
                arguments = Bundle().apply { 
                    putString(KEY_URL, url)
                }
            }
        }
    }
}
