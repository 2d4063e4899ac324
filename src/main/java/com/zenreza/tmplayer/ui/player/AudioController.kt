/*
 * A single app-wide object wraps one ExoPlayer and mirrors its state into Compose snapshot state
 * for the UI, while keeping a MediaSessionCompat and a media-style notification in step with it.
 * initialize must run first: it builds the player, system services, notification channel,
 * coroutine scope, player listener, session and broadcast receiver, and it does nothing on later
 * calls while a player exists. Playback flows from playAudio to playIndex to loadAudio, and player
 * callbacks then update buffering, duration, the playing flag, position polling, the notification
 * and the session state. STATE_ENDED hands control to handleTrackEnded, which follows the repeat
 * mode. Notification buttons send broadcasts back to the receiver, and session callbacks call the
 * same public controls as the UI.
 */
package com.zenreza.tmplayer.ui.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.zenreza.tmplayer.MainActivity
import com.zenreza.tmplayer.data.model.AudioFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All state lives in fields of this object, so one player exists per process and its state lasts
 * until release clears it.
 */
object AudioController {
    /**
     * The same ID names the channel created in createNotificationChannel and the one that
     * showNotification posts to, so the two must match.
     */
    private const val NOTIFICATION_CHANNEL_ID = "tmplayer_playback"
    /**
     * A single notification ID is reused: each notify replaces the previous notification, and stop
     * and release cancel it by this ID.
     */
    private const val NOTIFICATION_ID = 1001
    private const val TAG = "AudioController"

    /**
     * Kept from initialize so the position-polling coroutine, which has no context parameter, can
     * refresh the notification.
     */
    private var context: Context? = null
    /**
     * Null means not initialized. initialize checks it, and release sets it back to null, so
     * initialize can build a new player after release.
     */
    private var exoPlayer: ExoPlayer? = null

    /**
     * Called by playAudio with every file it starts, before the file is loaded.
     */
    private var onPlayHistoryChanged: ((AudioFile) -> Unit)? = null

    // ─── Notification & MediaSession ────────────────────────────

    private var notificationManager: NotificationManager? = null
    private var audioManager: AudioManager? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Registered in initialize and unregistered in release, but only when release is given a
     * context.
     */
    private var notificationReceiver: BroadcastReceiver? = null

    /**
     * The guard makes repeated calls harmless, so the context and history callback from the first
     * call stay in place until release.
     */
    fun initialize(context: Context, onHistoryChanged: ((AudioFile) -> Unit)? = null) {
        if (exoPlayer == null) {
            this.context = context
            exoPlayer = ExoPlayer.Builder(context).build()
            // Applies any speed set before initialization, because setPlaybackSpeed stores the
            // value even while no player exists.
            exoPlayer?.setPlaybackSpeed(_playbackSpeed)

            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs after notificationManager is assigned, because createNotificationChannel goes
            // through that field.
            createNotificationChannel(context)

            // The Main dispatcher keeps player calls and Compose state writes on the main thread.
            // SupervisorJob stops a failure in one child, such as the sleep timer, from cancelling
            // the position poller.
            coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

            onPlayHistoryChanged = onHistoryChanged

            setupListeners(context)
            setupMediaSession(context)
            setupNotificationReceiver(context)
        }
    }

    // ─── MediaSession Setup ─────────────────────────────────────

