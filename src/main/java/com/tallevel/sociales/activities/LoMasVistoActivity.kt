/*
 * Lists most-viewed articles in a grid. The feed URL from open() is downloaded asynchronously as
 * JSON and parsed with PortadaParser, and the lstArticulos entry of the result fills a
 * LoMasVistoAdapter. The grid's column count comes from getNumberOfColumns and each item's span
 * from the adapter, so the layout manager is built only inside the download callback. Every
 * onCreate, recreation included, starts a new download and sends a statistics event.
 */
package com.tallevel.sociales.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.adapters.LoMasVistoAdapter
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.parser.PortadaParser
import com.tallevel.sociales.utils.InfoStats3
import com.tallevel.sociales.utils.Utils

class LoMasVistoActivity : ParentActivity() {
    private var isLibre: String? = null
    private var rv_LoMasVisto: RecyclerView? = null
    private var urlLMV: String? = null
    private var lstArticuloBase: List<ArticuloBase> = emptyList()
    /**
     * Stays null when the feed returns no articles; while it is null the span lookup gives each
     * position one column.
     */
    var mLoMasVistoAdapter: LoMasVistoAdapter? = null

    /**
     * Reads both values from the launch Intent, which survives recreation, so nothing is taken
     * from a saved Bundle.
     */
    fun restoreData(){
        urlLMV = intent.getStringExtra(KEY_FEED_URL)
        isLibre = intent.getStringExtra(KEY_IS_LIBRE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lo_mas_visto)
        restoreData()
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.title).setText(R.string.lo_mas_visto)
        rv_LoMasVisto = findViewById(R.id.rv_LoMasVisto)
        val dl = JsonDownloader().parser(PortadaParser())
        // The RecyclerView has no layout manager or adapter until this callback runs after the
        // download.
        dl.async(
            urlLMV,
            Downloader.DownloadListener { src, res ->
                lstArticuloBase = res!!["lstArticulos"] as List<ArticuloBase>
                val columns = getNumberOfColumns(this@LoMasVistoActivity)
                val mLayoutManager = GridLayoutManager(this@LoMasVistoActivity, columns).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            if (mLoMasVistoAdapter != null) {
                                val span: Int = mLoMasVistoAdapter!!.getSpan(position)
                                // A negative span from the adapter takes the whole row
                                return if (span < 0) columns else span
                            }
                            return 1
                        }
                    }
                    spanCount = columns
                }
                rv_LoMasVisto!!.setLayoutManager(mLayoutManager)
                // With an empty or null list no adapter is created, so setAdapter receives null
                // and the grid stays empty.
                if (!Utilities.isNullorEmptyList(lstArticuloBase)) {
                    mLoMasVistoAdapter = LoMasVistoAdapter(
                        this@LoMasVistoActivity,
                        0,
                        lstArticuloBase
                    )
                }
                rv_LoMasVisto!!.setAdapter(mLoMasVistoAdapter)
            })
        // Sent right after the download starts, without waiting for its result.
        Utils.sendInfostats(applicationContext, "80", "DesarrolloMovil_3", null, false, InfoStats3.getEdicion(applicationContext))
    }

    /**
     * Returns 1 for a null context. A real width that differs from the width is treated as a
     * resized window. If half the real width still exceeds the width, there is one column: real
     * 2000 and width 900 gives 1000 > 900. With a width of 1200 there are two columns. Without
     * resizing, a tablet in landscape gets 3, a tablet in portrait or a phone in landscape gets 2,
     * and a phone in portrait stays at 1.
     */
    private fun getNumberOfColumns(c: Context?): Int {
        var columns = 1
        c?.run {
            val isTablet = Screen.isTablet(this)
            val isPortrait = Screen.isPortrait(this)
            val isLandscape = Screen.isLandscape(this)
            val redimencionamientoDinamico = Screen.getRealWidth(this) != Screen.getWidth(this)
            // Integer division, so an odd real width rounds down before the comparison.
            val tabletBigScreen = redimencionamientoDinamico && Screen.getRealWidth(this) / 2 > Screen.getWidth(this)

            if (tabletBigScreen) {
                columns = 1
            } else if (redimencionamientoDinamico) {
                columns = 2
            } else {
                if (isTablet && isLandscape) {
                    columns = 3
                } else if (isTablet && isPortrait || !isTablet && isLandscape) {
                    columns = 2
                }
            }
        }
        return columns
    }
    companion object {
        private const val KEY_FEED_URL = "feedUrl"
        private const val KEY_IS_LIBRE = "is_libre"

        fun open(ctx: Context, feedUrl: String?, isLibre: String?) {
            ctx.run {
                startActivity(Intent(this, LoMasVistoActivity::class.java).apply {
                    putExtra(KEY_FEED_URL, feedUrl)
                    putExtra(KEY_IS_LIBRE, isLibre)
                })
            }
        }
    }

    /**
     * Same close behavior as the other activities, from mExpContentId and mExpOpenByDef, which are
     * not set here.
     */
    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior
            .build(1)
            .moduleExperience(
                mExpContentId,
                mExpOpenByDef
            )
    }
}
