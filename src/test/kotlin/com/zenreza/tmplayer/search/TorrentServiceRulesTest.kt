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
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The torrent services' rules that need no peers: file lists of a .torrent, errors of bad sources. */
@RunWith(AppTestRunner::class)
class TorrentServiceRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun result(link: String) = TorrentResult("T", link, "1 MB", 1, 0, TorrentSource.NYAA)

    @Before fun native() = assumeLibtorrent()

    @Test fun aTorrentFilesAudioIsListedWithIndexAndSizeAndCached() {
        LocalSwarm("Album", listOf("b.wav", "a.flac.wav"), seconds = 1.0).use { swarm ->
            File(swarm.dir, "Album/notes.txt").writeText("not audio")
            val torrent = File(swarm.dir, "album.torrent").apply { writeBytes(swarm.info.bencode()) }
            val service = TorrentStreamingService(context)
            try {
                val files = service.getTorrentFiles(result(torrent.path))
                val expected = (0 until swarm.info.numFiles()).filter { swarm.info.files().fileName(it).endsWith(".wav") }
                assertEquals(expected, files.map { it.fileIndex })
                assertEquals(expected.map { swarm.info.files().fileSize(it) }, files.map { it.size })
                torrent.delete()
                assertEquals(files, service.getTorrentFiles(result(torrent.path)))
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
            assertEquals(StreamingProgress.Started, streaming.streamSingleFile(missing, 0).toList().first())
            assert(streaming.streamSingleFile(missing, 0).toList().last() is StreamingProgress.Error)
            assert(streaming.streamTorrent(missing).toList().last() is StreamingProgress.Error)
            assertEquals(StreamingProgress.Error("Stream not found"), streaming.streamSpecificFile("none", 0).toList().single())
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
}
