package com.zenreza.tmplayer.search

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenreza.tmplayer.AppTestRunner
import com.zenreza.tmplayer.MainActivity
import com.zenreza.tmplayer.freshRepository
import com.zenreza.tmplayer.ui.player.AudioController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.robolectric.annotation.Config

/**
 * Jobs 2 to 5 through the search screen, against a swarm on this machine. The result's files are
 * listed from its magnet; it is streamed and downloaded from its .torrent file (a result's link may
 * be either), because after fetching a magnet's metadata (as the search's prefetch does) from a
 * libtorrent seeder, the app's session is refused once more and waits out libtorrent's 60 s
 * reconnect delay.
 * The screen's coroutines run on the main thread, as in the app (the rule's default would run them
 * on whichever thread resumes them, and ExoPlayer takes calls from its own thread only).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class StreamingTest {
    private val repo = freshRepository()
    private lateinit var sites: TestSites
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private var swarm: LocalSwarm? = null

    /** Runs the main looper, and so the screen's coroutines and their delays, until [done]. */
    private fun waitFor(seconds: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting after $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
    private fun waitForText(text: String, present: Boolean = true, seconds: Long = 60) =
        waitFor(seconds) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }
    private fun libraryNames() = runBlocking { repo.getAllAudioFiles().first().map { it.fileName }.sorted() }

    @Before fun startTheSwarm() {
        assumeLibtorrent()
        sites = TestSites()
        swarm = LocalSwarm("Stub Tones", listOf("01 Low.wav", "02 High.wav"))
    }

    /** Searches; the one result links the swarm's magnet or its .torrent file. */
    private fun search(link: String) {
        sites.nyaa = { 200 to TestSites.nyaaJson(Triple("Stub Tones", link, 1)) }
        rule.onNodeWithText("Search music").performTextInput("tones")
        rule.onNodeWithContentDescription("Search").performClick()
        waitForText("Stub Tones", seconds = 15)
    }
    private fun searchTorrentFile() = search(swarm!!.torrentFile().path)

    @After fun close() {
        swarm?.close()
        if (::sites.isInitialized) sites.close()
        AudioController.release(rule.activity.applicationContext)
    }

    @Test fun expandingAResultListsItsAudioFiles() {
        search(swarm!!.magnet)
        rule.onNodeWithContentDescription("Expand").performClick()
        waitForText("01 Low.wav")
        rule.onNodeWithText("02 High.wav").assertExists()
    }

    @Test fun streamingOneFilePlaysItAndKeepsItInTheLibrary() {
        searchTorrentFile()
        rule.onNodeWithContentDescription("Expand").performClick()
        waitForText("01 Low.wav")
        rule.onNodeWithContentDescription("Stream 01 Low.wav").performClick()
        waitFor(60) { AudioController.currentAudioFile.value?.fileName == "01 Low.wav" }
        waitForText("Playing while downloading...", seconds = 5)
        waitFor(5) { libraryNames() == listOf("01 Low.wav") }
        rule.onNodeWithText("Cancel").performClick()
        waitForText("Playing while downloading...", present = false, seconds = 5)
    }

    /** Streams the whole torrent and, once its files are on disk, plays 02 High.wav from the selector. */
    private fun playTheWholeTorrentsSecondFile() {
        searchTorrentFile()
        rule.onNodeWithText("Stream").performClick()
        waitFor(60) {
            rule.onAllNodes(hasText("02 High.wav")).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasText("Downloading...", substring = true)).fetchSemanticsNodes().isEmpty()
        }
        rule.onNodeWithText("02 High.wav").performClick()
        waitFor(10) { AudioController.currentAudioFile.value?.fileName == "02 High.wav" }
        assertEquals(listOf("01 Low.wav", "02 High.wav"), AudioController.playlist.map { it.fileName }.sorted())
    }

    @Test fun streamingTheWholeTorrentPlaysTheChosenFile() {
        playTheWholeTorrentsSecondFile()
        waitForText("Cancel stream", present = false, seconds = 5)
        waitFor(5) { libraryNames() == listOf("01 Low.wav", "02 High.wav") }
    }

    @Test fun aShortClipOfTheWholeTorrentPlays() {
        swarm!!.close()
        swarm = LocalSwarm("Stub Tones", listOf("01 Low.wav", "02 High.wav"), seconds = 10.0)
        playTheWholeTorrentsSecondFile()
    }

    @Test fun aDownloadLandsInTheLibraryAndTheDownloads() {
        searchTorrentFile()
        rule.onNodeWithText("Download").performClick()
        waitFor(60) { rule.activity.downloadViewModel.downloads.value.isNotEmpty() }
        waitFor(5) { libraryNames() == listOf("01 Low.wav", "02 High.wav") }
        rule.onNodeWithText("Library").performClick()
        waitForText("Downloads", seconds = 5)
        rule.onNodeWithContentDescription("Play Stub Tones").performClick()
        val download = rule.activity.downloadViewModel.downloads.value.single()
        assertEquals(download.audioFiles.first(), AudioController.currentAudioFile.value)

        // a download that finds no peers is stopped
        sites.nyaa = { 200 to TestSites.nyaaJson(Triple("Nobody Seeds", "magnet:?xt=urn:btih:${"9".repeat(40)}", 0)) }
        rule.onNodeWithText("Search").performClick()
        rule.onNodeWithText("Search music").performTextInput("nobody")
        rule.onNodeWithContentDescription("Search").performClick()
        waitForText("Nobody Seeds", seconds = 15)
        rule.onNodeWithText("Download").performClick()
        waitForText("Starting download...", seconds = 5)
        rule.onNodeWithText("Stop").performClick()
        waitForText("Starting download...", present = false, seconds = 5)

        // one file of a torrent, on its own
        searchTorrentFile()
        rule.onNodeWithContentDescription("Expand").performClick()
        waitForText("02 High.wav")
        rule.onNodeWithContentDescription("Download 02 High.wav").performClick()
        waitFor(60) { rule.activity.downloadViewModel.downloads.value.size == 2 }
        assertEquals(listOf("02 High.wav"), rule.activity.downloadViewModel.downloads.value[1].audioFiles.map { it.fileName })
    }
}
