/*
 * Models the events of streaming a torrent: a start, found audio files, a ready stream, progress
 * snapshots, completion or an error.
 */
package com.zenreza.tmplayer.data.service

import com.zenreza.tmplayer.data.model.AudioFile

sealed class StreamingProgress {
    object Started : StreamingProgress()
    
    data class FilesFound(val audioFiles: List<AudioFile>) : StreamingProgress()
    
    data class Ready(val torrentStream: TorrentStream) : StreamingProgress()

    /**
     * bufferedProgress and audioFiles default to 0 and an empty list, so a snapshot can leave them
     * out.
     */
    data class Progress(
        val overallProgress: Float,
        val downloadSpeed: Int,
        val peers: Int,
        val streamId: String,
        val bufferedProgress: Float = 0f,
        val audioFiles: List<AudioFile> = emptyList()
    ) : StreamingProgress()

    data class Completed(val streamId: String) : StreamingProgress()

    data class Error(val message: String) : StreamingProgress()
}
