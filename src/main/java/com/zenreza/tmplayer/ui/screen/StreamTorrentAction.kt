/*
 * Starts streaming one file of a torrent result after stopping any stream already running. It
 * reads and writes shared Compose state for the job, stream id, service, loading flag, active key
 * and progress. It hands each item from the service's flow to a StreamProgressCollector, built
 * with the view model, the result and three of those states.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.service.StreamingProgress
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StreamTorrentAction(
    private val streamJobState: MutableState<Job?>,
    private val currentStreamIdState: MutableState<String?>,
    private val streamingServiceState: MutableState<TorrentStreamingService?>,
    private val isLoadingState: MutableState<Boolean>,
    private val activeStreamKeyState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val playlistViewModel: PlaylistViewModel,
    private val currentStreamProgressState: MutableState<StreamingProgress?>
) : (TorrentResult, Int) -> Unit {
    override fun invoke(res: TorrentResult, idx: Int) {
        // Cancelling the old job ends its collection, so it stops writing the shared progress
        // state.
        streamJobState.value?.cancel()
        // If there is no current id or no service, no stop call is made.
        currentStreamIdState.value?.let { streamingServiceState.value?.stopStream(it) }
        isLoadingState.value = true
        activeStreamKeyState.value = res.magnetLink
        // The previous job reference is only replaced when a service is available
        streamingServiceState.value?.let { service ->
            streamJobState.value = scope.launch {
                // Collection runs until the flow completes or the next invocation cancels this
                // job.
                service.streamSingleFile(res, idx).collect(
                    StreamProgressCollector(
                        playlistViewModel,
                        res,
                        currentStreamProgressState,
                        currentStreamIdState,
                        isLoadingState
                    )
                )
            }
        }
    }
}
