/*
 * Limits a torrent's download to one file by giving it top priority and every other file IGNORE,
 * then returns the same handle.
 */
package com.zenreza.tmplayer.data.service

import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

// ═══════════════════════════════════════════════════
// FUNCIÓN: Priorizar archivo específico
// ═══════════════════════════════════════════════════
internal fun prioritizeFile(torrentInfo: TorrentInfo, fileIndex: Int, handle: TorrentHandle): TorrentHandle {
    val numFiles = torrentInfo.numFiles()
    // The array is sized to the file count, so a fileIndex outside 0 until numFiles throws on the
    // next line.
    val priorities = Array(numFiles) { Priority.IGNORE }
    priorities[fileIndex] = Priority.TOP_PRIORITY
    handle.prioritizeFiles(priorities)
    return handle
}
