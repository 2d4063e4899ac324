/*
 * Tests the Library tab through MainActivity and, directly, the libraryView function. A fresh
 * repository is made before the activity rule, the test stores a torrent's files in it, and then
 * opens the tab. Rows are read from "Remove …" content descriptions, ordered by their top edge, so
 * a list compares with what is shown from top to bottom. Filter and sort menus, tapping to play,
 * and delete flows are checked against the shown rows, the AudioController queue and the stored
 * records.
 */
package com.zenreza.tmplayer.ui.screen

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenreza.tmplayer.AppTestRunner
import com.zenreza.tmplayer.MainActivity
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.freshRepository
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel
import com.zenreza.tmplayer.writeWav
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * AudioController is released after each test, since every test shares the one controller.
 */
@RunWith(AppTestRunner::class)
class LibraryScreenTest {
    // Made before the rule starts MainActivity, whose view models then share this empty database.
    private val repo = freshRepository()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each file gets a real WAV on disk so tapping it can play. The id equals the file name so
     * queues are compared by id.
     */
    private fun song(name: String, title: String?) =
        AudioFile(id = name, fileName = name, filePath = writeWav(File(app.filesDir, name)).path, title = title)
    /**
     * Titles and file names are deliberately in different orders, charlie is lower-case and delta
     * has no title, so each sort gives a different row order.
     */
    private val bravo = song("b.mp3", "Bravo")
    private val alpha = song("z.flac", "Alpha")
    private val charlie = song("a.wav", "charlie")
    private val delta = song("d.ogg", null)

    @After fun release() = AudioController.release(app)

    private fun store(t: DownloadedTorrent) = runBlocking { repo.saveDownloadedTorrent(t) }
    /**
     * Sorted names make the check independent of the order the database returns.
     */
    private fun stored() = runBlocking { repo.getAllAudioFiles().first() }.map { it.fileName }.sorted()

    /** Names after "Remove " of the rows with a bin, top to bottom. */
    private fun rows() = rule.onAllNodes(hasContentDescription("Remove ", substring = true)).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { it.config[ContentDescription].single().removePrefix("Remove ") }

    private fun openLibrary(vararg files: AudioFile) {
        store(DownloadedTorrent("t", "Album", "magnet:t", "", files.toList()))
        rule.onNodeWithText("Library").performClick()
        // Waiting for the expected row count shows the stored files have reached the screen.
        rule.waitUntil(5000) { rows().size == files.size }
    }

    private fun choose(menu: String, option: String) {
        rule.onNodeWithContentDescription(menu).performClick()
        rule.onNodeWithText(option).performClick()
        // Waiting for idle lets the list recompose with the new option before the rows are read.
        rule.waitForIdle()
    }

    @Test fun storedFilesShowFilteredAndSorted() {
        openLibrary(bravo, alpha, charlie, delta)
        // The default sort is by title, ignoring case: Alpha, Bravo, charlie, then d.ogg, which
        // has no title and so sorts by its file name after "charlie".
        assertEquals(listOf("z.flac", "b.mp3", "a.wav", "d.ogg"), rows())
        choose("Sort", "File_name")
        assertEquals(listOf("a.wav", "b.mp3", "d.ogg", "z.flac"), rows())
        // OTHER keeps the files that are neither MP3 nor FLAC: the .wav and the .ogg.
        choose("Filter", "OTHER")
        assertEquals(listOf("a.wav", "d.ogg"), rows())
        choose("Filter", "FLAC")
        assertEquals(listOf("z.flac"), rows())
    }

    @Test fun tapPlaysTheFileWithTheFilteredQueue() {
        openLibrary(bravo, alpha, charlie, delta)
        choose("Filter", "OTHER")
        rule.onNodeWithText("d.ogg").performClick()
        rule.waitForIdle()
        // The tapped file plays, and the queue is the filtered list in its shown order, not the
        // whole library.
        assertEquals("d.ogg", AudioController.currentAudioFile.value?.id)
        assertEquals(listOf("a.wav", "d.ogg"), AudioController.playlist.map { it.id })
    }

