/*
 * Shows playback controls for an audio playlist that PlaybackService plays. load() stores the
 * playlist and index in mPlaybackData. Button clicks and seek-bar drags call perform(), which
 * starts the service with an action plus the whole playlist, index and seek time. While resumed,
 * the fragment listens for local "notify_status" broadcasts. It merges each one into mPlaybackData
 * when the playlist matches, redraws every control from that state, and passes the state to the
 * optional PlaybackListener. The state is saved with the instance state and read back when the
 * view is recreated.
 */
package com.tallevel.grdroid.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log

import java.util.Locale

class PlaybackControlsFragment : Fragment() {

    interface PlaybackListener {
        fun onStatusNotified(playbackData: PlaybackData?)
    }

    companion object {
        private const val TAG = "PlaybackControlsFragment"

        private const val KEY_PLAYBACK_DATA = "playbackData"

        private const val ZERO = 0
        private const val ONE = 1
        private const val SECS = 60
        private val LOCALE_MX = Locale("es", "MX")
        private const val FORMAT_TIME = "%02d:%02d"

        private const val BTN_PLAY_PAUSE = "btn_play_pause"
        private const val BTN_SKIP_NEXT = "btn_skip_next"
        private const val BTN_SKIP_PREV = "btn_skip_prev"
        private const val BTN_FAST_REWIND = "btn_fast_rewind"
        private const val BTN_FAST_FORWARD = "btn_fast_forward"

        private const val ALPHA_DISABLED = 0.34f
        private const val ALPHA_ENABLED = 1.0f
    }

    /**
     * Shared by load(), perform(), the seek and click listeners and the receiver. It starts empty
     * and is replaced by the saved copy in onCreateView.
     */
    private var mPlaybackData: PlaybackData? = PlaybackData()
    private var mPlaybackListener: PlaybackListener? = null

    /**
     * Only stores the playlist and index locally. The service hears of them only when autoplay
     * sends action_play, or on a later perform() call. The index is not checked against the list
     * size here.
     */
    fun load(lstAudios: ArrayList<Audio>, index: Int, autoplay: Boolean) {
        mPlaybackData?.lstAudios = lstAudios
        mPlaybackData?.currentIndex = index
        if (autoplay) {
            perform("action_play")
        }
    }

    fun load(audio: Audio, autoplay: Boolean) {
        // Wraps a single audio in a one-element list played from index 0.
        val lstAudios = ArrayList<Audio>(1)
        lstAudios.add(audio)
        load(lstAudios, 0, autoplay)
    }

    fun setPlaybackListener(playbackListener: PlaybackListener?) {
        mPlaybackListener = playbackListener
    }

    private val mOnSeekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {
            // The fragment's view is null once it is torn down, so late callbacks skip the label
            // update.
            val view = view
            if (view != null && fromUser) {
                val txtPlaybackCurrentTime = view.findViewById<View>(R.id.txt_playback_current_time) as TextView
                // Progress is in milliseconds. Only user drags rewrite the label here, for example
                // 125000 becomes 125 seconds, shown as "02:05".
                txtPlaybackCurrentTime.text = getFormattedTime(seekBar.progress / 1000)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // The max stays 0 until a broadcast sets it from totalTime, so touches before any
            // status arrives send nothing.
            if (seekBar.max > ZERO) {

                // When isState(3) holds, playback is paused while the user drags, and the release
                // below seeks to the new position.
                if (mPlaybackData != null && mPlaybackData!!.isState(3)) {
                    perform("action_pause")
                }
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBar.max > ZERO) {
                // Passes the released position in milliseconds as timeToSeek.
                perform("action_skip_to", seekBar.progress)
            }
        }
    }

    /**
     * The default seek time is read from mPlaybackData when the call is made. Every intent carries
     * the full playlist and index, so the service receives the whole context with each command. If
     * the fragment has no activity, nothing is sent.
     */
    private fun perform(playbackAction: String, timeToSeek: Int = mPlaybackData!!.currentTime) {
        activity?.also { activity ->
            val intent = Intent(playbackAction, null, activity, PlaybackService::class.java)
            // Autoplay is always true for commands from these controls.
            intent.putExtra("autoplay", true)
            intent.putExtra("timeToSeek", timeToSeek)
            intent.putExtra("index", mPlaybackData!!.currentIndex)
            intent.putExtra("lstAudioUrls", mPlaybackData!!.lstAudios)
            intent.putExtra("playback_activity_class", activity.javaClass)
            activity.startService(intent)
        }
    }

