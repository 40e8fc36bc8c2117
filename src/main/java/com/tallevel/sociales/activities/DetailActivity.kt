/*
 * Shows one article or a swipeable list of articles in a detail container, with toolbar buttons,
 * an expanding share button and a slide-up audio bar. The companion open() methods put the list in
 * a static field and the page index, section and flags in the Intent extras. restoreData reads
 * both on creation and picks a PagerDetailFragment for a list or a DetailFragment for a single
 * article. Page changes return through onPageChanged, which updates the listen button and the
 * Audio built for the new article. Audio is downloaded to a temp file, played in a VideoView,
 * saved in onSaveInstanceState and replayed on the first pre-draw after recreation.
 */
package com.tallevel.sociales.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.SwitchViewListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.sociales.R
import com.tallevel.sociales.dialogs.FontSizeDialog
import com.tallevel.sociales.fragments.DetailFragment
import com.tallevel.sociales.fragments.PagerDetailFragment
import com.tallevel.sociales.interfaces.PagerChangeListener
import com.tallevel.sociales.objects.Action
import com.tallevel.sociales.objects.Articulo
import com.tallevel.sociales.objects.ArticuloBase
import com.tallevel.sociales.objects.Audio
import com.tallevel.sociales.utils.DownloadAudio
import com.tallevel.sociales.utils.Prefs
import com.tallevel.sociales.utils.Utils
import com.tallevel.sociales.utils.Utils.isNullorEmptyList
import com.tallevel.sociales.viewmodels.ViewModelOnPageChanged
import com.tallevel.sociales.views.ExpandingFAB
import java.io.Serializable
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DetailActivity : ParentActivity(), PagerChangeListener {

    /**
     * Its only use here is onContentStatusUpdated, which enables or disables pager swiping through
     * setEnabledViewPager.
     */
    val viewModelOnPageChanged by viewModels<ViewModelOnPageChanged>()

    /**
     * Read from the extras and passed unchanged to every fragment instance this activity creates.
     */
    private var fromGalleryId = 0
    /**
     * Index into articulos. It is set from the extras on first launch, from saved state on
     * recreation and from onPageChanged afterwards, and is used whenever the pager fragment is
     * rebuilt.
     */
    private var currentPage = 0
    private var idSeccion: String? = null
    private var articulos: List<ArticuloBase>? = null
    /**
     * Replaced by setupShareFAB in onCreate and on each configuration change, so the many !! uses
     * in this class rely on onCreate having run.
     */
    private var shareFAB: ExpandingFAB? = null
    /**
     * Offset saved with the instance state and reapplied on the first pre-draw, so the FAB stays
     * above an audio bar that was open before recreation.
     */
    private var shareFABTranslation = 0f
    /**
     * When true, setupShareFAB drops the last action from the FAB.
     */
    private var favorito = false
    private var mAlreadyLoaded = false
    private var switchListener: SwitchViewListener? = null
    /**
     * Notified by the app bar offset listener only when the expanded/collapsed state flips, with
     * lastVisibility holding the last reported value.
     */
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null
    private var lastVisibility: Boolean = false
    /**
     * onCreate only updates the listen icon while this is 0 and then increments it; the day/night
     * button sets it to 1.
     */
    private var counter = 0
    /**
     * Set after a configuration change reloads the fragment, so that onPageChanged ignores the
     * first page report from the new fragment and clears the flag.
     */
    private var configChanged = false

    // Audiobar
    private var audio: Audio? = null
    /**
     * Views inside this container are looked up in setupAudioSeekbar, which runs on the first
     * pre-draw. Until then audioTitle, audioStart, audioEnd, audioProgress and playButton are
     * null.
     */
    private var seekbarContainer: LinearLayout? = null
    private var audioPlayer: VideoView? = null
    /**
     * Path of the last successful download. It is cleared by stopAudio, and a non-empty value
     * restored from saved state makes the first pre-draw replay the file.
     */
    private var audiobarPath: String? = null
    private var audioProgress: SeekBar? = null
    private var audioTitle: TextView? = null
    private var audioStart: TextView? = null
    private var audioEnd: TextView? = null
    private var playButton: ImageView? = null
    private var escucharNota: ImageButton? =null
    /**
     * isPlaying and isPause encode three states: both false means stopped (the next play downloads
     * again), isPlaying means playing, and isPause means paused with the file still loaded.
     */
    private var isPlaying: Boolean = false
    private var isPause: Boolean = false
    /**
     * The state the bar should end in. The container's animation-end listener hides the bar only
     * when this is false, so the slide-down finishes before the bar goes GONE.
     */
    private var seekbarVisible: Boolean = false
    /**
     * audiobarVisible, audiobarPaused and audiobarCurrent come only from saved state and are used
     * once. The prepared callback resets the last two after seeking and pausing.
     */
    private var audiobarVisible: Boolean = false
    private var audiobarPaused: Boolean = false
    private var audiobarCurrent: Int = 0
    private var toolbar: Toolbar? = null
    private var appBarDetail: AppBarLayout? = null

    /**
     * Default to open and visible. They are restored from saved state, or copied from the old FAB
     * before a configuration-change rebuild, and passed to ExpandingFAB.setup.
     */
    private var efabOpen = true
    private var efabVisible = true

    /**
     * Requires shareFAB to exist, that is, a call after onCreate.
     */
    fun showFAB(show: Boolean) {
        shareFAB!!.apply {
            if(show) {
                show()
            } else {
                hide()
            }
        }
    }

    fun setOnMenuVisibilityListener(menuListener: ActionBar.OnMenuVisibilityListener?) {
        this.menuListener = menuListener
    }

    /**
     * Informed from showAudioControls whenever the audio bar is shown or hidden.
     */
    fun setSwitchListener (listener: SwitchViewListener?) {
        this.switchListener = listener
    }


    /**
     * The order is: the list from the static field, then the extras, then the saved state if any.
     * With saved state no fragment is loaded here, because the fragment manager keeps the one
     * already in the container. Without saved state the fragment is chosen from the data: a
     * non-empty list gives the pager, a single article gives DetailFragment at scroll 0 and depth
     * 0, and nothing at all finishes the activity.
     */
    private fun restoreData(savedInstanceState: Bundle?, context: Context) {
        val articulo: ArticuloBase?
        var keyCurrentPage = 0

        // The list comes from a static field filled by open() just before the Intent is sent,
        // because the extras never carry it; the single-article open() empties it.
        articulos = articulosData
        val extras = intent.extras
        if (extras != null) {
            idSeccion = extras.getString(KEY_ID_SECCION)
            articulo = extras.getSerializable(KEY_ARTICLE) as ArticuloBase?
            favorito = extras.getBoolean(KEY_FAVORITO, false)
            keyCurrentPage = extras.getInt(KEY_CURRENT_PAGE)
            fromGalleryId = extras.getInt(KEY_FROM_GALLERY_ID)
        } else {
            articulo = null
        }
        savedInstanceState?.let {
            efabOpen = it.getBoolean(KEY_EFAB_OPEN)
            efabVisible = it.getBoolean(KEY_EFAB_VISIBLE)
            favorito = it.getBoolean(KEY_FAVORITO, false)
            currentPage = it.getInt(KEY_CURRENT_PAGE)
            mAlreadyLoaded = it.getBoolean(KEY_ALREADY_LOADED)
            // Audio savedInstances
            audiobarVisible = it.getBoolean(KEY_AUDIOBAR_VISIBLE, false)
            audiobarPaused = it.getBoolean(KEY_AUDIOBAR_PAUSED, false)
            audiobarCurrent = it.getInt(KEY_AUDIOBAR_CURRENT,0)
            audiobarPath = it.getString(KEY_AUDIOBAR_PATH)
            shareFABTranslation = it.getFloat(KEY_SHAREFAB_TRANSLATION,0f)
            // On recreation only a single tipo 1 article gets its Audio rebuilt here; for lists,
            // onPageChanged from the restored pager supplies it.
            if (Utilities.isNullorEmptyList(articulos) && articulo != null && articulo.tipo == 1) {
                // audioTitle is still null this early, so this call only builds the Audio object
                // and skips the player reset.
                setupAudioPlaylist(articulo as Articulo)
            }
        } ?: run {
            // mAlreadyLoaded is only ever set from saved state, so in this branch it is false and
            // currentPage always takes the index from the extras.
            if (!mAlreadyLoaded) {
                mAlreadyLoaded = true
                currentPage = keyCurrentPage
            }
            if (!Utilities.isNullorEmptyList(articulos)) {
                val frag = PagerDetailFragment.getInstance(articulos, currentPage, idSeccion, fromGalleryId)
                loadFragment(frag, PagerDetailFragment.TAG, false)
            } else {
                if (articulo != null) {
                    loadFragment(DetailFragment.getInstance(articulo, 0,0, idSeccion,null, fromGalleryId), DetailFragment.TAG, false)
                    if (articulo.tipo == 1) {
                        setupAudioPlaylist(articulo as Articulo)
                    }
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Does nothing before seekbarContainer is found. When a switchListener is set, it needs audio
     * to be non-null, sends stats event "84" with the audio's flags and then reports the new
     * visibility.
     */
    private fun showAudioControls(show: Boolean) {
        seekbarContainer?.let {
            it.visibility = if (show) View.VISIBLE else View.GONE
            switchListener?.let {listener ->
                val currentAudio = audio!!
                val is3idfp = currentAudio.is3idfp()
                val is3fechapub = currentAudio.is3fechapub()
                val isSuscribed = currentAudio.libre == 1
                Utils.sendInfostats(applicationContext, "84", is3idfp, is3fechapub, isSuscribed, null)
                listener.switchView(show)
            }
        }
    }

    /**
     * commitAllowingStateLoss lets this run from callbacks such as the font dialog or a
     * configuration change without throwing if the state was already saved.
     */
    private fun loadFragment(f: Fragment?, tag: String, addToBackstack: Boolean) {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.detail_container, f!!, tag)
            if(addToBackstack) addToBackStack(tag)
            commitAllowingStateLoss()
        }
    }

    /**
     * Returns null when the container is empty or holds another fragment type. The FAB actions,
     * the audio title and the content-status check all depend on it.
     */
    private fun getCurrentArticle(): ArticuloBase? {
        return when (val f = supportFragmentManager.findFragmentById(R.id.detail_container)) {
            is PagerDetailFragment -> f.currentArticle
            is DetailFragment -> f.articulo
            else -> null
        }
    }

    /**
     * Rebuilds the FAB from scratch and carries over the old one's translationY, so an offset
     * caused by the audio bar survives. Margins are in dp scaled by density: at density 2.0 the
     * right margin is 16 px and the bottom margin 10 px.
     */
    private fun setupShareFAB() {
        val coordinator = findViewById<CoordinatorLayout>(R.id.main_content)
        var translation = 0f
        shareFAB?.let {
            translation = it.translationY
            coordinator.removeView(shareFAB)
        }
        shareFAB = ExpandingFAB(this, null)
        coordinator.addView(shareFAB)
        shareFAB!!.apply {
            val densidad = Screen.getDensidad(this@DetailActivity)
            // The params can be cast because the view was just added to a CoordinatorLayout, which
            // supplies its own LayoutParams type.
            val params = layoutParams as CoordinatorLayout.LayoutParams
            params.gravity = Gravity.BOTTOM or Gravity.END
            params.setMargins(0, 0, (8 * densidad).toInt(), (5 * densidad).toInt())

            setActionListener(object : ExpandingFAB.ActionListener {
                override fun onActionClick(action: Int) {
                    // Each action runs on the article showing at click time, not the one showing
                    // when the FAB was built, and the menu then closes without animation.
                    getCurrentArticle()?.let {
                        Action.perform(action, this@DetailActivity, it)
                        close(false)
                    }
                }
            })
            var actions = intArrayOf(6, 4, 3, 2, 1, 7)

            // En favoritos se omite la última acción.
            if (favorito)
                // copyOfRange(0, 5) keeps indices 0 to 4, so the six actions become 6, 4, 3, 2, 1
                // and action 7 is dropped.
                actions = actions.copyOfRange(0, 5)

            // One column in portrait and two otherwise. This is why the FAB is rebuilt on every
            // configuration change.
            val columnas = if(Screen.isPortrait(this@DetailActivity)) 1 else 2
            setup(actions, columnas, efabVisible, efabOpen)
            if(translation != 0f) shareFAB!!.translationY = translation
        }
    }

    /**
     * Must run after layout because seekbarHeight is read from measuredHeight and drives every
     * slide animation of the bar and the FAB. It runs once, from the first pre-draw callback in
     * onCreate.
     */
    private fun setupAudioSeekbar() {
        val seekbarTouchListener = object: View.OnTouchListener {
            var downYValue = 0f
            // Tracks a drag on the handle: if the finger lifts lower than it went down, the listen
            // button's click handler runs and hides the bar. Returning true consumes every event
            // on the handle.
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                when(motionEvent!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downYValue = motionEvent.y
                    }
                    MotionEvent.ACTION_UP -> {
                        if(motionEvent.y > downYValue) {
                            escucharNota!!.callOnClick()
                        }
                    }
                }
                return true
            }
        }
        val seekbar = seekbarContainer!!.findViewById<View>(R.id.audio_seekbar)
        val seekbarHeight = seekbar.measuredHeight
        seekbar.setOnTouchListener(seekbarTouchListener)
        seekbarContainer!!.apply {
            findViewById<ImageView>(R.id.Detail_img_audioclose).setOnClickListener {
                escucharNota!!.callOnClick()
            }
            audioTitle = findViewById(R.id.audio_title)
            audioStart = findViewById(R.id.audio_start)
            audioEnd = findViewById(R.id.audio_end)
            audioProgress = findViewById(R.id.audio_progress)
            playButton = findViewById(R.id.btn_play)
            // Oculta la barra al terminar la animación de cierre
            this@DetailActivity.seekbarContainer!!.animate().setListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if(!seekbarVisible)
                        showAudioControls(false)
                }
            })
            // Title update
            getCurrentArticle()?.let {
                audioTitle?.text = it.titulo
            }
            audioTitle?.isSelected = true
            // Initialize SeekBar, TextViews
            audioProgress?.isEnabled = false
            // The end time stays hidden and the seekbar disabled until playAudio's prepared
            // callback knows the duration.
            audioEnd?.visibility = View.INVISIBLE

            // Initialize audio play
            escucharNota!!.setOnClickListener {
                // A toggle: a visible bar slides down by its height and the FAB follows. A hidden
                // bar is placed one height below and slides up to 0, and the FAB rises by the same
                // amount. For example, with a 120 px bar the container starts at translationY 120
                // and animates to 0. Showing resumes a paused file, or otherwise downloads again.
                if (seekbarContainer!!.visibility == View.VISIBLE) {
                    seekbarVisible = false
                    seekbarContainer!!.animate().translationYBy(seekbarHeight.toFloat())
                    if (shareFAB!!.visibility == View.VISIBLE)
                        shareFAB!!.animate().translationYBy(seekbarHeight.toFloat())
                    if(isPlaying) pauseAudio()
                } else {
                    seekbarVisible = true
                    showAudioControls(true)
                    (this@DetailActivity.seekbarContainer)?.let {
                        it.translationY = seekbarHeight.toFloat()
                        it.animate().translationYBy(-seekbarHeight.toFloat())
                        if (shareFAB!!.visibility == View.VISIBLE)
                            shareFAB!!.animate().translationYBy(-seekbarHeight.toFloat())
                    }
                    if(isPause) { resumeAudio() }
                    else { downloadAudio() }
                }
            }

            // Chooses the action from the playback state: pause while playing, resume while
            // paused, and a fresh download when stopped.
            playButton?.setOnClickListener {
                when {
                    isPlaying -> pauseAudio()
                    isPause -> resumeAudio()
                    else -> downloadAudio()
                }
            }
        }
    }

    /**
     * Copies the article's fields into a new Audio for the download and the stats event. Once the
     * bar views exist, switching articles also resets the player, so the next play downloads the
     * new article's mp3.
     */
    private fun setupAudioPlaylist(articulo: Articulo) {
        audio = Audio()
        audio!!.apply {
            titulo = articulo.titulo
            tipo = articulo.tipo
            tipowss = articulo.tipowss
            fechaPub = articulo.fechaPub
            categoria = articulo.categoria
            resumen = articulo.resumen
            set3fechapub(articulo.is3fechapub())
            set3idfp(articulo.is3idfp())
            id = articulo.id
            idProducto = articulo.idProducto
            mp3Url = articulo.mp3Url
            imagenUrl = articulo.imagenUrl
        }
        audioTitle?.let {
            it.text = articulo.titulo
            it.isSelected = true
            stopAudio() // Resetear el audio a su estado inicial
            if (isPlaying) downloadAudio()
        }
    }

    private fun downloadAudio() {
        if(audio == null) return
        // One fixed temp file name, so each download replaces the previous one. A null mp3Url is
        // passed as an empty string.
        val filePath = AppStorage.getExternalStoragePath(this) + "mediaplayertmp.dat"

        val downloadAudio = DownloadAudio(audio!!.mp3Url ?: "", filePath, object: DownloadListener{
            // The download result arrives through onXMLReady; on success the path is kept for
            // state saving and playback starts.
            override fun onXMLReady(success: Boolean) {
                if (success) {
                    audiobarPath = filePath
                    playAudio(filePath)
                } else {
                    Utilities.showCustomToast(resources.getString(R.string.msg_audio_fail), Toast.LENGTH_LONG, 1, this@DetailActivity)
                }
            }
            override fun onImagesReady() {}
        })
        downloadAudio.start()
    }

    /**
     * Needs setupAudioSeekbar to have run, since the prepared callback uses audioEnd,
     * audioProgress and audioTitle. If the player is missing or the activity is finishing, it only
     * shows the failure toast.
     */
    private fun playAudio(path:String) {
        if (audioPlayer != null && !isFinishing) {
            with(audioPlayer!!) {
                setVideoPath(path)
                setOnPreparedListener {
                    // Get the audio duration
                    val duration = audioPlayer!!.duration
                    // Duration is in milliseconds. For example, 185000 ms gives 185 s, shown as
                    // 3:05. The seekbar max uses the same milliseconds, so progress and the player
                    // position share one scale.
                    val minutes = (duration / 1000) / 60
                    val seconds = (duration / 1000) % 60
                    audioEnd!!.text = String.format(Utils.LOCALE_MX, "%d:%02d", minutes, seconds)
                    audioEnd!!.visibility = View.VISIBLE
                    audioProgress!!.max = duration
                    audioProgress!!.isEnabled = true
                    resumeAudio()
                    // Clears the callback after the first prepare, so the restored position and
                    // paused state below are applied only once.
                    this.setOnPreparedListener(null)

                    // Replays the state saved before recreation. It seeks to the saved millisecond
                    // and then pauses if the bar had been paused, and zeroes both values so later
                    // plays start fresh.
                    if(audiobarCurrent != 0) {
                        audioPlayer!!.seekTo(audiobarCurrent)
                        audioProgress!!.progress = audiobarCurrent
                        audiobarCurrent = 0
                    }
                    if(audiobarPaused) {
                        pauseAudio()
                        audiobarPaused = false
                    }
                }
                requestFocus()
                audioTitle!!.isSelected = true
            }
        } else {
            Utilities.showCustomToast(resources.getString(R.string.msg_audio_fail), Toast.LENGTH_LONG, 1, this)
        }
    }

    /**
     * Starts the player and swaps in the pause icon. It then installs the seekbar listener and a
     * 100 ms polling loop that copies the player position into the seekbar.
     */
    private fun resumeAudio() {
        audioPlayer!!.start()
        playButton!!.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_pause_circle_outline, null))

        // Run the seekbar animation
        audioProgress!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Also fires when the polling loop sets progress from code, so the start label follows
            // playback while playing. During a user drag playback is paused, and the label does
            // not change.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (isPlaying) {
                    val minutes = (progress / 1000) / 60
                    val seconds = (progress / 1000) % 60
                    audioStart!!.text = String.format(Utils.LOCALE_MX, "%d:%02d", minutes, seconds)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (isPlaying)
                    pauseAudio()
            }

            // Dragging pauses on touch. On release it seeks to the bar's millisecond value and
            // resumes, which restarts the polling.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (isPause) {
                    audioPlayer!!.seekTo(audioProgress!!.progress)
                    resumeAudio()
                }
            }
        })
        // The loop reposts itself only while isPlaying is true, so pausing ends it on its next
        // tick. Reaching the duration pauses playback and ends the loop.
        audioProgress!!.postDelayed(object : Runnable {
            override fun run() {
                val currentPos = audioPlayer!!.currentPosition
                val duration = audioPlayer!!.duration
                audioProgress!!.progress = currentPos
                if (isPlaying) {
                    if (currentPos >= duration) pauseAudio()
                    else audioProgress!!.postDelayed(this, 100)
                }
            }
        }, 100)

        isPlaying = true
        isPause = false
    }

    /**
     * Keeps the loaded file, so resumeAudio can continue from the same position.
     */
    private fun pauseAudio() {
        audioPlayer!!.pause()
        playButton!!.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_play_circle, null))
        isPlaying = false
        isPause = true
    }

    /**
     * View resets happen only when playButton exists, meaning the bar has been set up. The path
     * and both flags are always cleared, so the next play downloads again.
     */
    private fun stopAudio() {
        playButton?.let {
            audioPlayer!!.stopPlayback()
            it.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_play_circle, null))
            audioStart!!.text = "0:00"
            audioEnd!!.visibility = View.INVISIBLE
            with(audioProgress!!) {
                setOnSeekBarChangeListener(null)
                progress = 0
                isEnabled = false
            }
        }
        audiobarPath = null
        isPlaying = false
        isPause = false
    }

    /**
     * The listen button shows only for an Articulo with a non-empty mp3Url outside section "-1".
     * Any other ArticuloBase hides it.
     */
    private fun changeIconStatus(articulo: ArticuloBase) {
        if(articulo is Articulo) {
            escucharNota!!.visibility = if(Utils.isNullOrEmpty(articulo.mp3Url) || "-1" == idSeccion) View.GONE else View.VISIBLE
        } else {
            escucharNota!!.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the inflated layout.
        setTheme(R.style.AppTheme_Red)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // restoreData runs before any view lookup, so it can only choose the fragment and build
        // the Audio. Views that depend on the data are configured later in this method.
        restoreData(savedInstanceState, baseContext)
        // Cierra el FAB tras 2 segundos
        savedInstanceState ?: CoroutineScope(Dispatchers.Main).launch {
            delay(2000)
            shareFAB?.close(false)
        }
        val manager = Utils.getDataManager(this)
        // The single article is read from the extras again, so the fallback check and the icon
        // logic below can tell single-article opens from list opens.
        val articulo = intent.extras?.getSerializable(KEY_ARTICLE) as ArticuloBase?
        // An empty or missing list with no single article falls back to section "618" from the
        // data manager.
        if (articulos.isNullorEmptyList<ArticuloBase>() && articulo == null) {
            idSeccion = "618"
            articulos = manager.getArticulos("618")
        }
        toolbar = findViewById(R.id.detail_toolbar)
        appBarDetail = findViewById(R.id.detail_appbar)
        setSupportActionBar(toolbar)
        setTitle("")
        setupShareFAB()
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.font_size).setOnClickListener {
            FontSizeDialog().apply {
                setOnFontChangeListener(ofcListener)
                show(supportFragmentManager, FontSizeDialog.TAG)
            }
        }
        // Saves the toggled preference and applies it globally. It also sets the pager's
        // reveal-circle flag first, so the pager can use it when it is rebuilt under the new mode.
        findViewById<View>(R.id.day_night).setOnClickListener {
            counter = 1 //para que no actualice el icono
            PagerDetailFragment.showRevealCircle = true
            val nightMode = !Prefs.getNightMode(this)
            Prefs.setNightMode(this, nightMode)
            AppCompatDelegate.setDefaultNightMode(if (nightMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }
        // An offset of 0 means the app bar is fully expanded. For example, scrolling from 0 to -40
        // reports false once, and further negative offsets report nothing until it returns to 0.
        findViewById<AppBarLayout>(R.id.detail_appbar).addOnOffsetChangedListener (
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                val visible = verticalOffset == 0
                menuListener?.takeIf { lastVisibility != visible }?.let {
                    lastVisibility = visible
                    it.onMenuVisibilityChanged(visible)
                }
        })
        // Audio
        escucharNota = findViewById(R.id.escuchar_nota)
        // First guess based only on the section. changeIconStatus below refines it for the current
        // article.
        escucharNota?.run {
            visibility = if ("-1" != idSeccion) View.VISIBLE else View.GONE
        }
        audioPlayer = findViewById(R.id.audio_player)
        seekbarContainer = findViewById(R.id.seekbar_container)
        seekbarContainer?.let {
            // Pre-draw is the first point where the bar has a measured height. The listener
            // removes itself, so the setup and the restore of visibility, playback and FAB offset
            // happen once.
            it.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    Log.v(TAG, "Audio on predraw")
                    it.viewTreeObserver?.removeOnPreDrawListener(this)

                    // Create audiobar
                    setupAudioSeekbar()

                    // Replaying a saved path goes through playAudio, whose prepared callback then
                    // restores the saved position and paused state.
                    if(audiobarVisible)
                        showAudioControls(true)

                    if(!Utils.isNullOrEmpty(audiobarPath))
                        playAudio(audiobarPath!!)

                    if(shareFABTranslation != 0f)
                        shareFAB!!.translationY = shareFABTranslation
                    return true
                }
            })
        }
        if (counter == 0 && !Utilities.isNullorEmptyList(articulos)) {
            var currentPage = this.currentPage
            // Clamps the restored index to the list. For example, page 7 with 5 articles becomes
            // 4. The check at 544 guards the remaining case of an index that is already negative.
            currentPage = if(currentPage < articulos!!.size) currentPage else articulos!!.size - 1
            if(currentPage >= 0) {
                changeIconStatus(articulos!![currentPage])
                counter++
            }
        } else if (counter == 0) {
            articulo?.let { changeIconStatus(it) }
        }
        // The toolbar buttons start enabled only when CierreApp reports a nav status of 1.
        // onContentStatusUpdated can change this later.
        enableButtonsActionBar(CierreApp.getStatusNav(this) == 1)
    }

    private val ofcListener = FontSizeDialog.OnFontChangeListener { fontSize: Float ->
        val f = supportFragmentManager.findFragmentById(R.id.detail_container)
        // The pager is rebuilt at the current page instead of being told the new size. A
        // DetailFragment is updated in place.
        if(f is PagerDetailFragment) {
            if (supportFragmentManager.findFragmentById(R.id.detail_container) is PagerDetailFragment) {
                val frag = PagerDetailFragment.getInstance(articulos, currentPage, idSeccion, fromGalleryId)
                loadFragment(frag, PagerDetailFragment.TAG, false)
            }
        } else if(f is DetailFragment) {
            f.updateFontSize(fontSize)
        }
    }

    /**
     * Disabled buttons stay visible at half opacity. The listen button is skipped when it has not
     * been found yet.
     */
    fun enableButtonsActionBar(enabled: Boolean) {
        val fontSize = findViewById<View>(R.id.font_size)
        val dayNight = findViewById<View>(R.id.day_night)

        fontSize!!.isEnabled = enabled
        dayNight!!.isEnabled = enabled
        escucharNota?.isEnabled = enabled

        fontSize.alpha = if(enabled) 1.0F else 0.5F
        dayNight.alpha = if(enabled) 1.0F else 0.5F
        escucharNota?.alpha = if(enabled) 1.0F else 0.5F
    }

    /**
     * Acts only when the reported id matches the current article's id compared as strings. It then
     * also toggles pager swiping through the view model.
     */
    override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
        // Change 50% alpha
        getCurrentArticle()?.let {
            contentId?.let { aid ->
                if (it.id.toString() == aid) {
                    enableButtonsActionBar(statusOpen)
                    viewModelOnPageChanged.setEnabledViewPager(statusOpen)
                }
            }
        }
    }

    /**
     * Called instead of recreation for the changes this activity handles itself, so the
     * layout-dependent parts are redone by hand. The toolbar height is reread from the dimension
     * resource, the FAB is rebuilt for the new orientation, and the fragment is reloaded.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        toolbar!!.apply {
            (layoutParams as AppBarLayout.LayoutParams).height = applicationContext.resources.getDimension(R.dimen.actionbar_size).toInt()
        }
        // Settear el estado del FAB antes de reiniciar
        shareFAB!!.let {
            // The FAB's open and visible state is captured before setupShareFAB replaces it,
            // because setup reads these fields.
            efabVisible = it.isVisible
            efabOpen = it.isOpen
        }

        setupShareFAB()
        val f = supportFragmentManager.findFragmentById(R.id.detail_container)
        if (f is PagerDetailFragment) {
            val frag = PagerDetailFragment.getInstance(articulos, currentPage, idSeccion, fromGalleryId)
            loadFragment(frag, PagerDetailFragment.TAG, false)
        } else if(f is DetailFragment) {
            f.requireView().apply {
                val nestedScrollView = findViewById<NestedScrollView>(R.id.nestedscroll)
                // The new DetailFragment receives the current scroll position and depth level, so
                // the reader keeps their place in the reloaded layout.
                val frag = DetailFragment.getInstance(f.articulo, nestedScrollView.scrollY, f.currentDepthLevel, idSeccion, null, fromGalleryId)
                loadFragment(frag, DetailFragment.TAG, false)
            }
        }
        configChanged = true
    }

    override fun onStart() {
        super.onStart()
        // A dialog restored by the fragment manager does not keep its listener, so it is attached
        // again on every start.
        supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG)?.let {
            (it as FontSizeDialog).setOnFontChangeListener(ofcListener)
        }
    }

    /**
     * Saves the state that restoreData reads back, including the player's current millisecond and
     * whether the bar was open. It needs seekbarContainer and audioPlayer to exist.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        with (outState) {
            shareFAB?.let {
                putBoolean(KEY_EFAB_OPEN, it.isOpen)
                putBoolean(KEY_EFAB_VISIBLE, it.isVisible)
            }
            putInt(KEY_CURRENT_PAGE, currentPage)
            putBoolean(KEY_FAVORITO, favorito)
            putBoolean(KEY_ALREADY_LOADED, mAlreadyLoaded)
            /* Audio Details */
            putBoolean(KEY_AUDIOBAR_VISIBLE, seekbarContainer!!.visibility == View.VISIBLE)
            putBoolean(KEY_AUDIOBAR_PAUSED, isPause)
            putInt(KEY_AUDIOBAR_CURRENT, audioPlayer!!.currentPosition)
            putString(KEY_AUDIOBAR_PATH, audiobarPath)
            putFloat(KEY_SHAREFAB_TRANSLATION, shareFAB!!.translationY)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Audio stops only when the screen is interactive. Leaving the screen stops playback, but
        // turning the display off lets it continue.
        if(powerManager.isInteractive) {
            stopAudio()
        }
    }

    override fun onPageChanged(articulo: ArticuloBase, position: Int) {
        // The first report after a configuration change only clears the flag, so the rebuilt pager
        // does not reset audio that was already set up.
        if(!configChanged) {
            changeIconStatus(articulo)
            currentPage = position
            // An Articulo gets a fresh Audio, which also resets the player. Any other type closes
            // an open bar with the same toggle as the listen button, then stops playback if the
            // bar views exist.
            if (articulo is Articulo) {
                setupAudioPlaylist(articulo)
            } else {
                // Detener el audio en los articulos cuyo tipo no sea 'Nota'
                if(seekbarContainer!!.visibility == View.VISIBLE)
                    escucharNota!!.callOnClick()
                if(audioTitle != null)
                    stopAudio()
            }
        } else configChanged = false
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The keyboard is hidden after the back handling runs.
        Utils.hideKeyboard(this)
    }

    override fun getCloseBehavior(): CloseBehavior {
        // Built with value 2 and fragment notifications registered under TAG.
        return CloseBehavior.build(2)
            .enableFragmentNotifications(TAG)
    }

    companion object {
        const val TAG = "DetailActivity"

        private const val KEY_ID_SECCION = "idSeccion"
        private const val KEY_ARTICLE = "article"
        private const val KEY_CURRENT_PAGE = "keyCurrentPage"
        private const val KEY_FAVORITO = "favorito"
        private const val KEY_EFAB_OPEN = "efabOpen"
        private const val KEY_EFAB_VISIBLE = "efabVisible"
        private const val KEY_FROM_GALLERY_ID = "DAFgid"
        private const val KEY_ALREADY_LOADED = "alreadyLoaded"
        private const val KEY_AUDIOBAR_PATH = "audiobarPath"
        private const val KEY_AUDIOBAR_PAUSED = "audiobarPaused"
        private const val KEY_AUDIOBAR_VISIBLE = "audiobarVisible"
        private const val KEY_AUDIOBAR_CURRENT = "audiobarCurrent"
        private const val KEY_SHAREFAB_TRANSLATION = "shareFABTranslation"

        private const val KEY_DETAIL_LST_ARTS = "detailLstArts"
        private const val KEY_URL_ARTICLE = "urlArticle"

        /**
         * One static handoff shared by every instance. Each open() overwrites it, and the
         * single-article open() sets it to null.
         */
        private var articulosData: List<ArticuloBase>? = null

        /**
         * Keeps only tipo 1 to 3 and tipo 8. For example, tipos [0, 1, 4, 8, 3] become [1, 8, 3].
         */
        private fun filterArticles(lstArticles: List<ArticuloBase>) : MutableList<ArticuloBase> {
            val aux: MutableList<ArticuloBase> = ArrayList()
            for (article in lstArticles) {
                if (article.tipo > 0 && (article.tipo < 4 || article.tipo == 8))
                    aux.add(article)
            }
            return aux
        }

        private fun setArticulosData(data: List<ArticuloBase>?) {
            articulosData = data
        }

        /**
         * The night mode is applied before the activity starts. The page index is found by
         * identity in the filtered list and falls back to 0 when the article was filtered out or
         * is absent.
         */
        fun open(ctx: Context, lstArticulos: List<ArticuloBase>, a: ArticuloBase, idSeccion: String?, fromGalleryId: Int, favorito:Boolean) {
            AppCompatDelegate.setDefaultNightMode((if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO))
            val articulos:List<ArticuloBase> = filterArticles(lstArticulos)
            var currentPage = 0

            for (i in articulos.indices) {
                if (articulos[i] === a) {
                    currentPage = i
                    break
                }
            }
            val i = Intent(ctx, DetailActivity::class.java)
            val extras = Bundle()
            extras.putInt(KEY_CURRENT_PAGE, currentPage)
            extras.putString(KEY_ID_SECCION,idSeccion)
            extras.putBoolean(KEY_FAVORITO, favorito)
            extras.putInt(KEY_FROM_GALLERY_ID, fromGalleryId)
            setArticulosData(articulos)
            i.putExtras(extras)
            ctx.startActivity(i)
        }
        /**
         * Metodo para abrir DetailActivity con una lista de notas
         */
        fun open(lstNotas: List<ArticuloBase>, a: ArticuloBase, ctx: Context, idSeccion: Int, favorito:Boolean) {
            // Unlike the first open(), the list is used unfiltered and no gallery id is written,
            // so restoreData's getInt returns 0 for it.
            AppCompatDelegate.setDefaultNightMode((if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO))
            var currentPage = 0

            for (i in lstNotas.indices) {
                if (lstNotas[i] === a) {
                    currentPage = i
                    break
                }
            }
            val i = Intent(ctx, DetailActivity::class.java)
            val extras = Bundle()
            extras.putInt(KEY_CURRENT_PAGE, currentPage)
            extras.putString(KEY_ID_SECCION, idSeccion.toString())
            extras.putBoolean(KEY_FAVORITO, favorito)
            setArticulosData(lstNotas)
            i.putExtras(extras)
            ctx.startActivity(i)
        }
        /**
         * Metodo para abrir DetailActivity con un solo articulo
         */
        @JvmStatic
        fun open(a: ArticuloBase?, idSeccion: Int, ctx: Context) {
            // Sends the article as a Serializable extra and clears the static list, which makes
            // restoreData load a single DetailFragment.
            AppCompatDelegate.setDefaultNightMode((if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO))
            val i = Intent(ctx, DetailActivity::class.java)
            val extras = Bundle()
            extras.putString(KEY_ID_SECCION, idSeccion.toString())
            extras.putSerializable(KEY_ARTICLE, a as Serializable?)
            setArticulosData(null)
            i.putExtras(extras)
            ctx.startActivity(i)
        }
    }
}
