/*
 * Drives the mini player, full player, notification and media session through MainActivity. A
 * first rule stores three 60-second tones as one downloaded torrent before the activity starts.
 * Tests tap Alpha in the Library tab and then switch to Playlists, so only the players show track
 * titles. They check AudioController's state after taps, menu choices, notification actions and
 * session callbacks. Private fields of the controller and the media session are read through
 * reflection, and the shadow looper and clock move the sleep timer forward.
 */
package com.zenreza.tmplayer.ui.player

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaSession
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zenreza.tmplayer.*
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Mini player, full player, notification and media session, from MainActivity's Library tab. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class PlayerTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /** A fresh library of three minute-long tones, before the activity starts. */
    @get:Rule(order = 0) val library = object : ExternalResource() {
        // runBlocking holds before() until the save finishes, so the data is stored before the
        // order-1 rule starts the activity.
        override fun before() = runBlocking {
            val tracks = listOf("Alpha", "Bravo", "Charlie").map {
                AudioFile(fileName = "$it.wav", filePath = writeWav(File(ctx.filesDir, "$it.wav"), 60.0).path, title = it)
            }
            freshRepository().saveDownloadedTorrent(DownloadedTorrent("t", "Tones", "magnet:?xt=urn:btih:00", ctx.filesDir.path, tracks))
        }
    }
    /**
     * Order 1 makes the activity start only after the library rule has run.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer(ctx)

    /** Taps Alpha in the library, then goes to the empty Playlists tab: titles show only in the players. */
    private fun playFromLibrary() {
        rule.onNodeWithText("Library").performClick()
        // The row can appear only after the activity has shown the stored torrent, so the wait
        // allows up to 10 s.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Alpha").performClick()
        waitFor("Alpha plays") { AudioController.isPlaying }
        rule.onNodeWithText("Playlists").performClick()
    }

    /** Taps the mini player and drags the sheet fully open. */
    private fun openFullPlayer() {
        // Once Playlists is shown, the mini player is the only node with this text, so this tap
        // opens it.
        rule.onNodeWithText("Alpha").performClick()
        rule.onNodeWithContentDescription("Drag handle").performTouchInput { swipeUp() }
        // The Next button only has to be displayed for the full player to count as open.
        rule.onNodeWithContentDescription("Next").assertIsDisplayed()
    }

    /**
     * Waits for playback, then checks the controller's index and that both players show the title.
     */
    private fun plays(index: Int, title: String) {
        waitFor("$title plays") { AudioController.isPlaying }
        assertEquals(index, AudioController.currentIndex)
        rule.onAllNodesWithText(title).assertCountEquals(2) // mini and full player
    }

    @Test fun transportAndQueue() = with(AudioController) {
        playFromLibrary()
        rule.onNodeWithContentDescription("Pause").performClick()
        // The ticks let the pause take effect before isPlaying is checked.
        repeat(50) { tick() }
        assertFalse(isPlaying)
        openFullPlayer()
        // After the pause both players show Play; the tap goes to the second of the two nodes.
        rule.onAllNodesWithContentDescription("Play").assertCountEquals(2)[1].performClick()
        plays(0, "Alpha")
        rule.onAllNodesWithContentDescription("Pause").assertCountEquals(2)
        rule.onNodeWithContentDescription("Next").performClick()
        plays(1, "Bravo")
        rule.onNodeWithContentDescription("Previous").performClick()
        plays(0, "Alpha")
        rule.onNodeWithText("3").performClick() // the queue's count
        // Picking a queue entry plays it and closes the queue.
        rule.onNodeWithText("Charlie.wav").performClick()
        rule.onNodeWithText("Queue").assertDoesNotExist()
        plays(2, "Charlie")
    }

    @Test fun speedRepeatShuffleAndSleepTimer() = with(AudioController) {
        playFromLibrary()
        openFullPlayer()
        // The speed menu opens from its current label, 1.0x.
        rule.onNodeWithText("1.0x").performClick()
        rule.onNodeWithText("1.5x").performClick()
        assertEquals(1.5f, playbackSpeed)
        rule.onNodeWithText("1.5x").assertIsDisplayed()
        // After a choice the menu closes, so the other options are gone.
        rule.onNodeWithText("0.5x").assertDoesNotExist()
        // Starting from OFF, three taps record ALL, ONE, then OFF.
        val modes = List(3) { rule.onNodeWithContentDescription("Repeat").performClick(); repeatMode }
        assertEquals(listOf(RepeatMode.ALL, RepeatMode.ONE, RepeatMode.OFF), modes)
        rule.onNodeWithContentDescription("Shuffle").performClick()
        assertTrue(shuffleEnabled)

        fun sleepMenu(item: String) { rule.onNodeWithContentDescription("Sleep timer").performClick(); rule.onNodeWithText(item).performClick() }
        val main = shadowOf(Looper.getMainLooper())
        // Idling before and after the clock jump runs all pending work and then any timer that has
        // come due.
        fun pass(minutes: Long) { main.idle(); ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes)); main.idle() }
        sleepMenu("15 minutes")
        rule.onNodeWithText("15 minutes").assertIsDisplayed()
        sleepMenu("Cancel timer")
        rule.onNodeWithText("15 minutes").assertDoesNotExist()
        // A cancelled timer must not stop playback once its 15 minutes have passed.
        pass(15)
        assertTrue(isPlaying)
        sleepMenu("30 minutes")
        pass(30)
        // When 30 minutes have passed, playback stops, the timer returns to 0 and its label
        // disappears.
        assertFalse(isPlaying)
        assertEquals(0, sleepTimerMinutes)
        rule.onNodeWithText("30 minutes").assertDoesNotExist()
    }

    @Test fun notificationAndMediaSession() = with(AudioController) {
        playFromLibrary()
        // Reflection reads the controller's private session so its metadata and token can be
        // compared.
        val session = AudioController::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(AudioController) as MediaSessionCompat
        // the session's metadata, as it holds it, gives the track's own duration
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        // Reaches into the API 21 implementation class to read the metadata as it is stored.
        // 60,000 ms is the 60-second tone's own length.
        val metadata = Class.forName("android.support.v4.media.session.MediaSessionCompat\$MediaSessionImplApi21")
            .getDeclaredField("mMetadata").apply { isAccessible = true }.get(impl) as MediaMetadataCompat
        assertEquals(60_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        val manager = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // single() also checks that exactly one notification is posted.
        fun posted() = manager.allNotifications.single()
        fun title() = posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        assertEquals("Alpha", title())
        // The actions come in this order, so index 2 is Next.
        assertEquals(listOf("Previous", "Pause", "Next"), posted().actions.map { it.title.toString() })
        posted().actions[2].actionIntent.send()
        waitFor("Bravo plays") { currentIndex == 1 && isPlaying }
        // The notification may update after playback switches, so its title is waited for
        // separately.
        waitFor("notification names Bravo") { title() == "Bravo" }

        // the notification's session, pressed as a system controller would
        assertEquals(session.sessionToken.token, posted().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java))
        // mCbStub is the framework session's binder-side callback. press calls its method with
        // this app's package, pid and uid, as a controller outside the app would.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session.mediaSession)
        fun press(button: String) = stub.javaClass.getDeclaredMethod(button, String::class.java, Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(stub, ctx.packageName, Process.myPid(), Process.myUid())
        press("onPause")
        waitFor("paused") { !isPlaying }
        press("onNext")
        waitFor("Charlie plays") { currentIndex == 2 && isPlaying }
    }
}
