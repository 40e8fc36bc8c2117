/*
 * Plays a video handed over in the launching intent, either inside an embedded YouTube fragment
 * or, when that service is unavailable or the video has only an MP4 address, in a local ExoPlayer
 * view placed in the same container. Around the player it shows share buttons, an e-mail
 * newsletter form and a "discover" list of further videos downloaded as XML, whose items replace
 * the current video when tapped. onCreate inflates the layout for the current orientation, reads
 * the subclass configuration, wires the buttons and builds the YouTube fragment, which also fires
 * an asynchronous ad-configuration request. Nothing there loads the video; the public loadVideo()
 * does so on its first call. The lifecycle callbacks then build and release the local player on
 * different callbacks below and from API 24. Subclasses supply the configuration, the YouTube key,
 * sharing and hit reporting, and the companion object fills URL placeholders and starts the
 * activity.
 */
package com.tallevel.grdroid.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.google.android.youtube.player.YouTubeApiServiceUtil
import com.google.android.youtube.player.YouTubeEmbedSupportFragment
import com.google.android.youtube.player.YouTubeInitializationResult
import com.tallevel.grdroid.R
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities

import java.util.ArrayList
import java.util.Locale

import org.json.JSONObject

/**
 * Actividad base para reproducción de videos.
 * Incluye el reproductor YouTube, ExoPlayer, controles para compartir, newsletter y descubrir más videos.
 */
abstract class BaseMediaActivity : AppCompatActivity() {
    /**
     * Taken from getMediaConfigs() in onCreate; it feeds the discover URL placeholders, the
     * newsletter endpoint and the stats module ids.
     */
    private var configs: MediaConfigs? = null
    private var ytApiKey: String? = null
    private var ytErrorsWithoutFallback: Array<String>? = null
    /**
     * Becomes true only once the discover XML has parsed into at least one video; each loadVideo
     * resets it to false.
     */
    private var hasDiscover: Boolean = false
    /**
     * Computed per video in loadVideo; onConfigurationChanged reads it to keep the newsletter form
     * consistent after rotation.
     */
    private var hasNewsletter: Boolean = false
    private var textNewsletter: String? = null

    private var mediaItem: MediaItem? = null
    /**
     * Video now on screen; it stays null until the first loadVideo, and the public loadVideo()
     * takes null to mean nothing has loaded yet.
     */
    private var video: Video? = null
    private var discoverAdapter: DiscoverAdapter? = null
    /**
     * Created in buildYoutubePlayer; every YouTube call goes through ?. so a missing fragment
     * makes them no-ops.
     */
    private var youTubeEmbedFragment: YouTubeEmbedSupportFragment? = null
    private var exoPlayer: ExoPlayer? = null
    /**
     * Result of buildYoutubePlayer, set once in onCreate; it selects which player loadVideo and
     * the lifecycle callbacks use.
     */
    private var isYoutubeAvailable: Boolean = false
    // The local player plays when YouTube is missing, or when the video has only an MP4 URL.
    private val usesLocalPlayer: Boolean
        get() = !isYoutubeAvailable || (video?.providerIdVideo.isNullOrEmpty() && video?.urlVideo != null)
    private var btnShowDiscover: AppCompatImageView? = null

    /**
     * User toggle from btnShowDiscover; only landscape consults it, where the list needs both this
     * flag and downloaded items.
     */
    private var showDiscover: Boolean = false
    private var playerState: Int = 0
    /**
     * Millisecond position recorded by playFrom; onStart and onResume pass it back in, and
     * loadVideo resets it to 0.
     */
    private var currentPosition: Int = 0
    /**
     * Replaced by a new empty list for each video; DiscoverContentHandler fills it during the
     * download, and dlDiscover reads it afterwards.
     */
    private var lstVideosDiscover: MutableList<Video?>? = null
    /**
     * Assigned in onCreate after buildYoutubePlayer; showDiscover moves it, so that method must
     * not run before the assignment.
     */
    private lateinit var guideline: Guideline
    private var playOnStart: Boolean = false
    private var playFinished: Boolean = false
    private var timestamp: Long = 0
    private var ytErrorCount: Int = 0
    /**
     * True in landscape; it decides whether the newsletter uses the inline landscape field or the
     * separate portrait container.
     */
    private var newsletterSingleLine: Boolean = false

