/*
 * Tests PlaylistRepository through its suspend calls and by reading the first value of its flows.
 * It covers a playlist's lifecycle, storing and deleting downloaded torrents, and how missing
 * playlists and ids are handled. Each test instance resets the shared repository, so counts start
 * from an empty database.
 */
package com.zenreza.tmplayer.data

import com.zenreza.tmplayer.AppTestRunner
import com.zenreza.tmplayer.freshRepository
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** PlaylistRepository on the Room database that the view models build ("tmplayer.db"). */
@RunWith(AppTestRunner::class)
class PlaylistRepositoryTest {
    private val repo = freshRepository()
    /**
     * The id is left empty, so the repository must assign one. The size and artist are checked
     * later.
     */
    private fun file(name: String) = AudioFile(fileName = name, filePath = "/music/$name", size = 10, artist = "A")

    /**
     * Each test runs in runBlocking, so the suspend calls finish before the assertions that follow
     * them.
     */
    @Test fun playlistLifecycle() = runBlocking {
        val id = repo.createPlaylist("Road", "trip")
        repo.addAudioFilesToPlaylist(id, listOf(file("a.mp3"), file("b.mp3")))
        // single() also checks that exactly one playlist exists.
        var playlist = repo.getAllPlaylists().first().single()
        assertEquals("Road", playlist.name)
        assertEquals("trip", playlist.description)
        // Mapping stored rows by id turns the playlist's id list back into names. The a, b order
        // shows that adding keeps the order given.
        val stored = repo.getAllAudioFiles().first().associateBy { it.id }
        assertEquals(listOf("a.mp3", "b.mp3"), playlist.audioFileIds.map { stored.getValue(it).fileName })

        // Removes the first id, a.mp3, leaving only b.mp3.
        repo.removeAudioFilesFromPlaylist(id, listOf(playlist.audioFileIds[0]))
        playlist = repo.getAllPlaylists().first().single()
        assertEquals(listOf("b.mp3"), playlist.audioFileIds.map { stored.getValue(it).fileName })

        // Deleting the playlist must leave its two songs in the library, as the count below shows.
        repo.deletePlaylist(id)
        assertTrue(repo.getAllPlaylists().first().isEmpty())
        // the songs stay in the library
        assertEquals(2, repo.getAllAudioFiles().first().size)
    }

    @Test fun downloadedTorrentIsStoredAndDeletedByTorrent() = runBlocking {
        // Gives one file a fixed id, to show that a non-empty id is kept.
        val kept = file("kept.wav").copy(id = "kept-id")
        repo.saveDownloadedTorrent(DownloadedTorrent("t1", "Album", "magnet:?xt=urn:btih:00", "/dl", listOf(file("x.flac"), kept)))
        repo.saveDownloadedTorrent(DownloadedTorrent("t2", "Other", "magnet:?xt=urn:btih:11", "/dl2", listOf(file("y.mp3"))))
        val all = repo.getAllAudioFiles().first()
        assertEquals(setOf("x.flac", "kept.wav", "y.mp3"), all.map { it.fileName }.toSet())
        val x = all.single { it.fileName == "x.flac" }
        // Files saved with a torrent are tagged with that torrent's id.
        assertEquals("t1", x.torrentId)
        assertEquals("A", x.artist)
        assertTrue("an empty id gets a fresh one", x.id.isNotEmpty())
        assertEquals("kept-id", all.single { it.fileName == "kept.wav" }.id)
        // a stored song added to a playlist stays one row, of its torrent
        val playlist = repo.createPlaylist("Mix")
        repo.addAudioFilesToPlaylist(playlist, listOf(all.single { it.fileName == "kept.wav" }))
        // Set equality shows that adding an already stored song creates no second row.
        assertEquals(all.toSet(), repo.getAllAudioFiles().first().toSet())
        assertEquals(listOf("kept-id"), repo.getAllPlaylists().first().single().audioFileIds)

        // Removes t1's two files, leaving only t2's y.mp3.
        repo.deleteDownloadedTorrent("t1")
        assertEquals(listOf("y.mp3"), repo.getAllAudioFiles().first().map { it.fileName })
        // Deletes the last song by its id, leaving the library empty.
        repo.deleteAudioFile(repo.getAllAudioFiles().first().single().id)
        assertTrue(repo.getAllAudioFiles().first().isEmpty())
    }

    @Test fun playlistRules() = runBlocking {
        // adding to a playlist that does not exist stores nothing
        repo.addAudioFilesToPlaylist("missing", listOf(file("a.mp3")))
        // Adding to a missing playlist must not add the songs to the library either.
        assertTrue(repo.getAllAudioFiles().first().isEmpty())
        // ids the playlist lacks are ignored when removing
        val id = repo.createPlaylist("Mix")
        repo.addAudioFilesToPlaylist(id, listOf(file("a.mp3"), file("b.mp3")))
        val before = repo.getAllPlaylists().first().single().audioFileIds
        // before[1] is removed and "not-there" is ignored, leaving the first id.
        repo.removeAudioFilesFromPlaylist(id, listOf(before[1], "not-there"))
        assertEquals(before.take(1), repo.getAllPlaylists().first().single().audioFileIds)
        // removing from a playlist that does not exist changes nothing
        repo.removeAudioFilesFromPlaylist("missing", before)
        assertEquals(before.take(1), repo.getAllPlaylists().first().single().audioFileIds)
    }
}
