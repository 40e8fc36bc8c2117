package com.tallevel.grdroid.media

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.app.NotificationCompat.MediaStyle

import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.ImageDownloader

import java.io.IOException
import java.util.ArrayList

/**
 * Backgroundservice intended for player operations independent from the app activity lifecycle, also
 * allows control for the player from a notification bar accompanied by a [MediaSessionCompat] from
 * the androidx.media dependency for achieving a minimal modern audio player.
 */
class PlaybackService : Service() {

    private var mSession: MediaSessionCompat? = null
    private var mController: MediaControllerCompat? = null
    private var mMediaPlayer: MediaPlayer? = null
    private var mNotificationManager: NotificationManager? = null

    private var mMediaSessionCallback: MediaSessionCompat.Callback? = null
    private var mOnCompletionListener: MediaPlayer.OnCompletionListener? = null
    private var mOnPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var mDownloadListener: Downloader.DownloadListener? = null

    private var mPlayWhenReady: Boolean = false
    private var mPlayerReady: Boolean = false
    private var mLstAudios: ArrayList<Audio>? = null
    private var mArrBitmap: Array<Bitmap?>? = null  //agregado para la descarga de la imagen en la notificacion.
    private var mIndex: Int = 0
    private var mAutoplay: Boolean = false
    private var mTimeToSeek: Int = 0
    private var mPlaybackState: Int = 0
    private var mPlayerActivityClass: Class<*>? = null

    private val isPlaylist: Boolean
        get() {
            return mLstAudios != null && mLstAudios!!.size > 1
        }

    override fun onCreate() {
        super.onCreate()

        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mMediaSessionCallback = object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                Log.d(TAG, "onPlay()")
                play()
            }

            override fun onPause() {
                Log.d(TAG, "onPause()")
                pause()
            }

            override fun onSkipToNext() {
                Log.d(TAG, "onSkipToNext()")
                // Keeps playing after a skip only if it was playing; loadAudio rejects an index
                // past either end of the list.
                loadAudio(mIndex + 1, mPlaybackState == STATE_PLAYING)
            }

            override fun onSkipToPrevious() {
                Log.d(TAG, "onSkipToPrevious()")
                loadAudio(mIndex - 1, mPlaybackState == STATE_PLAYING)
            }

            override fun onFastForward() {
                Log.d(TAG, "onFastForward()")
                // Relative seeks of 5000 ms, clamped inside seekTo to 0..duration.
                seekTo(5000, SEEK_TYPE_RELATIVE)
            }

            override fun onRewind() {
                Log.d(TAG, "onRewind")
                seekTo(-5000, SEEK_TYPE_RELATIVE)
            }

            override fun onStop() {
                Log.d(TAG, "onStop()")
                stop()
            }