    /**
     * Dispatches on the clicked view's tag, matched against the BTN_* strings. A tag of another
     * value does nothing.
     */
    private val oclRadiobuttons = View.OnClickListener { view ->
        when (view.tag as String) {
            BTN_PLAY_PAUSE -> {
                // Play/pause toggles on isState(3): it sends action_pause in that state, otherwise
                // action_play. With an empty playlist it only logs.
                if (mPlaybackData!!.playlistSize > ZERO) {
                    perform(if (mPlaybackData!!.isState(3)) "action_pause" else "action_play")
                } else {
                    Log.e(TAG, "No data, load audios through load() method")
                }
            }
            BTN_SKIP_NEXT -> perform("action_next")
            BTN_SKIP_PREV -> perform("action_previous")
            BTN_FAST_REWIND -> perform("action_rewind")
            BTN_FAST_FORWARD -> perform("action_fast_foward")
        }
    }

    /**
     * Takes whole seconds and gives minutes and seconds, for example 125 gives "02:05". Minutes
     * are not wrapped into hours, so 3725 gives "62:05".
     */
    private fun getFormattedTime(time: Int): String {
        return String.format(LOCALE_MX, FORMAT_TIME, time / SECS, time % SECS)
    }

    private val playbackReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras fall back to state 0, and to -1 for the times and index.
            val state = intent.getIntExtra("dataPlaybackState", 0)
            val currentTime = intent.getIntExtra("dataCurrentTime", -1)
            val totalTime = intent.getIntExtra("dataTotalTime", -1)
            val currentIndex = intent.getIntExtra("dataCurrentIndex", -1)
            val lstAudios =
                intent.getParcelableArrayListExtra<Audio>("dataAudios")
            // For the same playlist the state is always taken. The index and times are copied only
            // while hasActiveState holds, so otherwise the last known values stay.
            if (PlaybackData.verifySamePlaylist(mPlaybackData?.lstAudios, lstAudios)) {
                Log.v(TAG, "State Notified: same data, update playback values")
                mPlaybackData?.state = state
                if (mPlaybackData?.hasActiveState == true) {
                    mPlaybackData!!.currentIndex = currentIndex
                    mPlaybackData!!.currentTime = currentTime
                    mPlaybackData!!.totalTime = totalTime
                }
            } else {
                // For a different playlist, the local one is pushed to the service with
                // set_content. With no local playlist, nothing is sent.
                if (mPlaybackData?.lstAudios != null) {
                    Log.w(TAG, "State Notified: diferent data, set content")
                    perform("set_content")
                } else {
                    Log.w(TAG, "State notified: diferent data, no content to compare")
                }
            }
            // The redraw runs after either branch and reads only mPlaybackData, not the raw
            // extras.
            val view = view
            if (view != null) {
                val hasActiveState = mPlaybackData!!.hasActiveState
                val canSkipPrev = mPlaybackData!!.canSkipPrev
                val canSkipNext = mPlaybackData!!.canSkipNext
                val skbPlaybackTime = view.findViewById<View>(R.id.seekbar_playback) as SeekBar
                // The seek bar works in milliseconds, the same unit as the broadcast times.
                skbPlaybackTime.max = mPlaybackData!!.totalTime
                skbPlaybackTime.progress = mPlaybackData!!.currentTime
                val txtPlaybackCurrentTime = view.findViewById<View>(R.id.txt_playback_current_time) as TextView
                // A negative current time, such as the -1 default, blanks the label. The total
                // label is blank unless the total is positive.
                txtPlaybackCurrentTime.text = if (mPlaybackData!!.currentTime >= ZERO) getFormattedTime(
                    mPlaybackData!!.currentTime / 1000
                ) else ""
                val txtPlaybackTotalTime = view.findViewById<View>(R.id.txt_playback_total_time) as TextView
                txtPlaybackTotalTime.text = if (mPlaybackData!!.totalTime > ZERO) getFormattedTime(
                    mPlaybackData!!.totalTime / 1000
                ) else ""
                val pbrPlaybackControls = view.findViewById<View>(R.id.pbr_playback_controls) as ProgressBar
                // The spinner shows only when isState(1) holds.
                pbrPlaybackControls.visibility = if (mPlaybackData!!.isState(
                        1
                    )
                ) View.VISIBLE else View.GONE
                val btnPlaybackPlayPause = view.findViewById<View>(R.id.btn_playback_play_pause) as ImageView
                btnPlaybackPlayPause.setImageResource(if (mPlaybackData!!.isState(3)) R.drawable.ic_pause else R.drawable.ic_play)
                val btnPlaybackRewind = view.findViewById<View>(R.id.btn_playback_rewind) as ImageView
                // Disabled buttons are dimmed and also lose their click listener, so they ignore
                // taps. Play/pause is wired once in onCreateView instead.
                btnPlaybackRewind.alpha = if (hasActiveState) ALPHA_ENABLED else ALPHA_DISABLED
                btnPlaybackRewind.setOnClickListener(if (hasActiveState) oclRadiobuttons else null)
                val btnPlaybackForward = view.findViewById<View>(R.id.btn_playback_forward) as ImageView
                btnPlaybackForward.alpha = if (hasActiveState) ALPHA_ENABLED else ALPHA_DISABLED
                btnPlaybackForward.setOnClickListener(if (hasActiveState) oclRadiobuttons else null)
                val btnPlaybackSkipPrev = view.findViewById<View>(R.id.btn_playback_skip_prev) as ImageView
                btnPlaybackSkipPrev.alpha = if (canSkipPrev) ALPHA_ENABLED else ALPHA_DISABLED
                btnPlaybackSkipPrev.setOnClickListener(if (canSkipPrev) oclRadiobuttons else null)
                val btnPlaybackSkipNext = view.findViewById<View>(R.id.btn_playback_skip_next) as ImageView
                btnPlaybackSkipNext.alpha = if (canSkipNext) ALPHA_ENABLED else ALPHA_DISABLED
                btnPlaybackSkipNext.setOnClickListener(if (canSkipNext) oclRadiobuttons else null)
            }
            // The listener is told after every broadcast, even when there is no view to redraw.
            if (mPlaybackListener != null) {
                mPlaybackListener!!.onStatusNotified(mPlaybackData)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_playback_controls, container, false)