    private fun setupMediaSession(context: Context) {
        // Session callbacks route media buttons and system controls to the same public methods the
        // UI uses.
        mediaSession = MediaSessionCompat(context, "TMPlayerAudio").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { play() }
                override fun onPause() { pause() }
                override fun onSkipToNext() { playNext() }
                override fun onSkipToPrevious() { playPrevious() }
                override fun onStop() { stop() }
            })
            // The session must be active before system media controllers can send commands to it.
            isActive = true
        }
    }

    private fun setupNotificationReceiver(context: Context) {
        notificationReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // These actions match the intents wrapped by the PendingIntents in
                // showNotification. A null intent or any other action is ignored.
                when (intent?.action) {
                    "com.zenreza.tmplayer.TOGGLE_PLAYBACK" -> togglePlayPause()
                    "com.zenreza.tmplayer.NEXT_TRACK" -> playNext()
                    "com.zenreza.tmplayer.PREV_TRACK" -> playPrevious()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction("com.zenreza.tmplayer.TOGGLE_PLAYBACK")
            addAction("com.zenreza.tmplayer.NEXT_TRACK")
            addAction("com.zenreza.tmplayer.PREV_TRACK")
        }
        // From Android 13 a receiver must be registered with an explicit export flag. Here it is
        // exported, while older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(notificationReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(notificationReceiver, filter)
        }
    }

    // ─── Notification Channel ───────────────────────────────────

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0. On older versions the builder ignores
        // the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Music Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Current track playback controls"
                setShowBadge(false)
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    // ─── Notification Display ───────────────────────────────────

    private fun showNotification(context: Context) {
        // Without a current file nothing is posted. After stop clears the file, later refresh
        // calls do not bring the notification back.
        val file = _currentAudioFile.value ?: return

        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent on every rebuild instead
        // of creating a new one. FLAG_IMMUTABLE is required on newer Android versions.
        val contentIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the front
                // instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Each button gets its own request code (1, 2, 3) and action, so the three broadcasts stay
        // separate PendingIntents.
        val pendingToggle = PendingIntent.getBroadcast(
            context, 1,
            Intent("com.zenreza.tmplayer.TOGGLE_PLAYBACK"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val pendingNext = PendingIntent.getBroadcast(
            context, 2,
            Intent("com.zenreza.tmplayer.NEXT_TRACK"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val pendingPrev = PendingIntent.getBroadcast(
            context, 3,
            Intent("com.zenreza.tmplayer.PREV_TRACK"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The picture is read and decoded on every rebuild, including the roughly once-per-second
        // refresh from position tracking.
        val albumArt = getAlbumArtBitmap(file.filePath)

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(file.title ?: file.fileName)
            .setContentText(file.artist ?: "Unknown Artist")
            .setLargeIcon(albumArt)
            .setContentIntent(contentIntent)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setShowCancelButton(true)
            )
            .addAction(android.R.drawable.ic_media_previous, "Previous", pendingPrev)
            .addAction(
                if (_isPlaying) android.R.drawable.ic_media_pause
                else android.R.drawable.ic_media_play,
                if (_isPlaying) "Pause" else "Play",
                pendingToggle
            )
            .addAction(android.R.drawable.ic_media_next, "Next", pendingNext)
            .setOngoing(_isPlaying)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        notificationManager?.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Returns null when the file has no embedded picture, when decodeByteArray cannot decode the
     * bytes, or when any step throws. The inner finally releases the retriever even if
     * setDataSource fails.
     */
    private fun getAlbumArtBitmap(filePath: String): Bitmap? {
        return try {
            val mmr = MediaMetadataRetriever()
            val art = try {
                mmr.setDataSource(filePath)
                mmr.embeddedPicture
            } finally {
                mmr.release()
            }
            art?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            Log.w(TAG, "No album art found for $filePath")
            null
        }
    }

    /**
     * Publishes the art to Compose state for the player screen, and sets null when there is none.
     */
    private fun extractAlbumArt(filePath: String) {
        _albumArtBitmap.value = try {
            getAlbumArtBitmap(filePath)
        } catch (_: Exception) {
            null
        }
    }

    // ─── Player Listener ────────────────────────────────────────

    private fun setupListeners(context: Context) {
        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        _isBuffering = false
                        // ExoPlayer reports a negative duration while it is unknown, so it is
                        // clamped to 0 here. The session's metadata gets the track's own duration.
                        _duration = exoPlayer?.duration?.coerceAtLeast(0) ?: 0L
                        // Metadata is republished here because the real duration is only known
                        // once the player is READY. playIndex sent it earlier with the previous
                        // value of _duration.
                        _currentAudioFile.value?.let { updateMediaSessionMetadata(it) }
                    }
                    Player.STATE_BUFFERING -> {
                        _isBuffering = true
                    }
                    Player.STATE_ENDED -> {
                        handleTrackEnded()
                    }
                    // An IDLE state with an error copies its message. onPlayerError also sets
                    // _playerError, with a fallback text.
                    Player.STATE_IDLE -> {
                        exoPlayer?.playerError?.let { error ->
                            _playerError = error.message
                        }
                    }
                }
                // Runs after every state change, including BUFFERING and ENDED, so the
                // notification and session follow each transition.
                updateNotification(context)
                updateMediaSessionState()
            }

            override fun onIsPlayingChanged(isPlayingValue: Boolean) {
                _isPlaying = isPlayingValue
                // Position polling runs only while audio is actually playing, so pausing,
                // buffering stalls and track end all stop it.
                if (isPlayingValue) startPositionTracking() else stopPositionTracking()
                updateNotification(context)
                updateMediaSessionState()
            }

            override fun onPlayerError(error: PlaybackException) {
                _playerError = error.message ?: "Playback error"
                _isBuffering = false
            }
        })
    }

    private fun updateMediaSessionState() {
        // Buffering wins over playing. Both flags true gives STATE_BUFFERING. Stopped and idle
        // both report STATE_PAUSED.
        val state = when {
            _isBuffering -> PlaybackStateCompat.STATE_BUFFERING
            _isPlaying -> PlaybackStateCompat.STATE_PLAYING
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, _currentPosition, _playbackSpeed)
                .setActions(
                    PlaybackStateCompat.ACTION_STOP or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )
                .build()
        )
    }

    private fun updateMediaSessionMetadata(audioFile: AudioFile) {
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, audioFile.title ?: audioFile.fileName)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audioFile.artist ?: "Unknown Artist")
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audioFile.album ?: "")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, _duration)

        mediaSession?.setMetadata(metadataBuilder.build())
    }

    /**
     * At most one polling job exists, because startPositionTracking cancels the previous one
     * before launching.
     */
    private var positionJob: Job? = null
    /**
     * Null until initialize. Before then, launches from setSleepTimer and startPositionTracking do
     * nothing.
     */
    private var coroutineScope: CoroutineScope? = null

    // ─── State Variables ────────────────────────────────────────

    private val _currentAudioFile = mutableStateOf<AudioFile?>(null)
    private var _playlist by mutableStateOf<List<AudioFile>>(emptyList())
    /**
     * An index into _playlist. playAudio clamps it, and playIndex only assigns indices that are in
     * range.
     */
    private var _currentIndex by mutableStateOf(0)
    private var _isPlaying by mutableStateOf(false)
    private var _currentPosition by mutableStateOf(0L)
    private var _duration by mutableStateOf(0L)
    private var _isBuffering by mutableStateOf(false)
    private var _playerError: String? by mutableStateOf(null)
    private var _repeatMode by mutableStateOf(RepeatMode.OFF)
    private var _shuffleEnabled by mutableStateOf(false)
    /**
     * 0 means no sleep timer is running.
     */
    private var _sleepTimerMinutes by mutableStateOf(0)
    /**
     * Newest first, at most 50 entries, with no two entries sharing a file path.
     */
    private var _playHistory by mutableStateOf<List<AudioFile>>(emptyList())
    /**
     * 1f is normal speed. The value is reapplied on each load, because it is stored even while no
     * player exists.
     */
    private var _playbackSpeed by mutableStateOf(1f)
    /**
     * This is the ExoPlayer volume from 0 to 1, not the system stream volume.
     */
    private var _volume by mutableStateOf(1f)
    private val _albumArtBitmap = mutableStateOf<Bitmap?>(null)

    // ─── Public Getters ─────────────────────────────────────────

    val playlist: List<AudioFile> get() = _playlist
    val currentIndex: Int get() = _currentIndex
    val isPlaying: Boolean get() = _isPlaying
    val currentPosition: Long get() = _currentPosition
    val duration: Long get() = _duration
    val isBuffering: Boolean get() = _isBuffering
    val playerError: String? get() = _playerError
    val repeatMode: RepeatMode get() = _repeatMode
    val shuffleEnabled: Boolean get() = _shuffleEnabled
    val sleepTimerMinutes: Int get() = _sleepTimerMinutes
    val playHistory: List<AudioFile> get() = _playHistory
    val playbackSpeed: Float get() = _playbackSpeed
    val volume: Float get() = _volume
    val currentAudioFile: State<AudioFile?> get() = _currentAudioFile
    val albumArtBitmap: State<Bitmap?> get() = _albumArtBitmap

    // ─── Track Ended Handler ────────────────────────────────────

    private fun handleTrackEnded() {
        // Cleared before choosing the next step. playIndex and play then start playback again
        // where the repeat mode allows it.
        _isPlaying = false
        when (_repeatMode) {
            RepeatMode.ONE -> {
                // The player is ENDED, not IDLE, so play resumes the same media from 0 instead of
                // reloading it.
                seekTo(0)
                play()
            }
            // Wraps around at the end. With 3 tracks and index 2, playback goes to index 0. At
            // lower indices playNext moves forward, or to a random track with shuffle on.
            RepeatMode.ALL -> {
                if (_currentIndex < _playlist.size - 1) {
                    playNext()
                } else if (_playlist.isNotEmpty()) {
                    playIndex(0)
                }
            }
            RepeatMode.OFF -> {
                // With repeat off, playback simply stops after the last track.
                if (_currentIndex < _playlist.size - 1) {
                    playNext()
                }
            }
        }
    }

    // ─── Playback Control ───────────────────────────────────────

    fun playAudio(audioFile: AudioFile, playlist: List<AudioFile>? = null, startIndex: Int = 0) {
        // Without a playlist, the queue becomes just this one file.
        _playlist = playlist ?: listOf(audioFile)
        // With playlist [a, b, c] and audioFile matching b, the index is 1 whatever startIndex is.
        // With no playlist, startIndex is used directly.
        val resolvedIndex = playlist?.let {
            // A track matches by a non-empty id or by file path. If the given playlist does not
            // contain the file, startIndex is used instead.
            _playlist.indexOfFirst { (it.id.isNotEmpty() && it.id == audioFile.id) || it.filePath == audioFile.filePath }
                .takeIf { it >= 0 } ?: startIndex
        } ?: startIndex
        // For an empty list the upper bound is raised to 0, so the range is 0..0 and stays valid.
        // playIndex then returns early because the list is empty.
        _currentIndex = resolvedIndex.coerceIn(0, (_playlist.size - 1).coerceAtLeast(0))

        // Track play history: move this file to the front, keeping at most 50 entries
        val newHistory = _playHistory.toMutableList()
        // Removing by path first moves a replayed file to the front instead of duplicating it:
        // history [x, y] and playing y gives [y, x].
        newHistory.removeAll { it.filePath == audioFile.filePath }
        newHistory.add(0, audioFile)
        // One removal is enough, because each call adds one entry to a list that held at most 50.
        if (newHistory.size > 50) newHistory.removeAt(newHistory.lastIndex)
        _playHistory = newHistory
        onPlayHistoryChanged?.invoke(audioFile)

        playIndex(_currentIndex)
    }

    /**
     * An empty playlist or an out-of-range index is ignored, leaving the current track untouched.
     */
    fun playIndex(index: Int) {
        if (_playlist.isEmpty() || index !in _playlist.indices) return
        _currentIndex = index
        val file = _playlist[index]
        _currentAudioFile.value = file
        _currentPosition = 0L
        _playerError = null
        // Stays true until the player reports READY, or until loadAudio clears it on failure.
        _isBuffering = true
        extractAlbumArt(file.filePath)
        updateMediaSessionMetadata(file)
        loadAudio(file)
    }

    private fun loadAudio(audioFile: AudioFile) {
        // Without initialize nothing loads, and _isBuffering stays true as playIndex set it.
        val player = exoPlayer ?: run {
            Log.e(TAG, "ExoPlayer not initialized")
            return
        }
        try {
            val filePath = audioFile.filePath
            val file = File(filePath)
            // On a missing file the player is not touched, so it keeps whatever media it held
            // before, while _currentAudioFile already names the new file.
            if (!file.exists()) {
                _playerError = "File not found: $filePath"
                _isBuffering = false
                return
            }
            // Strings starting with "/" become file URIs. Anything else is parsed as a URI string.
            val mediaItem = MediaItem.fromUri(
                if (filePath.startsWith("/")) Uri.fromFile(file) else Uri.parse(filePath)
            )
            player.setMediaItem(mediaItem)
            player.prepare()
            // Playback starts on its own once prepared. The resulting onIsPlayingChanged then
            // starts position polling and refreshes the notification.
            player.playWhenReady = true
            player.setPlaybackSpeed(_playbackSpeed)
        } catch (e: Exception) {
            _playerError = "Load failed: ${e.message}"
            _isBuffering = false
            Log.e(TAG, "Load error: ${e.message}", e)
        }
    }

    /**
     * Clears any earlier error first, so a new attempt starts with no stale message.
     */
    fun play() {
        _playerError = null
        // After stop() the player is idle and holds no current file: the current track is loaded
        // again.
        if (exoPlayer?.playbackState == Player.STATE_IDLE) playIndex(_currentIndex) else exoPlayer?.play()
    }

    fun pause() {
        exoPlayer?.pause()
    }

    /**
     * Reads the player's own isPlaying rather than the mirrored flag, and does nothing before
     * initialize.
     */
    fun togglePlayPause() {
        _playerError = null
        exoPlayer?.let { player ->
            if (player.isPlaying) player.pause() else play()
        }
    }

    /**
     * Negative positions are clamped to 0. The field is updated at once, so the UI and
     * playPrevious see the new position before the next poll.
     */
    fun seekTo(position: Long) {
        exoPlayer?.seekTo(position.coerceAtLeast(0))
        _currentPosition = position.coerceAtLeast(0)
    }

    fun playNext() {
        if (_playlist.isEmpty()) return
        // With shuffle on, any index may come up, including the current one.
        val nextIndex = if (_shuffleEnabled) {
            (0 until _playlist.size).random()
        } else {
            (_currentIndex + 1) % _playlist.size
        }
        // Only one case is skipped: shuffle off, repeat off and the last track current, where
        // nextIndex wraps to 0. With 3 tracks at index 2 and repeat off, nothing happens. With
        // repeat ALL, index 0 plays.
        if (_shuffleEnabled || _repeatMode != RepeatMode.OFF || nextIndex != 0 || _currentIndex != _playlist.size - 1) {
            playIndex(nextIndex)
        }
    }

    fun playPrevious() {
        if (_playlist.isEmpty()) return
        // Past 3000 ms the current track restarts instead of going back. At 4500 ms the track
        // seeks to 0. At 2000 ms the previous track plays.
        if (_currentPosition > 3000) {
            seekTo(0)
            return
        }
        val prevIndex = if (_shuffleEnabled) {
            var idx: Int
            // Draws again until the index differs from the current one. A single-track list skips
            // the check so the loop can end.
            do { idx = (0 until _playlist.size).random() } while (idx == _currentIndex && _playlist.size > 1)
            idx
        } else {
            (_currentIndex - 1 + _playlist.size) % _playlist.size
        }
        playIndex(prevIndex)
    }

    // ─── Settings ───────────────────────────────────────────────

    fun toggleShuffle() { _shuffleEnabled = !_shuffleEnabled }

    /**
     * Cycles OFF → ALL → ONE → OFF.
     */
    fun cycleRepeatMode() {
        _repeatMode = when (_repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed = speed
        exoPlayer?.setPlaybackSpeed(speed)
    }

    /**
     * Clamped before storing: 1.5 becomes 1 and -0.2 becomes 0.
     */
    fun setVolume(vol: Float) {
        _volume = vol.coerceIn(0f, 1f)
        exoPlayer?.volume = _volume
    }

    fun setVolumeWithAudioManager(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only updates the mirrored value from the system music stream and leaves the player
        // volume unchanged. Stream volume 7 of 15 gives about 0.467.
        _volume = if (max > 0) current.toFloat() / max.toFloat() else 1f
    }

    private var sleepTimerJob: Job? = null

    /**
     * Any running timer is cancelled first, so only the latest call counts. Minutes of 0 or less
     * just clear the timer. When the timer fires it pauses rather than stops, then resets the
     * minutes to 0.
     */
    fun setSleepTimer(minutes: Int) {
        _sleepTimerMinutes = minutes
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        if (minutes > 0) {
            sleepTimerJob = coroutineScope?.launch {
                // 15 minutes gives 15 * 60 * 1000 = 900000 ms.
                delay(minutes * 60 * 1000L)
                pause()
                _sleepTimerMinutes = 0
            }
        }
    }

    fun cancelSleepTimer() {
        _sleepTimerMinutes = 0
        sleepTimerJob?.cancel()
        sleepTimerJob = null
    }

    // ─── Position Tracking ──────────────────────────────────────

    fun updatePosition(): Long {
        _currentPosition = exoPlayer?.currentPosition?.coerceAtLeast(0) ?: 0L
        _duration = exoPlayer?.duration?.coerceAtLeast(0) ?: 0L
        return _currentPosition
    }

    private fun startPositionTracking() {
        stopPositionTracking()
        // Polls every 200 ms and refreshes the session and notification on every fifth tick, about
        // once per second (ticks 5, 10, 15, and so on).
        positionJob = coroutineScope?.launch {
            var tick = 0
            while (isActive) {
                updatePosition()
                tick++
                if (tick % 5 == 0) {
                    updateMediaSessionState()
                    try { context?.let { updateNotification(it) } } catch (_: Exception) {}
                }
                delay(200)
            }
        }
    }

    /**
     * Notification failures are logged and swallowed, so they never break the player callbacks
     * that call this.
     */
    private fun updateNotification(context: Context) {
        try { showNotification(context) } catch (e: Exception) { Log.w(TAG, "Notification error: ${e.message}") }
    }

    private fun stopPositionTracking() {
        positionJob?.cancel()
        positionJob = null
    }

    // ─── Lifecycle ──────────────────────────────────────────────

    fun release(context: Context? = null) {
        positionJob?.cancel()
        notificationManager?.cancel(NOTIFICATION_ID)
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        notificationReceiver?.let { receiver ->
            context?.let {
                try { it.unregisterReceiver(receiver) } catch (_: Exception) {}
            }
        }
        notificationReceiver = null
        exoPlayer?.release()
        exoPlayer = null
        _currentAudioFile.value = null
        _playlist = emptyList()
        _currentIndex = 0
        _isPlaying = false
        _currentPosition = 0L
        _duration = 0L
        _isBuffering = false
        _playerError = null
        _albumArtBitmap.value = null
    }

    /**
     * Stopping leaves the player IDLE and keeps the playlist and index, so a later play reloads
     * _currentIndex. Clearing the file keeps refresh calls from posting the notification again
     * after it is cancelled here.
     */
    fun stop() {
        exoPlayer?.stop()
        _currentAudioFile.value = null
        _isPlaying = false
        notificationManager?.cancel(NOTIFICATION_ID)
    }
}
