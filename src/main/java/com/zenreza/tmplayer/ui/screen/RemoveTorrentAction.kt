/*
 * Callback that asks the download view model to remove a downloaded torrent.
 */
package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel

internal class RemoveTorrentAction(
    private val downloadViewModel: TorrentDownloadViewModel,
    private val torrent: DownloadedTorrent,
) : Function0<Unit> {

    override fun invoke() {
        // The torrent is identified to the view model only by its magnet link.
        downloadViewModel.removeDownload(torrent.magnetLink)
    }
}
