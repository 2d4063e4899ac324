/*
 * Callback that starts a downloaded torrent's playback from its first audio file, handing the
 * torrent's full file list to AudioController.
 */
package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.ui.player.AudioController

internal class PlayTorrentAction(
    private val torrent: DownloadedTorrent,
) : Function0<Unit> {

    override fun invoke() {
        // first() throws NoSuchElementException if the torrent has no audio files.
        AudioController.playAudio(torrent.audioFiles.first(), torrent.audioFiles)
    }
}
