/*
 * Click handler that streams one audio file by passing the torrent and the file's index to the
 * callback.
 */
package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult

internal class StreamFileAction(
    private val audioFile: AudioFile,
    private val onStreamFile: (TorrentResult, Int) -> Unit,
    private val result: TorrentResult
) : () -> Unit {
    override fun invoke() {
        // A file with no index streams nothing.
        val fileIndex = audioFile.fileIndex ?: return
        onStreamFile(result, fileIndex)
    }
}
