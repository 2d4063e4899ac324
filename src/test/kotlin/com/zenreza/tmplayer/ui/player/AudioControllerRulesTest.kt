/*
 * Drives the AudioController singleton through real ExoPlayer playback of generated WAV tones,
 * with ClockedAudioTrack shadowing audio output. The controller is initialized before each test
 * and resetPlayer runs after it. Playback moves forward through tick and waitFor, and each test
 * then checks the controller's state, such as index, playing flag, position, error and history.
 */
package com.zenreza.tmplayer.ui.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenreza.tmplayer.*
import com.zenreza.tmplayer.data.model.AudioFile
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** AudioController's rules on the real ExoPlayer. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class AudioControllerRulesTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * The files have no id, only a name and a path under filesDir.
     */
    private fun tones(seconds: Double) = listOf("a", "b", "c").map {
        AudioFile(fileName = "$it.wav", filePath = writeWav(File(ctx.filesDir, "$it.wav"), seconds).path)
    }

    @Before fun setUp() = AudioController.initialize(ctx)
    @After fun tearDown() = resetPlayer(ctx)

    /**
     * The test starts in OFF, and each cycleRepeatMode call moves to the next mode: ALL, then ONE.
     */
    @Test fun endOfListFollowsRepeatMode() = with(AudioController) {
        val list = tones(1.0)
        // OFF: nothing follows the last track, and Next does not wrap
        playAudio(list[2], list)
        waitFor("c plays") { isPlaying }
        waitFor("c ends") { !isPlaying }
        // The extra ticks give a wrongly queued track time to start before the index and playing
        // flag are checked.
        repeat(100) { tick() }
        assertEquals(2, currentIndex)
        assertFalse(isPlaying)
        playNext()
        assertEquals(2, currentIndex)
        // ALL: the list starts over
        cycleRepeatMode()
        playAudio(list[2], list)
        waitFor("a plays after c") { currentIndex == 0 && isPlaying }
        // ONE: the last track plays again
        cycleRepeatMode()
        playAudio(list[2], list)
        // 400 ticks give the one-second track time to end and restart under ONE.
        repeat(400) { tick() }
        waitFor("c plays again") { isPlaying }
        assertEquals(2, currentIndex)
    }

    @Test fun previousRestartsTheTrackOnlyAfterThreeSeconds() = with(AudioController) {
        val list = tones(5.0)
        playAudio(list[1], list)
        assertEquals("files without an id (streamed ones) are found by path", 1, currentIndex)
        waitFor("b plays") { isPlaying }
        // At 3.5 s, Previous restarts b (position back under 3000 ms). The second press comes
        // under 3 s, so it moves to a.
        seekTo(3500)
        playPrevious()
        assertEquals(1, currentIndex)
        assertTrue(updatePosition() < 3000)
        playPrevious()
        assertEquals(0, currentIndex)
        // a track just switched to starts at 0 s, whatever the one before had reached
        seekTo(3500)
        playNext()
        playPrevious()
        assertEquals(0, currentIndex)
    }

    @Test fun missingFilesAreReportedAndKeptInHistory() = with(AudioController) {
        // None of the 55 paths exist, so each playAudio call fails with a file-not-found error.
        val files = List(55) { AudioFile(fileName = "$it.wav", filePath = "/gone/$it.wav") }
        files.forEach { playAudio(it) }
        // The id differs but the path is the same, so history treats it as the file already
        // played.
        playAudio(files[10].copy(id = "again"))
        assertEquals("File not found: /gone/10.wav", playerError)
        assertFalse(isBuffering)
        // one entry per path, newest first, at most 50
        val expected = listOf(10) + (54 downTo 5).filter { it != 10 }
        assertEquals(expected.map { "$it.wav" }, playHistory.map { it.fileName })
    }
}
