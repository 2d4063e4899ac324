/*
 * Declares a torrent search contract that turns a SearchQuery into a stream of result lists.
 */
package com.zenreza.tmplayer.data.repository

import com.zenreza.tmplayer.data.model.SearchQuery
import com.zenreza.tmplayer.data.model.TorrentResult

import kotlinx.coroutines.flow.Flow

interface TorrentSearchRepository {

    fun searchTorrents(query: SearchQuery): Flow<List<TorrentResult>>
}
