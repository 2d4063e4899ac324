/*
 * Shows a card body whose spinner and captions follow the current StreamingProgress value, plus a
 * Cancel button that ends the stream. All state lives in MutableState holders owned by the caller.
 * Reading currentStreamProgress.value here recomposes the column whenever a new progress value is
 * stored. Cancel writes to those same holders, so the caller's other UI resets with it.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenreza.tmplayer.data.service.StreamingProgress
import com.zenreza.tmplayer.data.service.TorrentStreamingService

import kotlinx.coroutines.Job

/**
 * Card content shown while a torrent stream is being prepared, with a button that cancels it.
 */
@Composable
internal fun ColumnScope.StreamStatusContent(
    currentStreamProgress: MutableState<StreamingProgress?>,
    streamJob: MutableState<Job?>,
    currentStreamId: MutableState<String?>,
    streamingService: MutableState<TorrentStreamingService?>,
    isLoading: MutableState<Boolean>,
    activeStreamKey: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val progress = currentStreamProgress.value
        val isReady = progress is StreamingProgress.Ready

        when (progress) {
            is StreamingProgress.Started -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Preparing stream...")
                Spacer(modifier = Modifier.height(4.dp))
                Text("Connecting to peers", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            is StreamingProgress.Progress -> {
                // The fraction is clamped to 0..1 before it is drawn, so an out-of-range value
                // from the service cannot overfill the ring; 0.427 draws 42.7% of the arc.
                CircularProgressIndicator(progress = { progress.overallProgress.coerceIn(0f, 1f) })
                Spacer(modifier = Modifier.height(16.dp))
                // The percentage comes from toInt(), which truncates: 0.427 gives 42.7, which
                // shows as 42%.
                Text(if (isReady) "Downloading while playing..." else "Streaming... ${(progress.overallProgress * 100).toInt()}%")
                Spacer(modifier = Modifier.height(4.dp))
                Text("${progress.downloadSpeed.formatSpeed()} | ${progress.peers} peers", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            is StreamingProgress.Ready -> {
                CircularProgressIndicator() // Show spinner while downloading
                Spacer(modifier = Modifier.height(16.dp))
                Text("Playing while downloading...")
                Spacer(modifier = Modifier.height(4.dp))
                Text("Download continuing in background", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            else -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Preparing stream...")
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The job is cancelled and the service stream is stopped by its id before currentStreamId
        // is cleared. If the id were nulled first, stopStream would never be called. Clearing
        // currentStreamProgress returns this view to the fallback branch.
        TextButton(onClick = {
            streamJob.value?.cancel()
            currentStreamId.value?.let { streamingService.value?.stopStream(it) }
            isLoading.value = false
            activeStreamKey.value = null
            currentStreamProgress.value = null
            currentStreamId.value = null
        }) { Text("Cancel") }
    }
}
