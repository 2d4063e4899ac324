package com.zenreza.tmplayer.data.model

data class DownloadedTorrent(
    val id: String,
    val title: String,
    val magnetLink: String,
    val torrentPath: String,
    val audioFiles: List<AudioFile>
)
