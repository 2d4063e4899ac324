package com.zenreza.tmplayer.data.model

/**
 * size is the text the source shows (for example "12.3 MB"). magnetLink may also be a local
 * .torrent path.
 */
data class TorrentResult(
    val title: String,
    val magnetLink: String,
    val size: String,
    val seeders: Int,
    val leechers: Int,
    val source: TorrentSource
)

enum class TorrentSource {
    PIRATE_BAY, NYAA, _1337X
}

data class SearchQuery(val query: String)
