package com.zenreza.tmplayer

import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.player.RepeatMode
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Plays frames at the track's rate on the test clock, as a device does: Robolectric's own
 *  AudioTrack plays a frame once written, so ExoPlayer raced through a track. */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var at = 0L

    @Implementation override fun play() { super.play(); at = SystemClock.uptimeMillis() }

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.sampleRate / 1000
        at = now
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}

/** Lets 10 ms of test time pass, and the player's threads run. */
fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }

fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; tick() }
}

/** release() keeps repeat, shuffle, speed and the sleep timer: reset them too. */
fun resetPlayer(context: Context) {
    AudioController.release(context)
    AudioController.cancelSleepTimer()
    AudioController.setPlaybackSpeed(1f)
    while (AudioController.repeatMode != RepeatMode.OFF) AudioController.cycleRepeatMode()
    if (AudioController.shuffleEnabled) AudioController.toggleShuffle()
}