    /**
     * Item index and position saved by releaseResources just before the ExoPlayer is released;
     * onStart seeks back to them when it rebuilds the player.
     */
    var currentWindow: Int = 0
    var playbackPosition: Long = 0


    /**
     * Video parcel stored under KEY_VIDEO by startMediaActivity; null when the intent carries
     * none.
     */
    protected val getVideo: Video?
        get() = intent.getParcelableExtra(KEY_VIDEO)

    /**
     * Section given to startMediaActivity; it fills the [seccion] placeholder of the ad URL.
     */
    protected val getSeccionForAds: String?
        get() = intent.getStringExtra(KEY_SECCION)

    /**
     * Read from extras under KEY_ADURL and KEY_ADJSON; startMediaActivity does not put either key.
     */
    protected val getUrlAd: String?
        get() = intent.getStringExtra(KEY_ADURL)

    protected val getJsonAd: String?
        get() = intent.getStringExtra(KEY_ADJSON)

    abstract fun getMediaConfigs(): MediaConfigs

    abstract fun getYoutubeApiKey(): String

    abstract fun getYoutubeErrorsWithoutFallback(): String

    abstract fun sendGRCxenseHit(video: Video?)

    /**
     * @param tipo [.FACEBOOK], [.TWITTER], [.E_MAIL], [.WAPP]
     */
    abstract fun share(tipo: Int, video: Video?, mc: MediaConfigs?)

    /**
     * Inicia manualmente la carga del video si aún no se ha cargado.
     */
    fun loadVideo() {
        // Only the first call loads the intent's video; later videos arrive through discover
        // clicks. The !! throws when the intent has no video.
        if (this.video == null) {
            loadVideo(this.getVideo!!)
        }
    }

    /**
     * Wiring para obtener la configuración de los ads y construir el player de youtube.
     */
    private fun buildYoutubePlayer(): Boolean {
        // The new fragment replaces whatever sits in the player container, and the transaction is
        // committed before availability is checked, so it is placed even when the service is
        // missing.
        youTubeEmbedFragment = YouTubeEmbedSupportFragment()
        youTubeEmbedFragment?.initialize(getYoutubeApiKey())

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.frame_player_container, youTubeEmbedFragment!!)
        ft.commit()