    @Test fun deleteAsksThenRemovesRowAndRecord() {
        openLibrary(bravo, alpha)
        rule.onNodeWithContentDescription("Remove b.mp3").performClick()
        rule.onNodeWithText("Delete file?").assertExists()
        // Cancel closes the dialog and leaves both the row and its stored record.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Delete file?").assertDoesNotExist()
        assertEquals(listOf("z.flac", "b.mp3"), rows())
        assertEquals(listOf("b.mp3", "z.flac"), stored())

        rule.onNodeWithContentDescription("Remove b.mp3").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5000) { rows() == listOf("z.flac") }
        assertEquals(listOf("z.flac"), stored())
    }

    @Test fun downloadRowPlaysAndIsRemoved() {
        openLibrary(charlie)
        // What a finished download does: its files are stored and it joins the downloads of this run.
        val download = DownloadedTorrent("dl", "Fresh", "magnet:dl", "", listOf(bravo, alpha))
        store(download)
        // Reflection sets the activity view model's private _downloads flow, since the test starts
        // no real download.
        @Suppress("UNCHECKED_CAST")
        (TorrentDownloadViewModel::class.java.getDeclaredField("_downloads").apply { isAccessible = true }
            .get(rule.activity.downloadViewModel) as MutableStateFlow<List<DownloadedTorrent>>).value = listOf(download)
        // The download's own row comes first, then the stored files by title: Alpha, Bravo,
        // charlie.
        rule.waitUntil(5000) { rows() == listOf("Fresh", "z.flac", "b.mp3", "a.wav") }

        rule.onNodeWithContentDescription("Play Fresh").performClick()
        rule.waitForIdle()
        // Playing a download queues its files in the download's order, bravo then alpha, and
        // starts with the first.
        assertEquals("b.mp3", AudioController.currentAudioFile.value?.id)
        assertEquals(listOf("b.mp3", "z.flac"), AudioController.playlist.map { it.id })

        // Removing the download also deletes its files' records; a.wav, stored under another
        // torrent, stays.
        rule.onNodeWithContentDescription("Remove Fresh").performClick()
        rule.waitUntil(5000) { rows() == listOf("a.wav") }
        assertEquals(listOf("a.wav"), stored())
    }

    @Test fun filterAndSortRules() {
        fun f(name: String, title: String?, artist: String?, size: Long) =
            AudioFile(id = name, fileName = name, filePath = "/m/$name", title = title, artist = artist, size = size)
        // Extensions differ in case, one name has no extension and one has a double suffix. Titles
        // and artists are missing or differ in case, and two sizes tie.
        val files = listOf(f("A.MP3", "beta", "Zed", 5), f("b.Flac", null, null, 9), f("c.mp3.wav", "Alpha", "amy", 1),
            f("noext", "Gamma", "Bob", 7), f("e.flac", "delta", "bob", 7))
        fun names(filter: LibraryFilterOption, sort: LibrarySortOption) = libraryView(files, filter, sort).map { it.fileName }
        // the extension decides, whatever its case; OTHER is every file neither MP3 nor FLAC
        assertEquals(listOf("A.MP3"), names(LibraryFilterOption.MP3, LibrarySortOption.FILE_NAME))
        assertEquals(listOf("b.Flac", "e.flac"), names(LibraryFilterOption.FLAC, LibrarySortOption.FILE_NAME))
        assertEquals(listOf("c.mp3.wav", "noext"), names(LibraryFilterOption.OTHER, LibrarySortOption.FILE_NAME))
        // case is ignored; a missing title sorts by file name, a missing artist first; ties keep their order
        assertEquals(listOf("c.mp3.wav", "b.Flac", "A.MP3", "e.flac", "noext"), names(LibraryFilterOption.ALL, LibrarySortOption.TITLE))
        // Artists compare as null, amy, Bob, bob, Zed. Bob and bob tie, so noext stays ahead of
        // e.flac as in the input.
        assertEquals(listOf("b.Flac", "c.mp3.wav", "noext", "e.flac", "A.MP3"), names(LibraryFilterOption.ALL, LibrarySortOption.ARTIST))
        // Sizes go from largest to smallest: 9, 7, 7, 5, 1. The two 7s keep their input order.
        assertEquals(listOf("b.Flac", "noext", "e.flac", "A.MP3", "c.mp3.wav"), names(LibraryFilterOption.ALL, LibrarySortOption.SIZE))
    }
}
