package com.zenreza.tmplayer.data.service

import com.zenreza.tmplayer.data.model.TorrentResult
import java.io.File
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/**
 * Resolves a TorrentHandle from a TorrentResult by fetching the magnet link or loading
 * the torrent file. Returns null if the magnet fetch yields no data or the file does not exist.
 */
internal fun resolveTorrentHandle(
    torrentResult: TorrentResult,
    sess: SessionManager,
    torrentDir: File
): TorrentHandle? {
    if (torrentResult.magnetLink.startsWith("magnet:")) {
        // Waits up to 60 seconds for magnet metadata; a null result falls through to return null.
        val torrentInfo = sess.fetchMagnet(torrentResult.magnetLink, 60, torrentDir)
        torrentInfo?.let { data ->
            val info = TorrentInfo(data)
            sess.download(info, torrentDir)
            // Looks up the handle the session created for this torrent by its info hash.
            return sess.find(info.infoHash())
        }
    } else {
        // Any link without the magnet prefix is treated as a path to a local torrent file.
        val torrentFile = File(torrentResult.magnetLink)
        if (torrentFile.exists()) {
            val info = TorrentInfo(torrentFile)
            sess.download(info, torrentDir)
            return sess.find(info.infoHash())
        }
    }
    return null
}
