package com.zenreza.tmplayer.data.model

/**
 * One audio file of the library, a playlist, a torrent's file list or a stream. fileIndex is the
 * file's index inside its torrent, when known; streamId names the stream that wrote the file.
 */
data class AudioFile(
    val id: String = "",
    val fileName: String,
    val filePath: String,
    val size: Long = 0L,
    val duration: Long = 0L,
    val artist: String? = null,
    val title: String? = null,
    val album: String? = null,
    val torrentId: String = "",
    val torrentName: String? = null,
    val fileIndex: Int? = null,
    val streamId: String? = null
)
