/*
 * Shows one ad page inside a WebView, with an optional close button above it, as a RelativeLayout.
 * getInstance creates the view and gives it an id from a shared counter. It then builds the close
 * button and calls load, which posts to the main thread to create the WebView, add the child views
 * and report success to the listener. After changeDimensions supplies the html size, setDimens
 * fits the view to the given width and height while keeping that aspect ratio, and rescale sets
 * the WebView's initial scale to match.
 */
package com.tallevel.grdroid.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * The constructor is private, so instances come only from getInstance, which runs init,
 * buildAdvertisement and load in that order.
 */
@SuppressLint("SetJavaScriptEnabled")
class Advertisement private constructor(
    ctx: Context,
    url: String,
    adConfig: AdConfig?,
    listener: ADListener,
    ignoreDomains: String?,
    addData: Boolean,
    webViewClient: CustomBaseWebViewClient?
) : RelativeLayout(ctx), BaseAdvertisement {
    private val listener: ADListener
    /**
     * Entries of the comma-separated ignoreDomains, or null when it is null or empty; passed to
     * the web client through StartParams.
     */
    private val domains: Array<String?>?
    private var internalId = 0
    private val homeUrl: String
    /**
     * Size of the html content, with htmlH below; both stay 0 until changeDimensions sets them,
     * and setDimens and rescale take the aspect ratio from them.
     */
    private var htmlW: Int
    private var htmlH: Int
    /**
     * Becomes true only inside load, once the WebView has been added and just before onADSuccess.
     */
    private var ready: Boolean
    /**
     * Vertical pixels reserved above the WebView for the close button; 0 when the ad is not
     * closable.
     */
    private var buttonOverlap = 0
    private val adCfg: AdConfig
    var closeButton: AppCompatImageButton? = null
    /**
     * While this is null, load does not add the close button, and a close click only hides the
     * clicked view.
     */
    private var parentCloseListener: OnClickListener? = null
    private val closeListener: OnClickListener
    private val isInternal: Boolean
    private val addData: Boolean
    private var mWebClient: CustomBaseWebViewClient?

    /**
     * Bindea las variables necesarias para el webviewClient
     */
    private fun buildWebViewClient() {
        // A client passed to getInstance is reused with updated parameters; otherwise a new client
        // is bound to this ad.
        if (mWebClient != null) mWebClient!!.updateBaseParams(
            this,
            isInternal,
            addData
        ) else mWebClient = CustomBaseWebViewClient(this, isInternal, addData)
        if (mWebClient != null) mWebClient!!.StartParams(domains, addData)
    }

    /**
     * Setup global de un advertisement, da un padding y esconde el boto de cierre por default
     * @param context: Contexto dónde se genera el advertisement
     */
    private fun buildAdvertisement(context: Context) {
        val densidad = Screen.getDensidad(context)
        val margin = (MARGIN * densidad).toInt()
        val buttonPad = (PADDING * densidad).toInt()
        // With a density of 2, buttonPad is 6*2 = 12, so the overlap is 6*2*2 + 12 = 36 px.
        buttonOverlap = if (adCfg.isCerrable) (PADDING * densidad * 2).toInt() + buttonPad else 0
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(Color.TRANSPARENT)
        var btnCfg = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        btnCfg.addRule(ALIGN_PARENT_TOP)
        // Aligning the button's right edge with the WebView places it at the ad's top-right
        // corner, inside the space reserved by buttonOverlap.
        btnCfg.addRule(ALIGN_RIGHT, ID_WEBVIEW)
        btnCfg.setMargins(margin, 0, 0, 0)
        closeButton = AppCompatImageButton(context)
        closeButton!!.id = ID_CLOSE
        closeButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.ic_close_dialog)
        closeButton!!.setImageDrawable(
            VectorDrawableCompat.create(
                context.resources,
                R.drawable.ic_cross_white,
                null
            )
        )
        // Stays hidden until load makes it visible after its delay.
        closeButton!!.visibility = GONE
        closeButton!!.layoutParams = btnCfg
        closeButton!!.setOnClickListener(closeListener)
        closeButton!!.setPadding(buttonPad, buttonPad, buttonPad, buttonPad)
        ViewCompat.setElevation(closeButton!!, 2f)
    }

    /**
     * Agrega el close listener
     * @param closeListener
     */
    fun setCloseListener(closeListener: OnClickListener?) {
        parentCloseListener = closeListener
    }

    /**
     * Construye el WebView contenedor del advertisement
     * @param ctx
     * @return
     */
    private fun buildWebView(ctx: Context): WebView {
        Log.d(TAG, "buildWebView(): $homeUrl")
        val webview = WebView(ctx)
        webview.id = ID_WEBVIEW
        webview.setBackgroundColor(Color.TRANSPARENT)
        webview.isVerticalScrollBarEnabled = false
        webview.isHorizontalScrollBarEnabled = false
        webview.settings.javaScriptEnabled = true
        // Quitando la raya de 1dp del html para que no se vea borde
        val configParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        configParams.addRule(ALIGN_PARENT_BOTTOM)
        configParams.addRule(CENTER_HORIZONTAL)
        // The top margin leaves room for the close button, and the negative bottom margin of one
        // dp pushes the WebView's lower edge out of view.
        configParams.setMargins(
            0,
            buttonOverlap,
            0,
            -(1 * Screen.getDensidad(ctx)).toInt()
        )
        webview.layoutParams = configParams
        buildWebViewClient()
        // buildWebViewClient has just ensured mWebClient is set.
        webview.webViewClient = mWebClient!!
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.clearCache(true)

            // Treats a press and release as a tap when the finger moved less than 15 raw pixels on
            // each axis.
            webview.setOnTouchListener(object : OnTouchListener {
                private var x = 0f
                private var y = 0f
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            x = event.rawX
                            y = event.rawY
                        }
                        MotionEvent.ACTION_UP -> if (abs(x - event.rawX) < 15 && abs(y - event.rawY) < 15) {
                            // For layertype=none the ad URL opens in WebviewActivity and the
                            // WebView stops loading; returning true consumes the event.
                            if (homeUrl.contains("layertype=none")) {
                                WebviewActivity.openWeb(homeUrl, context, homeUrl, true)
                                ((v) as WebView).stopLoading()
                                return true
                            } else {
                                // Otherwise the client is told about the click, and returning
                                // false lets the WebView handle the touch as well.
                                if (mWebClient != null) mWebClient!!.OnClick(true)
                            }
                        }
                    }
                    return false
                }
            })


        return webview
    }

    override fun getHtmlWidth(): Int {
        return htmlW
    }

    override fun getHtmlHeight(): Int {
        return htmlH
    }

    override fun isReady(): Boolean {
        return ready
    }

    fun getButtonOverlap(): Int {
        // buttonOverlap is already 0 for a non-closable ad, so this returns the same value either
        // way.
        return if (adCfg.isCerrable) buttonOverlap else 0
    }

    /**
     * Carga la vista del advertisement en el webview y agrega botón de cierre si es necesario
     * Solo notifica el set de ready del advertisement cuando se carga todo
     */
    private fun load() {
        try {
            // The view work runs in a coroutine on the main thread. Because it is dispatched
            // rather than run inline, a close listener set right after getInstance on the main
            // thread is already in place when this runs.
            CoroutineScope(Dispatchers.Main).launch {
                if (context != null) {
                    val webView = buildWebView(context)
                    webView.loadUrl(homeUrl)
                    addView(webView)
                    // The button is added only when the ad is closable and a parent close listener
                    // exists.
                    if (parentCloseListener != null && adCfg.isCerrable) {
                        addView(closeButton)
                        CoroutineScope(Dispatchers.Main).launch {
                            // The button appears one second after the WebView is added.
                            delay(1000)
                            closeButton?.visibility = VISIBLE
                        }
                    }
                    // ready is set before the callback, so the listener already sees isReady() as
                    // true.
                    if (listener != null) {
                        ready = true
                        listener.onADSuccess(this@Advertisement)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Advertisement load() " + e.message)
        }
    }

    /**
     * Reajusta el contenido de la vista para que se ajuste al ancho del contenedor
     * @param width: Nuevo ancho del advertisement
     * @param height: Nuevo alto del advertisement
     * @param reload: Bandera para notificar el cambio al adview parent
     */
    private fun rescale(width: Int, height: Int, reload: Boolean) {
        val count = childCount
        for (i in 0 until count) {
            val v = getChildAt(i)
            if (v is WebView) {
                v.getLayoutParams().width = width
                v.getLayoutParams().height = height
                val newWidth = width.toDouble()
                val newHeight = height.toDouble()
                // Example: a 300x250 html page in a 600x500 box gives equal proportions, so the
                // else branch runs: 100/(300/600) - 1 = 199.
                val newProp = newHeight / newWidth
                val htmlProp = htmlH.toDouble() / htmlW
                var scaleFactor: Int
                if (newProp < htmlProp) {
                    // A box that is proportionally wider than the html is fitted by height;
                    // otherwise it is fitted by width.
                    scaleFactor = (100 / (htmlH / newHeight) - 1).toInt()
                } else {
                    scaleFactor = (100 / (htmlW / newWidth) - 1).toInt()
                }
                v.setInitialScale(scaleFactor)
                // setDimens passes reload as false, so only other callers can trigger refreshView
                // from here.
                if (reload && listener != null) listener.refreshView(this)
                // Only the first WebView child is rescaled.
                break
            }
        }
    }

    override fun setDimens(width: Int, height: Int) {
        var width = width
        var height = height

            val ctx = context
        val densidad = Screen.getDensidad(ctx)
        val widthRatio = htmlW.toDouble() / htmlH
        // Example with a 300x250 html page: a width of 600 gives proHeight 500. With a height of 0
        // the height becomes 500. With a height of 400, the width shrinks to round(400*1.2) = 480.
        val proHeight = Math.round(width * (htmlH.toDouble() / htmlW)).toInt()
        if (height > 0 && height < proHeight) {
            width = Math.round(height * widthRatio).toInt()
        } else {
            height = proHeight
        }
        val lprms = layoutParams
        // Layout and scale change only when the computed size differs from the current one.
        if (lprms.width != width || lprms.height != height) {
            lprms.width = width
            if (parentCloseListener != null && adCfg.isCerrable) {
                // Adds the button area and subtracts the one dp hidden by the WebView's negative
                // bottom margin.
                lprms.height = height + buttonOverlap - (1 * densidad).toInt()
            } else {
                lprms.height = height
            }
            rescale(width, height, false)
        }
    }

    /**
     * Overrides View.getId to return the counter-assigned id from getInstance instead of any id
     * set through setId.
     */
    override fun getId(): Int {
        return internalId
    }

    override fun getViewParent(): ViewParent? {
        return parent
    }

    override fun getView(): View {
        return this
    }

    fun refreshView() {
        if (listener != null) listener.refreshView(this)
    }

    /**
     * Only stores the html size; setDimens must be called afterwards for it to affect layout.
     */
    fun changeDimensions(hw: Int, hh: Int) {
        htmlW = hw
        htmlH = hh
    }

    /**
     * Callbacks the web client receives: OnClick on a tap, and StartParams from
     * buildWebViewClient.
     */
    interface AdWebViewListener {
        fun OnClick(click: Boolean)

        fun StartParams(domains: Array<String?>?, addData: Boolean)
    }

    companion object {
        private const val PADDING = 6
        private const val TAG = "Advertisement"
        private const val MARGIN = 4
        private const val ID_CLOSE = 123987456
        private const val ID_WEBVIEW = 987564324
        private const val DFLT_WIDTH = 0
        private const val DFLT_HEIGHT = 0
        /**
         * Shared across every instance; getInstance gives each new ad its current value and then
         * increments it.
         */
        private var counter = 0

        /**
         * Retorna la vista del advertisement bindeada
         * @param ctx: contexto donde se genera el advertisement
         * @param url: URL de donde se obtiene el advertisement
         * @param adConfig: Objeto de configuración del advertisement
         * @param listener: Listener para eventos del advertisement
         * @param ignoreDomains: Dominios a ignorar (no te lleva a pesta;as nuevas)
         * @param addData: Permite Agregar modificar el UserAgent y agregar datos al clic
         * @param webViewClient: Cliente del webView o nulo si no se requiere
         */

            @JvmStatic
        fun getInstance(
            ctx: Context,
            url: String,
            adConfig: AdConfig?,
            listener: ADListener,
            ignoreDomains: String,
            addData: Boolean,
            webViewClient: CustomBaseWebViewClient? = null
        ): Advertisement {
            val advertisement = Advertisement(
                ctx,
                url,
                adConfig,
                listener,
                ignoreDomains,
                addData,
                webViewClient
            )
            advertisement.internalId = counter++
            advertisement.buildAdvertisement(ctx)
            advertisement.load()
            return advertisement
        }
    }

    init {
        // A missing configuration falls back to a default AdConfig.
        adCfg = if (adConfig == null) AdConfig() else adConfig!!
        domains = if (!Utilities.isNullorEmpty(
                ignoreDomains
            )
        ) ignoreDomains!!.split(",").toTypedArray() else null
        this.listener = listener
        homeUrl = url
        ready = false
        htmlW = DFLT_WIDTH
        htmlH = DFLT_HEIGHT
        // URLs containing target=self mark the ad as internal for the web client.
        isInternal = url.contains("target=self")
        this.addData = addData
        mWebClient = webViewClient
        // Before forwarding the click, tags the clicked view with the ad's posicion so the parent
        // listener can tell which ad was closed.
        closeListener = OnClickListener { v: View ->
            if (parentCloseListener != null) {
                v.tag = adCfg.posicion
                parentCloseListener!!.onClick(v)
            } else v.visibility = GONE
        }
    }
}
