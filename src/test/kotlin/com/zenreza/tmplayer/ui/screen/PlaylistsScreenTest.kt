/*
 * Tests the Playlists tab through MainActivity and, directly, the getPlaylistFiles function. A
 * fresh repository is made before the activity rule; storeSongs saves two real WAV songs and can
 * create a playlist "Road" that holds some of them. openRoad navigates, waits for the list and
 * opens the playlist. Tests then check the shown rows, the stored playlist and the AudioController
 * queue after adding, playing, removing and deleting.
 */
package com.zenreza.tmplayer.ui.screen

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenreza.tmplayer.AppTestRunner
import com.zenreza.tmplayer.MainActivity
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.freshRepository
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.writeWav
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * AudioController is released after each test, since every test shares the one controller.
 */
@RunWith(AppTestRunner::class)
class PlaylistsScreenTest {
    // Made before the rule starts MainActivity, whose view models then share this empty database.
    private val repo = freshRepository()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun song(name: String, title: String) =
        AudioFile(id = name, fileName = name, filePath = writeWav(File(app.filesDir, name)).path, title = title)
    private val one = song("a.mp3", "One")
    private val two = song("b.mp3", "Two")

    @After fun release() = AudioController.release(app)

    private fun playlists() = runBlocking { repo.getAllPlaylists().first() }
    /**
     * Turns playlist ids into file names using the stored files; getValue throws if an id has no
     * stored file.
     */
    private fun names(ids: List<String>) = runBlocking { repo.getAllAudioFiles().first() }.associateBy { it.id }.let { s -> ids.map { s.getValue(it).fileName } }

    /** File names of the song rows, top to bottom. */
    private fun rows() = rule.onAllNodes(hasContentDescription("Remove ", substring = true)).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { it.config[ContentDescription].single().removePrefix("Remove ") }

    /**
     * Both songs are always stored. The playlist is made only when songs are given, and it holds
     * them in the order passed.
     */
    private fun storeSongs(vararg inPlaylist: AudioFile) = runBlocking {
        repo.saveDownloadedTorrent(DownloadedTorrent("t", "Album", "", "", listOf(one, two)))
        if (inPlaylist.isNotEmpty()) repo.addAudioFilesToPlaylist(repo.createPlaylist("Road"), inPlaylist.toList())
    }

    private fun openRoad(songs: Int, navigate: Boolean = true) {
        if (navigate) rule.onNodeWithText("Playlists").performClick()
        // The "Delete Road" button shows once the playlist list has loaded, so its presence is
        // what the wait checks for.
        rule.waitUntil(5000) { rule.onAllNodes(hasContentDescription("Delete Road")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Road").performClick()
        rule.waitUntil(5000) { rows().size == songs }
    }

    @Test fun createOpenAndAddSongsInOrder() {
        storeSongs()
        rule.onNodeWithText("Playlists").performClick()
        rule.onNodeWithText("No playlists yet.").assertExists()
        rule.onNodeWithContentDescription("New playlist").performClick()
        rule.onNodeWithText("Name").performTextInput("Road")
        rule.onNodeWithText("Description (optional)").performTextInput("trip")
        rule.onNodeWithText("Create").performClick()
        // The Create dialog leaves the Playlists tab showing, so no navigation is needed.
        openRoad(0, navigate = false)
        assertEquals(listOf("Road" to "trip"), playlists().map { it.name to it.description })
        rule.onNodeWithText("No songs in this playlist yet.").assertExists()
        // Each added song is appended, so adding Two and then One gives b.mp3 followed by a.mp3.
        for ((title, expected) in listOf("Two" to listOf("b.mp3"), "One" to listOf("b.mp3", "a.mp3"))) {
            rule.onNodeWithContentDescription("Add songs to Road").performClick()
            rule.onNodeWithText(title).performClick()
            rule.waitUntil(5000) { rows() == expected }
        }
        assertEquals(listOf("b.mp3", "a.mp3"), names(playlists().single().audioFileIds))
    }

    @Test fun songPlaysWithThePlaylistAsQueueThenTheFullPlayerOpens() {
        // The playlist holds Two and then One, so the tapped song is at position 1.
        storeSongs(two, one)
        openRoad(2)
        rule.onNodeWithText("One").performClick()
        rule.waitForIdle()
        val ids = playlists().single().audioFileIds
        // The tapped song plays, and the queue is the whole playlist in playlist order.
        assertEquals(ids[1], AudioController.currentAudioFile.value?.id)
        assertEquals(ids, AudioController.playlist.map { it.id })

        // Now playing opens the full player, and Close player must then take its own button off
        // the screen.
        rule.onNodeWithContentDescription("Now playing").performClick()
        rule.onNodeWithContentDescription("Close player").performClick()
        rule.onNodeWithContentDescription("Close player").assertDoesNotExist()
    }

    @Test fun songIsRemovedThenPlaylistDeletedAfterConfirmation() {
        storeSongs(one, two)
        openRoad(2)
        rule.onNodeWithContentDescription("Remove a.mp3").performClick()
        rule.waitUntil(5000) { rows() == listOf("b.mp3") }
        // Removing a row removes only that id from the stored playlist.
        assertEquals(listOf("b.mp3"), names(playlists().single().audioFileIds))

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Delete Road").performClick()
        rule.onNodeWithText("Delete playlist?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        // The list updates when Room's flow emits, after the database write.
        rule.waitUntil(5000) { rule.onAllNodesWithText("No playlists yet.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(playlists().isEmpty())
    }

    @Test fun playlistFilesKeepPlaylistOrderAndSkipMissingIds() {
        // Same song as one but with another id, so matching is by id alone.
        val three = one.copy(id = "c.mp3")
        fun files(vararg ids: String) = getPlaylistFiles(Playlist("p", "P", audioFileIds = ids.toList()), listOf(one, two, three))
        assertEquals(listOf(three, one), files("c.mp3", "a.mp3"))
        // Unknown ids are dropped, and repeated ids give the file again each time, in playlist
        // order.
        assertEquals(listOf(two, three, two), files("b.mp3", "gone", "c.mp3", "b.mp3"))
        // A playlist of only unknown ids and an empty playlist both give an empty list.
        assertTrue(files("gone").isEmpty() && files().isEmpty())
    }
}
