/*
 * Turns a result's magnetLink field into a session torrent handle. Values starting with "magnet:"
 * are fetched as magnet URIs, and anything else is read as a local torrent file path. Both paths
 * start the download with torrentDir as the save location and look the handle up by info hash,
 * returning null when no metadata is obtained.
 */
package com.zenreza.tmplayer.data.service

import com.zenreza.tmplayer.data.model.TorrentResult

import java.io.File

import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

// ═══════════════════════════════════════════════════
// FUNCIÓN DE SOPORTE: Resolver handle de torrent
// ═══════════════════════════════════════════════════
internal fun resolveTorrentHandle(
    torrentResult: TorrentResult,
    sess: SessionManager,
    torrentDir: File
): TorrentHandle? {
    return if (torrentResult.magnetLink.startsWith("magnet:")) {
        // Magnet link
        val data = sess.fetchMagnet(torrentResult.magnetLink, 60, torrentDir)
        if (data == null) return null
        val torrentInfo = TorrentInfo(data)
        sess.download(torrentInfo, torrentDir)
        sess.find(torrentInfo.infoHash())
    } else {
        // Archivo local
        val torrentFile = File(torrentResult.magnetLink)
        if (torrentFile.exists()) {
            val torrentInfo = TorrentInfo(torrentFile)
            sess.download(torrentInfo, torrentDir)
            sess.find(torrentInfo.infoHash())
        } else null
    }
}
