/*
 * Renders one downloaded-torrent row in a lazy list from the item at the given index, with play
 * and remove callbacks built as action objects.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel

class DownloadedTorrentItemContent(
    private val items: List<Any>,
    private val downloadViewModel: TorrentDownloadViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a DownloadedTorrent,
        // and an out-of-range index throws before that.
        val torrent = items[index] as DownloadedTorrent
        DownloadedTorrentItem(
            torrent = torrent,
            onPlayClick = PlayTorrentAction(torrent),
            onRemoveClick = RemoveTorrentAction(
                downloadViewModel,
                torrent,
            ),
        )
    }
}
