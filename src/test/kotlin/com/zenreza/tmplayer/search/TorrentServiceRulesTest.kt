/*
 * Checks the torrent streaming and download services against .torrent files written to disk and
 * against LocalSwarm seeds running on this machine. Each test makes its own service objects and
 * collects their flows with runBlocking until a Ready, Completed or Error value appears. It then
 * compares what the services report, or the bytes they wrote, with the swarm's metadata and seeded
 * files. Every test calls shutdown on its services in a finally block, so a failed assertion still
 * closes their sessions. assumeLibtorrent runs before each test.
 */
package com.zenreza.tmplayer.search

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenreza.tmplayer.AppTestRunner
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.model.TorrentSource
import com.zenreza.tmplayer.data.service.DownloadProgress
import com.zenreza.tmplayer.data.service.StreamingProgress
import com.zenreza.tmplayer.data.service.TorrentDownloadService
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.Priority

/**
 * The torrent services' rules: file lists of a .torrent, errors of bad sources, and, against a
 * swarm on this machine, when streams and downloads are ready and what stays in the session.
 */
@RunWith(AppTestRunner::class)
class TorrentServiceRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Only the link differs between calls, and here it is always a local path; title, size and
     * counts are fixed placeholders the tests never check.
     */
    private fun result(link: String) = TorrentResult("T", link, "1 MB", 1, 0, TorrentSource.NYAA)
    /**
     * An Error value also ends the wait, but the cast to Ready then throws ClassCastException, so
     * a failed stream fails the test at once instead of waiting for values that never come.
     */
    private suspend fun ready(flow: Flow<StreamingProgress>) =
        (flow.first { it is StreamingProgress.Ready || it is StreamingProgress.Error } as StreamingProgress.Ready).torrentStream
    /** Two tracks of 2.7 MB, seeded at 400 kB a second. */
    private fun slowSwarm() = LocalSwarm("Slow", listOf("01 a.wav", "02 b.wav"), uploadLimit = 400_000)
    /**
     * Maps a path the service reports back to the seed's copy: swarm.dir, then a folder named
     * after the swarm, then the file's base name, so any download directory the service picks
     * still finds the original bytes.
     */
    private fun seeded(swarm: LocalSwarm, file: String) = File(swarm.dir, "${swarm.name}/${File(file).name}").readBytes()

    @Before fun native() = assumeLibtorrent()

    /**
     * The test expects non-audio entries to be left out, each file's torrent index and byte size
     * to be kept, and a second lookup of the same source to be answered after the file is gone.
     */
    @Test fun aTorrentFilesAudioIsListedWithIndexAndSizeAndCached() {
        LocalSwarm("Album", listOf("b.wav", "a.flac.wav"), seconds = 1.0).use { swarm ->
            File(swarm.dir, "Album/notes.txt").writeText("not audio")
            // The torrent's metadata is bencoded, the form a .torrent file holds, so the service
            // reads the same info the swarm seeds.
            val torrent = File(swarm.dir, "album.torrent").apply { writeBytes(swarm.info.bencode()) }
            val service = TorrentStreamingService(context)
            try {
                val files = service.getTorrentFiles(result(torrent.path))
                // The filter checks only the final suffix, so "a.flac.wav" counts as audio while
                // notes.txt does not.
                val expected = (0 until swarm.info.numFiles()).filter { swarm.info.files().fileName(it).endsWith(".wav") }
                assertEquals(expected, files.map { it.fileIndex })
                assertEquals(expected.map { swarm.info.files().fileSize(it) }, files.map { it.size })
                // With the file deleted, an equal answer can only come from what the first call
                // kept.
                torrent.delete()
                assertEquals(files, service.getTorrentFiles(result(torrent.path)))
                // An unknown path yields an empty list rather than an exception.
                assertEquals(emptyList<Any>(), service.getTorrentFiles(result("/no/such.torrent")))
            } finally {
                service.shutdown()
            }
        }
    }

    @Test fun badSourcesEndInErrors() {
        val streaming = TorrentStreamingService(context)
        val downloads = TorrentDownloadService(context)
        try { runBlocking {
            val missing = result("/no/such.torrent")
            // Each call starts a new run of the flow, which is why the same source is collected
            // more than once. Started comes first even though the file is missing, so the source
            // is checked only after that value.
            assertEquals(StreamingProgress.Started, streaming.streamSingleFile(missing, 0).toList().first())
            assert(streaming.streamSingleFile(missing, 0).toList().last() is StreamingProgress.Error)
            assert(streaming.streamTorrent(missing).toList().last() is StreamingProgress.Error)
            // An unknown stream id gives exactly one value, the error, with no Started before it.
            assertEquals(StreamingProgress.Error("Stream not found"), streaming.streamSpecificFile("none", 0).toList().single())
            // Two errors follow Started: one for the source and one for the handle, so
            // downloadTorrent keeps going after the first error.
            assertEquals(
                listOf(DownloadProgress.Started, DownloadProgress.Error("Invalid torrent source"), DownloadProgress.Error("Failed to get torrent handle")),
                downloads.downloadTorrent(missing).toList()
            )
            assertEquals(DownloadProgress.Error("Invalid torrent source"), downloads.downloadSingleFile(missing, 0).toList().last())
        } } finally {
            streaming.shutdown()
            downloads.shutdown()
        }
    }

    @Test fun aDownloadCompletesWithWholeFiles() = slowSwarm().use { swarm ->
        val downloads = TorrentDownloadService(context)
        try { runBlocking {
            // Collection stops at the first terminal value; an Error makes the cast on the next
            // line throw.
            val done = downloads.downloadTorrent(result(swarm.torrentFile().path)).first { it is DownloadProgress.Completed || it is DownloadProgress.Error }
            val files = (done as DownloadProgress.Completed).torrent.audioFiles
            assertEquals(2, files.size)
            // Every byte of both tracks must match the seed, not only the start.
            files.forEach { assertArrayEquals(seeded(swarm, it.filePath), File(it.filePath).readBytes()) }
        } } finally { downloads.shutdown() }
    }

    @Test fun aWholeTorrentStreamIsReadyOnceAFilesStartIsDownloaded() = slowSwarm().use { swarm ->
        val service = TorrentStreamingService(context)
        try { runBlocking {
            // 2 shl 20 is 2,097,152 bytes (2 MiB), less than each 2.7 MB track. The check
            // therefore covers a file's start but not its whole length.
            val start = 2 shl 20
            val files = ready(service.streamTorrent(result(swarm.torrentFile().path))).audioFiles
            // copyOf pads a shorter array with zeros, so a local file with fewer than 2 MiB on
            // disk compares unequal. Only one of the files needs to match.
            assertTrue(files.any { seeded(swarm, it.filePath).copyOf(start).contentEquals(File(it.filePath).readBytes().copyOf(start)) })
        } } finally { service.shutdown() }
    }

    /**
     * The text file comes first in the torrent, so a file's index in the torrent and its position
     * among the stream's audio files differ by one.
     */
    @Test fun aChosenFileOfAStreamGetsTopPriority() = LocalSwarm("Mixed", listOf("00 notes.txt", "01 a.wav", "02 b.wav"), seconds = 1.0).use { swarm ->
        val service = TorrentStreamingService(context)
        try { runBlocking {
            val stream = ready(service.streamTorrent(result(swarm.torrentFile().path)))
            ready(service.streamSpecificFile(stream.streamId, 0))
            // The 0 passed to streamSpecificFile is read as the first entry of audioFiles. Its
            // name is mapped back to the torrent index, which is 1 here, before the priorities are
            // read.
            val chosen = (0 until swarm.info.numFiles()).single { swarm.info.files().fileName(it) == stream.audioFiles[0].fileName }
            assertEquals(Priority.TOP_PRIORITY, stream.handle!!.filePriorities()[chosen])
        } } finally { service.shutdown() }
    }

    @Test fun stoppingAStreamKeepsTheOthersAndAFailedOneLeavesTheSession() {
        LocalSwarm("One", listOf("a.wav"), seconds = 1.0).use { one -> LocalSwarm("Two", listOf("b.wav"), seconds = 1.0).use { two ->
            val service = TorrentStreamingService(context)
            try { runBlocking {
                // Each swarm holds one file, so index 0 is that file, and both streams run in the
                // same service at once.
                val (a, b) = listOf(one, two).map { ready(service.streamSingleFile(result(it.torrentFile().path), 0)) }
                service.stopStream(a.streamId)
                // Stopping a must not touch b: b's handle stays valid and only b's id remains
                // among the active streams.
                assertTrue(b.handle!!.isValid)
                assertEquals(setOf(b.streamId), service.getAllActiveStreams().keys)

                // a stream that fails takes its torrent out of the session, so streaming it again works
                val again = result(one.torrentFile().path)
                // Index 5 does not exist in a one-file torrent, so the stream ends in Error. The
                // next call with index 0 must then reach Ready for the same torrent.
                assertTrue(service.streamSingleFile(again, 5).toList().last() is StreamingProgress.Error)
                ready(service.streamSingleFile(again, 0))
            } } finally { service.shutdown() }
        } }
    }
}
