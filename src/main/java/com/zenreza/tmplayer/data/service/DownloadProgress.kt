/*
 * Models the states a torrent download reports: a start marker, repeated progress snapshots with
 * rates and peer count, a finished torrent, or an error message.
 */
package com.zenreza.tmplayer.data.service

import com.zenreza.tmplayer.data.model.DownloadedTorrent

sealed class DownloadProgress {
    object Started : DownloadProgress()

    data class Progress(
        val progress: Float,
        val downloadRate: Int,
        val uploadRate: Int,
        val numPeers: Int,
    ) : DownloadProgress()

    data class Completed(
        val torrent: DownloadedTorrent,
    ) : DownloadProgress()

    data class Error(
        val message: String,
    ) : DownloadProgress()
}
