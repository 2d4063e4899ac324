package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.service.StreamingProgress
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes each event of a single-file stream into the screen's state. On Ready the stream's files
 * are saved to the library and its first file plays; loading ends on Ready and on Error.
 */
class StreamProgressCollector(
    private val playlistViewModel: PlaylistViewModel,
    private val result: TorrentResult,
    private val currentStreamProgress: MutableState<StreamingProgress?>,
    private val currentStreamId: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
) : FlowCollector<StreamingProgress> {
    override suspend fun emit(value: StreamingProgress) {
        when (value) {
            is StreamingProgress.Ready -> {
                currentStreamProgress.value = value
                currentStreamId.value = value.torrentStream.streamId
                isLoading.value = false
                value.torrentStream.audioFiles.firstOrNull()?.let {
                    SaveAndPlayCallback(playlistViewModel, result)(value.torrentStream.audioFiles, it)
                }
            }
            is StreamingProgress.Error -> {
                currentStreamProgress.value = value
                isLoading.value = false
            }
            // After Ready the status keeps saying that playback goes on while downloading.
            is StreamingProgress.Progress, is StreamingProgress.Completed ->
                if (currentStreamProgress.value !is StreamingProgress.Ready) currentStreamProgress.value = value
            else -> currentStreamProgress.value = value
        }
    }
}