        // Restores the state saved in onSaveInstanceState, replacing the empty default.
        if (savedInstanceState != null) {
            mPlaybackData = savedInstanceState.getParcelable(KEY_PLAYBACK_DATA)
        }

        // Only play/pause is wired here. The other buttons get their listeners from the receiver
        // as the state allows.
        view.findViewById<View>(R.id.btn_playback_play_pause).setOnClickListener(oclRadiobuttons)
        (view.findViewById<View>(R.id.seekbar_playback) as SeekBar).setOnSeekBarChangeListener(mOnSeekBarChangeListener)

        // API 29 and newer use BlendModeColorFilter, and older versions use the PorterDuff
        // overload. Both tint the spinner with the same ARGB color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.findViewById<ProgressBar>(R.id.pbr_playback_controls).indeterminateDrawable
                .colorFilter = BlendModeColorFilter(Color.parseColor("#AAFFFFFF"), BlendMode.SRC_IN)
        } else {
            view.findViewById<ProgressBar>(R.id.pbr_playback_controls).indeterminateDrawable
                .setColorFilter(Color.parseColor("#AAFFFFFF"), PorterDuff.Mode.SRC_IN)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered before asking the service to broadcast, so that first status
        // update is caught and the controls sync on resume.
        activity?.also { activity ->
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                playbackReceiver,
                IntentFilter("notify_status")
            )
            PlaybackService.notifyStatus(activity)
        }
    }

    override fun onPause() {
        // Unregistering here means no broadcasts are handled while the fragment is paused.
        activity?.also { activity ->
            LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(playbackReceiver)
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the playlist, index, times and state across recreation. onCreateView reads them
        // back.
        outState.putParcelable(KEY_PLAYBACK_DATA, mPlaybackData)
        super.onSaveInstanceState(outState)
    }
}
