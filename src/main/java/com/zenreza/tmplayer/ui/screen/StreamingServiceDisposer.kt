/*
 * Cleanup result for a Compose DisposableEffect: when the effect leaves composition, it shuts down
 * whatever streaming service the shared state holds at that moment, and does nothing if it holds
 * null.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.data.service.TorrentStreamingService

class StreamingServiceDisposer(
    private val streamingService: MutableState<TorrentStreamingService?>
) : DisposableEffectResult {
    override fun dispose() {
        streamingService.value?.shutdown()
    }
}