            override fun onSeekTo(pos: Long) {
                Log.d(TAG, "onSeekTo() position: $pos")
                seekTo(pos.toInt(), SEEK_TYPE_FIXED)
            }

            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                //play pause headphones
                Log.i(TAG, "Play/Pause from Headphones")
                if (mSession != null && Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent.action) {
                    val keyEvent = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    val keyCode = keyEvent?.keyCode

                    // Only ACTION_DOWN is handled so a press-and-release toggles once; states
                    // other than playing or paused are left to the default handling.
                    if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            KeyEvent.KEYCODE_HEADSETHOOK ->
                                if (mPlaybackState == STATE_PLAYING) {
                                    pause()
                                } else if (mPlaybackState == STATE_PAUSED) {
                                    play()
                                }
                        }
                    }
                }
                // The default handler still runs afterwards, which can dispatch the same key to
                // onPlay or onPause.
                return super.onMediaButtonEvent(mediaButtonEvent)
            }
        }

        // Completion is ignored until the player has been prepared, so a completion from a reset
        // or unprepared player does not change state.
        mOnCompletionListener = MediaPlayer.OnCompletionListener {
            if (mPlayerReady) {
                Log.i(TAG, "onCompletion()")
                mPlaybackState = STATE_COMPLETED
                // Autoplay advances only in a playlist while a next item exists; after the last
                // item the completion is handled the same way as for a single audio.
                if (mAutoplay && isPlaylist && mIndex + 1 < mLstAudios!!.size) {
                    loadAudio(mIndex + 1, true)
                } else {
                    updateNotification()
                    notifyState()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The notification is detached rather than removed so it stays visible and
                        // can be swiped once playback has finished.
                        stopForeground(STOP_FOREGROUND_DETACH)
                    } else {
                        stopForeground(false)
                    }
                }
            }
        }
        mOnPreparedListener = MediaPlayer.OnPreparedListener {
            Log.d(TAG, "onPrepared() Player ready")
            mPlaybackState = STATE_PREPARED
            mPlayerReady = true
            // A pending restore time is applied once after preparation and then cleared, so later
            // prepares of other items start at zero.
            if (mTimeToSeek > 0 && mMediaPlayer != null) {
                Log.v(TAG, "onPrepared() restoring to time: $mTimeToSeek")
                mMediaPlayer?.seekTo(mTimeToSeek)
                mTimeToSeek = 0
            }
            // mPlayWhenReady is consumed here so one request to play starts playback only once.
            if (mPlayWhenReady) {
                mPlayWhenReady = false
                play()
            } else {
                notifyState()
                updateNotification()
            }
        }
        mDownloadListener = object : Downloader.DownloadListener {
            override fun onDownloadReady(success: Boolean, downloadData: Map<String, Any?>?) {
                if (success) {

                    // The listener assumes a successful result always carries "arrPosition" as an
                    // Int; a missing map or key makes the cast throw.
                    val arrPo = downloadData?.get("arrPosition") as Int
                    // Each image lands in the slot of its audio, so mArrBitmap stays index-aligned
                    // with mLstAudios and buildNotification can use mIndex for both.
                    mArrBitmap?.set(
                        arrPo,
                        downloadData["bitmap"] as Bitmap?
                    )
                }
            }
        }
    }

    //Esta es una Foreground Service
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        android.util.Log.d("PlaybackServiceIntent", (intent?.extras).toString())

        val action = intent?.action
        if (intent != null && action != null) {
            Log.v(TAG, "onStartCommand() startId:$startId, action:$action")
            (intent.getExtras()?.getSerializable(KEY_PLAYBACK_ACTIVITY_CLASS) as Class<*>?)?.let { mPlayerActivityClass = it }
            if (mSession == null) {
                mSession = MediaSessionCompat(this, "GrPlaybackServiceSession")
                mSession?.setCallback(mMediaSessionCallback)
                mSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                mSession?.isActive = true
            }
            if (mController == null) {
                try {
                    // Needs mSession, which is created just above, so this runs after session
                    // setup.
                    mController = MediaControllerCompat(applicationContext, mSession!!.sessionToken)
                } catch (e: RemoteException) {
                    Log.e(TAG, "RemoteException: ${e.message}")
                }

            }
            val lstUrls = intent.getParcelableArrayListExtra<Audio>(KEY_LST_AUDIO_URLS)
            // Content is (re)loaded on an explicit ACTION_SET_CONTENT, or for any action when the
            // service has no list yet, e.g. a notification button tapped after the service was
            // recreated; the button intents carry the list, index and time for that case.
            if (ACTION_SET_CONTENT.equals(action, true) || mLstAudios == null) {
                mLstAudios = lstUrls
                mIndex = intent.getIntExtra(KEY_INDEX, 0)
                mAutoplay = intent.getBooleanExtra(KEY_AUTOPLAY, false)
                mTimeToSeek = intent.getIntExtra(KEY_TIME_TO_SEEK, 0)

                //agregado para bajar las imagenes de las distintas notas
                if (mLstAudios != null) {
                    // Bitmap array is sized to the list so every audio has a slot; slots stay null
                    // until their image download reports success.
                    mArrBitmap =
                        arrayOfNulls(mLstAudios!!.size) //inicializo el arreglo de bitmaps... el tamanio es igual al arreglo de las notas
                    val stringTobeOpted = arrayOfNulls<String>(
                        mLstAudios!!.size
                    ) //inicializo el arreglo de url´s de imagenes
                    for (j in 0 until mLstAudios!!.size) {
                        stringTobeOpted[j] =
                            mLstAudios!![j].urlImage //cargo en el arreglo de string las url´s de las imagenes
                    }

                    val downloader = ImageDownloader()
                    downloader.async(stringTobeOpted, mDownloadListener!!)
                }
                ///hasta aqui la agregada para bajar las imagenesde las distintas notas
                mPlayerReady = false
            }
            if (ACTION_NOTIFY_STATUS.equals(action, true)) {    //notificamos el estatus
                notifyState()
            }

            // mIndex comes straight from the intent extra and is not range-checked here; an index
            // outside the list makes get() throw.
            val audio: Audio? = mLstAudios?.get(mIndex)

            // Transport actions only run when the current item has an audio URL; otherwise the
            // action is silently dropped.
            if (audio?.urlAudio != null) {
                val controller = mController
                val transportControls = controller?.transportControls
                when (action) {
                    ACTION_PLAY -> transportControls?.play()
                    ACTION_PAUSE -> transportControls?.pause()
                    ACTION_NEXT -> transportControls?.skipToNext()
                    ACTION_PREVIOUS -> transportControls?.skipToPrevious()
                    ACTION_FAST_FORWARD -> transportControls?.fastForward()
                    ACTION_FAST_REWIND -> transportControls?.rewind()
                    ACTION_SEEK_TO -> {
                        val seekTime = intent.getIntExtra(KEY_TIME_TO_SEEK, 0)
                        transportControls?.seekTo(seekTime.toLong())
                    }
                    ACTION_STOP -> transportControls?.stop()
                    // ACTION_SET_CONTENT is dispatched after the list, index, autoplay and seek
                    // time were stored above, so loadAudio uses the new values.
                    ACTION_SET_CONTENT -> loadAudio(mIndex, mAutoplay)
                    else -> Log.e(TAG, "onStartCommand() Unknown action: $action")
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent; state is only rebuilt from the next explicit intent.
        return Service.START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.v(TAG, "onTaskRemoved()")
        stopSelf()
    }

    override fun onDestroy() {
        Log.v(TAG, "onDestroy()")
        mController = null
        if (mMediaPlayer != null) {
            mMediaPlayer?.stop()
            mMediaPlayer?.release()
            mMediaPlayer = null
        }

        if (mSession != null) {
            mSession?.release()
            mSession = null
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Resets the player and prepares the item asynchronously; play or notification updates happen
     * in mOnPreparedListener. An out-of-range index or missing list is only logged.
     */
    private fun loadAudio(index: Int, playWhenReady: Boolean) {
        mLstAudios?.let { lstAudios ->
            if (index >= 0 && index < lstAudios.size) {
                mIndex = index
                mPlayWhenReady = playWhenReady
                if (mMediaPlayer == null) {
                    Log.i(TAG, "initPlayer")
                    mMediaPlayer = MediaPlayer()
                    mMediaPlayer?.setOnCompletionListener(mOnCompletionListener)
                    mMediaPlayer?.setOnPreparedListener(mOnPreparedListener)
                }

                try {
                    // reset() returns the player to idle so setDataSource is legal even when a
                    // previous item was loaded or playing.
                    mMediaPlayer?.reset()
                    mMediaPlayer?.setDataSource(lstAudios[index].urlAudio)
                    mMediaPlayer?.prepareAsync()
                    mPlaybackState = STATE_PREPARING
                    mPlayerReady = false
                    notifyState()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "loadAudio(): " + e.message)
                } catch (e: IOException) {
                    Log.e(TAG, "loadAudio(): " + e.message)
                }
            } else {
                Log.e(TAG, "Wrong index: $index")
            }
        } ?: run {
            Log.e(TAG, "No data")
        }
    }

    /**
     * If the player is not prepared yet, this loads the current item with play-when-ready instead
     * of starting, so calling play early is not lost.
     */
    private fun play() {
        if (mPlayerReady && mMediaPlayer != null) {
            mPlaybackState = STATE_PLAYING
            mMediaPlayer?.start()

            startRecurrentNotification()
            // Entering the foreground with a notification keeps playback alive while the app is in
            // the background.
            startForeground(NOTIFICATION_ID, buildNotification("action_pause"))
        } else if (mLstAudios != null && (mIndex >= 0 && mIndex < mLstAudios!!.size)) {
            Log.w(TAG, "play() player not ready")
            loadAudio(mIndex, true)
        } else {
            Log.e(TAG, "play() no data available for playback")
        }
    }

    private fun pause() {
        if (mPlayerReady && mMediaPlayer?.isPlaying == true) {
            mPlaybackState = STATE_PAUSED
            mMediaPlayer?.pause()
            updateNotification()
            notifyState()
        }

        //let notification be swiped if playback is paused
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            stopForeground(false)
        }
    }

    /**
     * The player is released only when it was prepared; the service then leaves the foreground,
     * removes the notification and stops itself.
     */
    private fun stop() {
        mPlaybackState = STATE_STOPPED
        if (mPlayerReady) {
            mPlayerReady = false
            if (mMediaPlayer != null) {
                mMediaPlayer?.stop()
                mMediaPlayer?.release()
                mMediaPlayer = null
            }
        }
        notifyState()
        stopForeground(true)
        stopSelf()
    }

    private fun seekTo(seekAmount: Int, seekType: Int) {
        if (mMediaPlayer != null && mPlayerReady) {
            val duration = mMediaPlayer!!.duration
            val currentPosition = mMediaPlayer!!.currentPosition

            // Example: at 3000 ms of a 60000 ms audio, a rewind gives -2000, clamped to 0; at
            // 58000 a fast forward gives 63000, clamped to 60000.
            var targetSeek = if (seekType == SEEK_TYPE_RELATIVE) currentPosition + seekAmount else seekAmount
            if (targetSeek < 0) {
                targetSeek = 0
            } else if (targetSeek > duration) {     // boundary in time
                targetSeek = duration
            }
            mMediaPlayer?.seekTo(targetSeek)

            // A fixed seek comes from the user choosing a time, so it also resumes playback;
            // relative seeks keep the current play or pause state.
            if (seekType == SEEK_TYPE_FIXED) {
                play()
            } else {
                notifyState()
            }
        } else {
            // Without a prepared player the item is reloaded; only a fixed seek asks it to play
            // once ready, and the requested position is not kept.
            loadAudio(mIndex, seekType == SEEK_TYPE_FIXED)
        }
    }

    private fun notifyState() {
        val intent = Intent(ACTION_NOTIFY_STATUS)
        intent.putExtra(KEY_DATA_CURRENT_INDEX, mIndex)
        intent.putExtra(KEY_DATA_CURRENT_TIME, mMediaPlayer?.currentPosition ?: 0)
        intent.putExtra(KEY_DATA_PLAYBACK_STATE, mPlaybackState)
        // Duration is only read after preparation; before that the total time is reported as 0.
        intent.putExtra(KEY_DATA_TOTAL_TIME, if (mMediaPlayer != null && mPlayerReady) mMediaPlayer!!.duration else 0)
        intent.putExtra(KEY_DATA_AUDIOS, mLstAudios)
        val manager = LocalBroadcastManager.getInstance(this)
        manager.sendBroadcast(intent)
    }

    /**
     * Broadcasts state every 250 ms, starting after 100 ms, while the player is playing; the loop
     * ends by itself at the first check where it is not playing.
     */
    private fun startRecurrentNotification() {
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
                    notifyState()
                    Handler(Looper.getMainLooper()).postDelayed(this, 250)
                }
            }
        }, 100)
    }


    private fun generatePendingIntent(intentAction: String): PendingIntent {

        val intent = Intent(applicationContext, PlaybackService::class.java)
        intent.action = intentAction
        intent.putExtra(KEY_INDEX, mIndex)
        intent.putExtra(KEY_AUTOPLAY, mAutoplay)
        intent.putExtra(KEY_LST_AUDIO_URLS, mLstAudios)

        // Current position is carried so that an ACTION_SET_CONTENT-style restart (or a service
        // recreated with no list) can restore playback at this time through mTimeToSeek.
        if (mMediaPlayer != null) intent.putExtra(KEY_TIME_TO_SEEK, mMediaPlayer!!.currentPosition)

        // Every action shares request code 1, so with FLAG_UPDATE_CURRENT each call rewrites the
        // extras of the same PendingIntent; the action string differs per button, which keeps the
        // buttons distinct as PendingIntents.
        var flag: Int = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag = flag or PendingIntent.FLAG_MUTABLE

        return PendingIntent.getService(applicationContext, 1, intent, flag)
    }

    private fun generateAction(icon: Int, title: String, intentAction: String): NotificationCompat.Action {

        val action = NotificationCompat.Action.Builder(icon, title, generatePendingIntent(intentAction)).build()
        return action
    }

    private fun buildNotification(mainACTION: String): Notification {
        // mIndex must be within mLstAudios here, or get() throws.
        val audio: Audio? = mLstAudios?.get(mIndex)

        //notification channel is needed or at lest warned for all devices bigger than devices with ( API26 / Android 8.0 / "Oreo" )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel: NotificationChannel? = mNotificationManager?.getNotificationChannel(CHANNEL_ID)
            if (null == mChannel) {
                val notificationChannel = NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
                )
                notificationChannel.description = CHANNEL_DESCRIPTION
                mNotificationManager?.createNotificationChannel(notificationChannel)
            }

        }

        /** Create a PendingIntent to be directly sent to the service */
        //close button
        val cancellBtnPendingIntent = generatePendingIntent(ACTION_STOP)

        //playback session
        if (mSession == null) {
            mSession = MediaSessionCompat(this, "GrPlaybackServiceSession")
            mSession?.setCallback(mMediaSessionCallback)
            mSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            mSession?.isActive = true
        }

        /** Apply the media style template */
        val mediaStyle = MediaStyle()
            .setMediaSession(mSession!!.sessionToken)
            .setShowCancelButton(true)
            .setCancelButtonIntent(cancellBtnPendingIntent)

        if (isPlaylist) {
            // Playlist layout is prev(0), rewind(1), play/pause(2), forward(3), next(4), so 0,2,4
            // shows prev, play/pause and next in compact view; a single audio has only rewind(0),
            // play/pause(1), forward(2), so 0,1,2 shows all three.
            mediaStyle.setShowActionsInCompactView(0, 2, 4)
        } else {
            mediaStyle.setShowActionsInCompactView(0, 1, 2)
        }
        android.util.Log.d(TAG, mPlayerActivityClass.toString())

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setStyle(mediaStyle)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(audio?.title)
            .setContentText(audio?.text)
            .setDeleteIntent(cancellBtnPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(mPlaybackState == STATE_PLAYING)
            .setOnlyAlertOnce(true)

        // Index is also used on mArrBitmap, which has the list size, so the same bound holds; a
        // null slot means the image is not downloaded yet.
        if (mArrBitmap != null && mArrBitmap!![mIndex] != null) builder.setLargeIcon(mArrBitmap!![mIndex])
        if (R.color.colorPrimary != 0) {
            builder.color = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
            builder.setColorized(false)
        }


        // mainACTION is the action the button will send, not the current state: when playing it is
        // ACTION_PAUSE, so isPlaying is false and the pause icon is shown; when paused it is
        // ACTION_PLAY and the play icon is shown.
        val isPlaying = ACTION_PLAY == mainACTION
        //we use a preconfigured set of action buttons
        if (isPlaylist) {
            builder.addAction(
                generateAction(
                    if (mIndex == 0)
                        R.drawable.ic_skip_prev_disabled
                    else
                        R.drawable.ic_skip_prev, "Previous", ACTION_PREVIOUS
                )    //prev button
            )
        }
        builder.addAction(generateAction(R.drawable.ic_fast_rewind, "Rewind", ACTION_FAST_REWIND))            //rewind button
        builder.addAction(
            generateAction(
                if (isPlaying) R.drawable.ic_play else R.drawable.ic_pause,
                if (isPlaying) "play" else "pause", mainACTION
            )        //play button
        )
        builder.addAction(generateAction(R.drawable.ic_fast_forward, "Fast Foward", ACTION_FAST_FORWARD))            //fast forward button

        if (isPlaylist) {
            builder.addAction(
                generateAction(
                    if (mIndex == mLstAudios!!.size - 1)
                        R.drawable.ic_skip_next_disabled
                    else
                        R.drawable.ic_skip_next, "Next", ACTION_NEXT
                )    //next button
            )
        }
        // Create an intent to reopen the activity
        val intent =
            mPlayerActivityClass?.let { Intent(this, it) }
        if (intent != null) {
            // The stack builder object will contain an artificial back stack for the started Activity.
            // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
            val stackBuilder = TaskStackBuilder.create(this)

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntentWithParentStack(intent)
            // FLAG_IMMUTABLE: this intent only opens the activity and needs no changes from the
            // system.
            val pendingIntent = stackBuilder.getPendingIntent(
                876,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(pendingIntent)
        }

        return builder.build()
    }

    private fun updateNotification() {
        // The button offers the opposite of the current state: pause while playing, play
        // otherwise.
        val ACTION = if (mMediaPlayer?.isPlaying == true) ACTION_PAUSE else ACTION_PLAY
        mNotificationManager?.notify(NOTIFICATION_ID, buildNotification(ACTION))
    }


    /**
     * Exposes the service's intents to other modules, such as activities
     */
    companion object {

        /**
         * Log tag constant for debugging
         */
        private const val TAG = "PlaybackService"

        /**
         * Notification related constants
         * [NotificationChannel] Name of the channel
         */
        private const val CHANNEL_NAME = "Reproductor de audios"
        /**
         * [NotificationChannel] Description of the channel
         */
        private const val CHANNEL_DESCRIPTION =
            "Mantente informado de los sucesos más relevantes con Noticias Ejemplo"
        /**
         * [NotificationChannel] Id of the channel and therefore the entire set of notifications
         */
        private const val CHANNEL_ID = "grdroid.PLAYBACK_SERVICE_CHANNEL_ID"
        /**
         * [NotificationManager] Identifier of the foreground notification
         */
        private const val NOTIFICATION_ID = 132

        /**
         * Action - Set up the player, starting it in an idle state
         */
        const val ACTION_SET_CONTENT = "set_content"
        /**
         * Action - Play the content
         */
        const val ACTION_PLAY = "action_play"
        /**
         * Action - Pause the content
         */
        const val ACTION_PAUSE = "action_pause"
        /**
         * Action - Stops the service
         */
        const val ACTION_STOP = "action_stop"
        /**
         * Action - Skip to the next item from a [playlist]
         */
        const val ACTION_NEXT = "action_next"
        /**
         * Action - Skip to the previous item from a [playlist]
         */
        const val ACTION_PREVIOUS = "action_previous"
        /**
         * Action - Seek backwards in time by 5 seconds
         */
        const val ACTION_FAST_REWIND = "action_rewind"
        /**
         * Action - Seek forward in time by 5 seconds
         */
        const val ACTION_FAST_FORWARD = "action_fast_foward"
        /**
         * Action - Seek to an specific time
         */
        const val ACTION_SEEK_TO = "action_skip_to"
        /**
         * Action - Notify the player status
         */
        const val ACTION_NOTIFY_STATUS = "notify_status"

        /**
         * Key extra - List of [Audio] elements to be loaded
         */
        const val KEY_LST_AUDIO_URLS = "lstAudioUrls"
        /**
         * Key extra - Int field for seeking an specific time
         */
        const val KEY_TIME_TO_SEEK = "timeToSeek"
        /**
         * Key extra - Class field for the activity to handle resources
         */
        const val KEY_PLAYBACK_ACTIVITY_CLASS = "playback_activity_class"
        /**
         * Key extra - Boolean field for checking autplay of the playlist
         */
        const val KEY_AUTOPLAY = "autoplay"
        /**
         * Key extra - Int field for the index of the playlist
         */
        const val KEY_INDEX = "index"
        /**
         * Key extra - Int field for the current index of the playlist
         */
        const val KEY_DATA_CURRENT_INDEX = "dataCurrentIndex"
        /**
         * Key extra - Int field for the current playback time
         */
        const val KEY_DATA_CURRENT_TIME = "dataCurrentTime"
        /**
         * Key extra - Int field for the current playback state
         */
        const val KEY_DATA_PLAYBACK_STATE = "dataPlaybackState"
        /**
         * Key extra - Int field for the total time of the current playing media
         */
        const val KEY_DATA_TOTAL_TIME = "dataTotalTime"
        /**
         * Key extra - List of [Audio] elements for
         * checking the actual playlist
         */
        const val KEY_DATA_AUDIOS = "dataAudios"

        /**
         * Skip size constants
         */
        private const val SKIP_STEP_SIZE_MS = 5000
        /**
         * Constant for relative seeking on the player
         */
        private const val SEEK_TYPE_RELATIVE = 2
        /**
         * Constant for fixed position seeking on a player
         */
        private const val SEEK_TYPE_FIXED = 1

        /**
         * State - MediaPlayer &quot;idle&quot; state
         */
        const val STATE_IDLE = 0
        /**
         * State - Player preparing and buffering
         */
        const val STATE_PREPARING = 1
        /**
         * State - Player prepared
         */
        const val STATE_PREPARED = 2
        /**
         * State - Player playing
         */
        const val STATE_PLAYING = 3
        /**
         * State - Player paused
         */
        const val STATE_PAUSED = 4
        /**
         * State - Player set to completed state
         */
        const val STATE_COMPLETED = 5
        /**
         * State - Player stopped state
         */
        const val STATE_STOPPED = 6

        /**
         * Builds an ACTION_SET_CONTENT intent; index and autoplay are applied by onStartCommand,
         * and a null list leaves nothing to play.
         */
        fun getIntent(ctx: Context?, lstAudios: ArrayList<Audio>?, index: Int, autoplay: Boolean): Intent {
            Log.i(TAG, "play intent")
            val intent = Intent(ctx, PlaybackService::class.java)
            intent.action = PlaybackService.ACTION_SET_CONTENT
            intent.putExtra(KEY_INDEX, index)
            intent.putExtra(KEY_AUTOPLAY, autoplay)
            intent.putParcelableArrayListExtra(KEY_LST_AUDIO_URLS, lstAudios)

            return intent
        }

        /**
         * una sobrecarga del metodo
         *
         *
         * Gets an intent for a [playlist] of [Audio]
         * @param ctx [Context] for the intent
         * @param audio [Audio] &quot;playlist&quot; to handle
         * @param autoplay [Boolean] to indicate if the first element should start playing automatically
         * @return [Intent] to handle the [PlaybackService]
         *
         * @see [getIntent]
         */
        @JvmStatic
        fun getIntent(ctx: Context?, audio: Audio, autoplay: Boolean): Intent {
            val lstAudios = ArrayList<Audio>()
            lstAudios.add(audio)
            return getIntent(ctx, lstAudios, 0, autoplay)
        }

        fun play(a: Activity, lstAudios: ArrayList<Audio>?, index: Int, autoplay: Boolean) {
            val intent = getIntent(a, lstAudios, index, autoplay)
            a.startService(intent)
        }

        fun play(a: Activity, audio: Audio, autoplay: Boolean) {
            val lstAudios = ArrayList<Audio>()
            lstAudios.add(audio)
            play(a, lstAudios, 0, autoplay)
        }

        @JvmStatic
        fun notifyStatus(activity: Activity) {
            // Makes the service broadcast its current state; this also starts the service if it
            // was not running.
            activity.startService(Intent(ACTION_NOTIFY_STATUS, null, activity, PlaybackService::class.java))
        }
    }
}