        val context: Context = this
        val available = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context)
        Log.i(TAG, "Youtube service was initialized...")

        // 0. Url y parámetros para el ad request
        val urlAd =
            processAdUrl(
                context,
                "https://ws.ads-service.example/WSAds/api/ad/[plaza]/[plataforma]/[idvideo]?seccion=[seccion]",
                (video ?: getVideo)?.idVideo.toString(),
                getSeccionForAds
            )
        val jsonAd =
            processAdJson(
                context,
                "{\"idApp\":\"[plaza]\",\"versionApp\":\"[versionapp]\",\"grid\":\"[grid]\",\"fpCuenta\":\"[fpcuenta]\",\"modeloDispositivo\":\"[modelo]\", \"versionSO\":\"[osversion]\"}"
            )

        Log.i(TAG, "urlAd: $urlAd")
        Log.i(TAG, "jsonAd: $jsonAd")

        // Realiza el request para obtener los ads antes de iniciar la reproducción
        val jd = JsonDownloader().body(jsonAd)
        // The request is asynchronous, so this method returns before the answer arrives; the
        // fragment gets an embed config provider only when the call succeeds with a JSON body,
        // otherwise it plays without one and only an error is logged.
        jd.async(urlAd) { b, map ->
            val jResponse = map?.get("jsonResponse") as JSONObject?

            if (jResponse != null && b) {
                Log.i(TAG, "onDownloadReady() success: $b jResponse: $jResponse")
                youTubeEmbedFragment?.setEmbedConfigProvider(
                    HostAppEmbedConfigProvider(
                        jResponse.toString()
                    )
                )

                Log.i(TAG, "onDownloadReady() playing video: ${video?.providerIdVideo}")
            } else {
                Log.e(
                    TAG,
                    "onDownloadReady() Playing video: ${video?.providerIdVideo} Error retrieving ads configuration"
                )
            }
        }

        Log.d("BaseMediaAct", available.toString())
        // Any result other than SUCCESS leaves isYoutubeAvailable false, which routes playback to
        // the local player.
        return available == YouTubeInitializationResult.SUCCESS
    }

    private fun buildLocalPlayer() {
        // playWhenReady is set before any media item exists, so setting an item later starts
        // playback without a separate play call.
        exoPlayer = ExoPlayer.Builder(this).build()
        exoPlayer?.playWhenReady = true

        val v = PlayerView(this)
        v.player = exoPlayer
        v.useController = true

        exoPlayer?.prepare()
        // The container is emptied first so the PlayerView is its only child view.
        val container = findViewById<FrameLayout>(R.id.frame_player_container)
        container.removeAllViews()
        container.addView(v)
    }

    private fun releaseResources() {
        // Position and item index are copied before release because the released player can no
        // longer report them; the null that follows tells onStart and onResume to rebuild.
        val p = exoPlayer
        if (p != null) {
            playbackPosition = p.currentPosition
            currentWindow = p.currentMediaItemIndex
            p.release()
        }
        exoPlayer = null
    }

    private fun releasePlayers() {
    }

    /**
     * Remove youtube video fragment.
     */
    private fun releaseYoutubePlayer() {
        // Uses commitAllowingStateLoss because this runs from onDestroy, possibly after the
        // activity state has been saved, where a plain commit can throw.
        val currentPlayer = supportFragmentManager.findFragmentById(R.id.frame_player_container)
        if (currentPlayer != null) {
            supportFragmentManager.beginTransaction()
                .remove(currentPlayer)
                .commitAllowingStateLoss()
        }

        val container = findViewById<FrameLayout>(R.id.frame_player_container)
        container?.removeAllViews()
    }

    /**
     * Resets playback counters, reports the view, then picks a player. With YouTube available and
     * providerIdVideo "abc", the fragment plays it; with YouTube available but an empty id and an
     * MP4 URL, the local player is built on demand. Without YouTube the player is expected from
     * onStart or onResume, and the ?. calls do nothing while it is null. A video with neither id
     * nor URL plays in neither.
     */
    private fun loadVideo(v: Video) {
        Log.d("BaseMediaAct", "loadVideo")
        this.video = v
        playFinished = false
        currentPosition = 0
        currentWindow = 0

        showProgressBar(true)
        showReplay(false)
        sendInfostats()
        sendGRCxenseHit(v)

        // Se cargo con el player de youtube?
        val videoId = this.video?.providerIdVideo
        val mp4Url = this.video?.urlVideo

        when {
            isYoutubeAvailable && !videoId.isNullOrEmpty() -> {
                youTubeEmbedFragment?.setVideo(videoId)
                youTubeEmbedFragment?.play()
            }

            mp4Url != null -> {
                if (exoPlayer == null && isYoutubeAvailable) buildLocalPlayer()
                exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(mp4Url)))
                exoPlayer?.play()
            }
        }

        // The placeholders become config values or empty text, so "...?app=[IDAPP]" with idApp "7"
        // turns into "...?app=7". The toggle button shows at once, but the list appears only when
        // dlDiscover reports items.
        hasDiscover = false
        if (!TextUtils.isEmpty(this.video?.urlDiscover)) {
            val url = this.video?.urlDiscover
                ?.replace("[IDAPP]", configs?.idApp ?: "")
                ?.replace("[GRID]", configs?.grid ?: "")
                ?.replace("[VERSIONAPP]", configs?.appVersion ?: "")
            lstVideosDiscover = ArrayList()
            Net.downloadXML(
                url,
                Xml.Encoding.UTF_8,
                DiscoverContentHandler(lstVideosDiscover as ArrayList<Video?>), "greforma/iphonenoticias",
                dlDiscover
            )

            showDiscoverButtonVisibility(true)
        } else {
            // Without a discover URL the player is centered and the list and its toggle are
            // hidden.
            centerPlayerContainer(true)
            showDiscover(false, resources.configuration.orientation)
            showDiscoverButtonVisibility(false)
        }

        // Needs a newsletter URL, a TV video and no per-video opt-out; the !! is backed by video
        // being set at the top of this method.
        hasNewsletter =
            !TextUtils.isEmpty(configs?.urlNewsletter) && (video?.isTv == true) && !video!!.disableNewsLetter()
        textNewsletter = getString(R.string.video_newsletter, video?.programa)
        findViewById<View>(R.id.container_newsletter_land).visibility =
            if (hasNewsletter) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.btn_show_newsletter).visibility =
            if (hasNewsletter) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.txt_newsletter).text = textNewsletter
        findViewById<TextView>(R.id.txt_newsletter_land).setText(textNewsletter)
        // Keeps the form expanded or collapsed as it already was, judged by the visibility of the
        // view the current orientation uses, and collapses it when the new video has no
        // newsletter.
        showNewsLetterContainer((findViewById<View>(if (newsletterSingleLine)
            R.id.et_mail_newsletter_land
        else
            R.id.container_newsletter).getVisibility() == View.VISIBLE) && hasNewsletter)
    }

    /**
     * Records the requested position and hides the replay button.
     */
    private fun playFrom(millis: Int) {
        currentPosition = millis
        showReplay(false)
    }

    /**
     * In landscape the list also needs the user toggle, so show=true with the toggle off still
     * hides it. Showing moves the guideline to 60 percent of its parent; hiding pushes it to 100
     * percent and removes the title and list from layout with GONE.
     */
    private fun showDiscover(show: Boolean, mode: Int) {
        var show = show
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            show = showDiscover && show
        }

        val vis = if (show) {
            guideline.setGuidelinePercent(0.6f)
            View.VISIBLE
        } else {
            guideline.setGuidelinePercent(1.0f)
            View.GONE
        }

        val disTit = findViewById<TextView>(R.id.txt_discover_title)
        val disRv = findViewById<RecyclerView>(R.id.rv_discover)
        disTit?.visibility = vis
        disRv?.visibility = vis
    }

    /**
     * Only landscape changes the button; in portrait its layout visibility is left as is.
     */
    private fun showDiscoverButtonVisibility(show: Boolean) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnShowDiscover!!.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * In landscape with show, the form collapses into one line: the container gets width 0 so its
     * constraints size it, the inline e-mail field appears, the label shows the program text in
     * one line and the icon becomes send. Otherwise the label reverts to a two-line prompt with
     * the mailbox icon. The portrait container is visible only in portrait with show.
     */
    internal fun showNewsLetterContainer(show: Boolean) {
        val containerLayoutParams = findViewById<View>(R.id.container_newsletter_land).layoutParams
        containerLayoutParams.width = if (newsletterSingleLine && show) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        findViewById<View>(R.id.et_mail_newsletter_land).setVisibility((if (newsletterSingleLine && show) View.VISIBLE else View.GONE))

        var txt = findViewById<TextView>(R.id.txt_newsletter_land)
        txt.text = if (newsletterSingleLine && show) textNewsletter else "SÍGUENOS\nEN TU MAIL"
        txt.maxLines = if (newsletterSingleLine && show) SINGLE_LINE else MULTI_LINE

        val actionImage = findViewById<ImageView>(R.id.btn_show_newsletter)
        actionImage.setImageResource(if (newsletterSingleLine && show) R.drawable.ic_send else R.drawable.ic_mailbox)

        findViewById<View>(R.id.container_newsletter).setVisibility((if (newsletterSingleLine || !show) View.GONE else View.VISIBLE))
    }

    private fun showReplay(show: Boolean) {
        val replay = findViewById<View>(R.id.btn_replay)
        replay.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showProgressBar(show: Boolean) {}

    private fun finishWithMessage(msg: String?) {
        var msg = msg
        msg = msg ?: getString(R.string.video_txt_error)
        Utilities.showCustomToast(msg, Toast.LENGTH_LONG, 1, this)

        finish()
    }

    /**
     * A vertical bias of 0.5 centers the player in its constraints and 0.0 pins it to the top; the
     * top position leaves room for the discover list.
     */
    private fun centerPlayerContainer(center: Boolean) {
        val frame = findViewById<FrameLayout>(R.id.frame_player_container)
        if (frame != null) {
            val fParams = frame.layoutParams as ConstraintLayout.LayoutParams
            fParams.verticalBias = if (center) CENTER else TOP
        }
    }

    /**
     * Each wired button carries its action code as a tag; toString().toInt() throws for a missing
     * or non-numeric tag. The first when animates share and newsletter buttons, the second
     * dispatches. Tag "7" sends the e-mail when the inline field is visible, and otherwise toggles
     * the form.
     */
    private val ocListener = View.OnClickListener { v: View? ->
        var tipo = v!!.tag
        var t = tipo.toString().toInt()
        when (t) {
            FACEBOOK, TWITTER, E_MAIL, WAPP, HANG, SHARE, NEWSLETTER -> v.startAnimation(
                AnimationUtils.loadAnimation(
                    v.context,
                    R.anim.shrink_grow
                )
            )
        }

        when (t) {
            FACEBOOK, TWITTER, E_MAIL, WAPP, HANG, SHARE ->
                share(t, this.video, this.configs)

            NEWSLETTER -> {
                val newsletterInputEt = findViewById<EditText>(R.id.et_mail_newsletter_land)
                if (newsletterInputEt!!.getVisibility() == View.VISIBLE) sendNewsLetter()
                else {
                    val container = findViewById<View>(if (newsletterSingleLine) R.id.et_mail_newsletter_land else R.id.container_newsletter)
                    showNewsLetterContainer(container.getVisibility() != View.VISIBLE)
                }
            }
            RELOAD -> {
                playFrom(0)
                v.visibility = View.GONE
            }
            SEND_NEWSLETTER -> sendNewsLetter()
        }
    }

    /**
     * Reports only when a module id is configured; a video with tipoVideo -5 switches to the error
     * module and adds its error description as extra info.
     */
    private fun sendInfostats() {
        var sid = configs?.is3Modulo
        if (!Utilities.isNullorEmpty(sid)) {
            var extraInfo = ""
            if (video?.tipoVideo == -5) {
                sid = configs?.is3ModuloError
                extraInfo = "grcd1=\"Error:" + video?.errorDescription + "\""
            }

            InfoStats3.sendInfoStat(
                this.getApplicationContext(),
                sid!!,
                video?.is3idfp,
                video?.is3fechapub,
                video?.isLibre == true,
                extraInfo
            )
        }
    }

    /**
     * Runs after the discover XML is parsed. Items go to the adapter and the list scrolls to the
     * top; the player is centered when nothing arrived and top-aligned when items exist.
     */
    private val dlDiscover: DownloadListener = object : DownloadListener {
        override fun onXMLReady(result: Boolean) {
            hasDiscover = result && !lstVideosDiscover.isNullOrEmpty()
            if (hasDiscover) {
                discoverAdapter?.swapData(lstVideosDiscover)

                val rv = findViewById<RecyclerView>(R.id.rv_discover)
                rv?.smoothScrollToPosition(0)
            }

            centerPlayerContainer(!hasDiscover)
            showDiscover(hasDiscover, getResources().getConfiguration().orientation)
        }

        override fun onImagesReady() {}
    }

    private fun sendNewsLetter() {
        val newsletterInputEt = findViewById<EditText>(if (newsletterSingleLine) R.id.et_mail_newsletter_land else R.id.et_mail_newsletter)
        val editableText = newsletterInputEt.getText()
        val email = if (editableText == null) "" else editableText.toString()
        if (email.contains("@") && email.contains(".") && email.length > 5) {
            val context: Context = this
            val programa = this.video?.programa
            val url = configs?.urlNewsletter
            // Posts channel, program, subscriber id and address; configs!! throws if the
            // configuration was never loaded.
            val map = Net.buildContentValues(
                "IdCanal",
                video?.idCanal,
                "IdPrograma",
                video?.idPrograma,
                "IdUsuario",
                configs!!.idSuscriptor,
                "Email",
                email
            )
            val cv = ContentValues()
            Net.downloadXML(
                url,
                Xml.Encoding.UTF_8,
                BasicContentHandler(cv),
                map,
                null,
                object : DownloadListener {
                    override fun onXMLReady(result: Boolean) {
                        // The response is parsed into cv; a failed download, an empty result or a
                        // "string" value without "|" ends silently and leaves the form open.
                        if (!result || cv.size() <= 0) return

                        val msg = cv.getAsString("string")
                        if (msg == null || !msg.contains("|")) return

                        // Any response containing "error" in any case shows a fixed message;
                        // otherwise the text before the first "|" is shown with {programa} filled
                        // in, so "Gracias {programa}|OK" with program "X" shows "Gracias X".
                        val truncatedMessage = if (msg.lowercase(Locale.ROOT)
                                .contains("error")
                        ) "No disponible por el momento." else msg.split("|")[0]
                            .replace("{programa}", programa ?: "")

                        Utilities.showCustomToast(
                            Utilities.fromHtml(truncatedMessage).toString(),
                            Toast.LENGTH_LONG,
                            1,
                            context
                        )
                        showNewsLetterContainer(false)
                    }

                    override fun onImagesReady() {}
                })
        } else {
            Utilities.showCustomToast(
                getString(R.string.msg_incorrect_email),
                Toast.LENGTH_LONG,
                1,
                this
            )
        }
    }

    /**
     * Called in onCreate and on every rotation so the newsletter helpers look up the views that
     * the current orientation uses.
     */
    private fun setupVars(newConfig: Configuration) {
        newsletterSingleLine = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * The layout must be set before any findViewById, and the two layouts need matching view ids
     * because onConfigurationChanged swaps only constraints later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_base_media_land)
        } else {
            setContentView(R.layout.activity_base_media)
        }

        setupVars(resources.configuration)

        configs = getMediaConfigs()

        findViewById<View>(R.id.btn_replay).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_all).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_email).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_facebook).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_x).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_whatsapp).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_show_newsletter).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_newsletter_send).setOnClickListener(ocListener)

        val inflater = layoutInflater
        // A tapped discover item replaces the current video in this same activity, which resets
        // playback and fetches a fresh discover list.
        val listener = object : DiscoverAdapter.VideoListener {
            override fun OnVideoClick(video: Video?) {
                loadVideo(video!!)
            }
        }

        discoverAdapter = DiscoverAdapter(inflater, null, listener)
        val rv = findViewById<RecyclerView>(R.id.rv_discover)
        rv.adapter = discoverAdapter
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val decorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)

        rv.addItemDecoration(decorator)

        isYoutubeAvailable = buildYoutubePlayer()
        guideline = findViewById(R.id.guideline)

        btnShowDiscover = findViewById<AppCompatImageView>(R.id.btn_show_discover)
        // Flips the landscape toggle, swaps the button's background and tint between white and
        // black to mark the state, then reapplies visibility using the current download result.
        btnShowDiscover!!.setOnClickListener { view: View? ->
            showDiscover = !showDiscover
            if (showDiscover) {
                btnShowDiscover!!.background = ResourcesCompat.getDrawable(
                    getResources(),
                    R.color.white, null
                )
                btnShowDiscover!!.imageTintList = ColorStateList.valueOf(
                    getResources().getColor(R.color.black, null)
                )
            } else {
                btnShowDiscover!!.background = ResourcesCompat.getDrawable(
                    getResources(),
                    R.color.black, null
                )
                btnShowDiscover!!.imageTintList = ColorStateList.valueOf(
                    getResources().getColor(R.color.white, null)
                )
            }


            showDiscover(hasDiscover, getResources().getConfiguration().orientation)
        }
    }

    override fun onResume() {
        super.onResume()

        // Before API 24 the player is released in onPause, so it is rebuilt here. When it is
        // rebuilt, the current video is loaded into it again. This also covers a null player on
        // any API level, but only when the local player is in use.
        if ((Util.SDK_INT < 24 || exoPlayer == null) && usesLocalPlayer) {
            buildLocalPlayer()
            video?.let { loadVideo(it) }
        }
        // Re-records the position and hides replay after any rebuild.
        playFrom(currentPosition)
    }

    override fun onStart() {
        super.onStart()

        // From API 24 the player is released in onStop, so it is rebuilt here with the same URL
        // and seeked back to the saved item and position. loadVideo is not called, so stats and
        // hits are not sent again, and onResume then skips its rebuild because the player exists.
        if (Util.SDK_INT >= 24 && usesLocalPlayer) {
            if (exoPlayer == null) {
                buildLocalPlayer()
                video?.urlVideo?.let {
                    exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(it)))
                    exoPlayer?.seekTo(currentWindow, playbackPosition)
                }
            }
        }

        playFrom(currentPosition)
    }

    override fun onPause() {
        super.onPause()
        // Below API 24 the release happens here, matching the rebuild in onResume.
        if (Util.SDK_INT < 24) {
            releaseResources()
        }
    }

    override fun onStop() {
        super.onStop()
        // From API 24 the release happens here, matching the rebuild in onStart.
        if (Util.SDK_INT >= 24) {
            releaseResources()
        }
    }

    override fun onDestroy() {
        releasePlayers()

        // The adapter is detached from the list before the reference is dropped so the view no
        // longer holds it.
        val rv = findViewById<RecyclerView?>(R.id.rv_discover)
        rv?.adapter = null
        discoverAdapter = null

        // Invoke YoutubePlayer release method.
        releaseYoutubePlayer()

        super.onDestroy()
    }


    /**
     * Rotation is handled without recreating the activity: the newsletter mode is updated first,
     * then the constraints of the other orientation's layout are loaded and applied to the
     * existing views with an animated transition, and discover visibility is reapplied for the new
     * mode.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupVars(newConfig)
        showNewsLetterContainer(hasNewsletter && (findViewById<View>(if (newsletterSingleLine)
            R.id.et_mail_newsletter_land
        else
            R.id.container_newsletter).getVisibility() == View.VISIBLE))

        val cSet = androidx.constraintlayout.widget.ConstraintSet()

        val mode = newConfig.orientation
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            cSet.load(this, R.layout.activity_base_media_land)
        } else {
            cSet.load(this, R.layout.activity_base_media)
        }

        val clRoot = findViewById<ViewGroup>(R.id.cl_base_media_activity)
        TransitionManager.beginDelayedTransition(clRoot)
        cSet.applyTo(findViewById<ConstraintLayout>(R.id.cl_base_media_activity))
        showDiscover(hasDiscover, mode)
    }


    companion object {
        /**
         * Player state codes; the click constants below are the numbers stored as tags on the
         * buttons.
         */
        private const val STATE_PREPARING = 1
        private const val STATE_PREPARED = 2
        private const val STATE_LOADING = 3
        private const val STATE_PLAYING = 4
        private const val STATE_PAUSED = 5
        private const val STATE_END = 5

        /**
         * Vertical bias values used by centerPlayerContainer.
         */
        private const val TOP = 0.0f
        private const val CENTER = 0.5f
        /**
         * Placeholder tokens that loadVideo replaces in the discover URL.
         */
        const val ID_APP = "[IDAPP]"
        const val GRID = "[GRID]"
        const val VERSION_APP = "[VERSIONAPP]"

        /**
         * Intent extra keys written by startMediaActivity and read by the protected getters.
         */
        const val KEY_VIDEO: String = "video"

        const val KEY_SECCION: String = "seccion"
        const val KEY_ADURL: String = "urlad"
        const val KEY_ADJSON: String = "urljson"

        const val TAG: String = "BaseMediaActivity"

        /**
         * Action codes matched against button tags in ocListener; share passes the share codes on
         * to the subclass.
         */
        const val BACK: Int = -1
        const val FACEBOOK: Int = 0
        const val TWITTER: Int = 1
        const val E_MAIL: Int = 2
        const val WAPP: Int = 3
        const val HANG: Int = 4
        const val SHARE: Int = 5
        const val RELOAD: Int = 6
        const val NEWSLETTER: Int = 7
        const val SEND_NEWSLETTER: Int = 8

        /**
         * maxLines values for the landscape newsletter label.
         */
        private const val SINGLE_LINE = 1
        private const val MULTI_LINE = 2

        /**
         * Processes the ad JSON by replacing placeholders with
         * actual values such as plaza ID, version, GRID, and device information.
         *
         * This method replaces placeholder tokens in the provided JSON string
         * with real values retrieved from the application context and device.
         * Returns the input unchanged if it is empty.
         *
         * @param context The application context used to retrieve app and device info.
         * @param adJson  The raw JSON string containing placeholders like `[plaza]`, `[versionapp]`, etc.
         * @return A JSON string with placeholders replaced, or the input if it is empty.
         * @example Input:
         * ```
         * processAdJson(context, "{\"plaza\":\"[plaza]\", \"version\":\"[versionapp]\"}")
         * ```
         * Output:
         * ```
         * {"plaza":"12345", "version":"1.0.0"}
         * ```
         */
        @JvmStatic
        fun processAdJson(context: Context?, adJson: String): String {
            if (Utilities.isNullorEmpty(adJson)) {
                return adJson
            }

            // A null context throws at the !!, as do missing plaza id or version name; a token
            // absent from the template is left untouched.
            return adJson
                .replace("[plaza]", GRPreferences.getPlazaId(context!!)!!)
                .replace("[versionapp]", InfoGR.getVersionName(context)!!)
                .replace("[grid]", GRIDPreferences.getGRID(context, 0))
                .replace("[fpcuenta]", Utilities.getReffpUser(context))
                .replace("[modelo]", Build.MODEL)
                .replace("[osversion]", Build.VERSION.SDK_INT.toString())
                .replace("[plataforma]", "android")
        }

        /**
         * Processes the advertisement request URL by replacing placeholders
         * with actual values such as plaza, platform, section, and video ID.
         *
         * Returns the input unchanged if it is empty.
         *
         * @param context        The application context used to retrieve the plaza.
         * @param adUrl          The raw URL string containing placeholders like `[plataforma]`, `[seccion]`, etc.
         * @param idVideo        The ID of the video that replaces `[idvideo]`.
         * @param seccionForAds  The section associated with the ad; lowercased and without accents.
         * @return A URL string with placeholders replaced, or the input if it is empty.
         * @example Input:
         * ```
         * processAdUrl(context, "https://ads.example/ad/[plataforma]/[idvideo]?seccion=[seccion]", "12345", "Deportes")
         * ```
         * Output:
         * ```
         * https://ads.example/ad/android/12345?seccion=deportes
         * ```
         */
        @JvmStatic
        fun processAdUrl(context: Context, adUrl: String, idVideo: String?, seccionForAds: String?): String {
            if(Utilities.isNullorEmpty(adUrl)) {
                return adUrl
            }

            // A non-empty URL with a null idVideo throws at the !!.
            val replacedUrl = adUrl
                .replace("[idvideo]", idVideo!!)
                .replace("[plaza]", getAdPlaza(context))
                .replace("[plataforma]", "android")
                .replace("[aplicacion]", "noticias")

            // An empty section removes the token, so "...?seccion=[seccion]" ends as
            // "...?seccion=".
            val processedUrl = when {
                seccionForAds.isNullOrEmpty() -> replacedUrl.replace("[seccion]", "")
                else -> replacedUrl.replace("[seccion]", Utilities.removeAccents(seccionForAds.lowercase(Utilities.LOCALE_MX)))
            }

            return processedUrl
        }

        /**
         * Maps the stored group id to the ad plaza path segment; three ids share one value, and
         * any id not listed, null included, falls back to the default.
         */
        private fun getAdPlaza(context: Context): String {
            return when (GRPreferences.getIdGrupo(context)) {
                "652",
                "653",
                "654" -> "cancha"

                "685" -> "avisosdeocasion"
                "455" -> "mural"
                "453" -> "elnorte"
                else -> "reforma"
            }
        }

        /**
         * Starts the media activity with additional section information.
         * Determines whether to handle the intent internally or externally based on the video properties.
         *
         * @param ctx The context to start the activity from.
         * @param cls The class of the activity to start.
         * @param v The Video object containing the video details.
         * @param seccionForAds The section information for ads.
         */
        @JvmStatic
        fun startMediaActivity(ctx: Context?, cls: Class<*>?, v: Video, seccionForAds: String?) {
            // A null context does nothing. A video flagged as a YouTube intent with a URL opens
            // through ACTION_VIEW in whatever app handles the URI, and cls is ignored.
            if (ctx == null) return
            if (v.isYoutubeIntent && !Utilities.isNullorEmpty(v.urlVideo)) {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.urlVideo)))
            } else {
                val i = Intent(ctx, cls)
                i.putExtra(KEY_VIDEO, v)
                i.putExtra(KEY_SECCION, seccionForAds)
                ctx.startActivity(i)
            }
        }

        /**
         * Starts the media activity with the specified video details.
         * Determines whether to handle the intent internally or externally based on the video properties.
         *
         * @param ctx The context to start the activity from.
         * @param cls The class of the activity to start.
         * @param v The Video object containing the video details.
         */
        @JvmStatic
        fun startMediaActivity(ctx: Context?, cls: Class<*>?, v: Video) {
            // Same dispatch as the overload above but without a section, so the ad URL gets an
            // empty [seccion].
            if (ctx == null) return
            if (v.isYoutubeIntent && !Utilities.isNullorEmpty(v.urlVideo)) {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.urlVideo)))
            } else {
                val i = Intent(ctx, cls)
                i.putExtra(KEY_VIDEO, v)
                ctx.startActivity(i)
            }
        }

        /**
         * Starts the media activity with the specified video details.
         * Converts the MediaVideo object to a Video object and delegates to the other startMediaActivity method.
         *
         * @param ctx The context to start the activity from.
         * @param cls The class of the activity to start.
         * @param mv The MediaVideo object containing the video details.
         */
        @JvmStatic
        fun startMediaActivity(ctx: Context?, cls: Class<*>?, mv: MediaVideo) {
            // Converts the MediaVideo to a Video and starts the activity without a section.
            startMediaActivity(ctx, cls, Video(mv))
        }

        const val YT_ERROR_COUNT_TO_FORCE_FALLBACK: Int = 5

    }
}
