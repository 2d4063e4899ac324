/*
 * Groups a stream's identity, magnet link and audio files with the libtorrent4j handle and torrent
 * metadata, which both default to null.
 */
package com.zenreza.tmplayer.data.service

import com.zenreza.tmplayer.data.model.AudioFile

import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

data class TorrentStream(
    val streamId: String,
    val title: String,
    val magnetLink: String,
    val audioFiles: List<AudioFile>,
    val handle: TorrentHandle? = null,
    val torrentInfo: TorrentInfo? = null
)
