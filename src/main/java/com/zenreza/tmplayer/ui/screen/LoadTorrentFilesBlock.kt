/*
 * Loads a torrent's audio file list once, as a suspend function object, and reports loading,
 * failure and the result through Compose states shared with the caller.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class LoadTorrentFilesBlock(
    private val torrentFiles: MutableState<List<AudioFile>>,
    private val isLoadingFiles: MutableState<Boolean>,
    private val loadError: MutableState<Boolean>,
    private val loadAttempt: MutableState<Int>,
    private val streamingService: TorrentStreamingService,
    private val result: TorrentResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Once a list is present nothing is fetched again; a retry only refetches while the list
        // is still empty.
        if (torrentFiles.value.isNotEmpty()) return
        isLoadingFiles.value = true
        loadError.value = false
        // Short pause before a retry
        if (loadAttempt.value > 0) delay(200)
        // The fetch runs on the IO dispatcher, and if it takes longer than 20 seconds,
        // withTimeoutOrNull gives null instead of throwing.
        val loaded = withContext(Dispatchers.IO) {
            withTimeoutOrNull(20_000) {
                streamingService.getTorrentFiles(result)
            }
        }
        isLoadingFiles.value = false
        // A timeout and an empty list both set the error flag; loadAttempt is only read here, so
        // the caller must raise it to get the retry pause.
        if (loaded.isNullOrEmpty()) {
            loadError.value = true
        } else {
            torrentFiles.value = loaded
        }
    }
}
