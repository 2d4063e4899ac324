/*
 * Returns the libtorrent status snapshot for a torrent handle by calling its status method.
 */
package com.zenreza.tmplayer.data.service

import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentStatus

// ======================================
// Function to fetch torrent status
// ======================================
internal fun fetchStatus(handle: TorrentHandle): TorrentStatus {
    return handle.status()
}
