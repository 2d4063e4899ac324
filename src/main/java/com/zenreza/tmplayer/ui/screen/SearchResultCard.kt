/*
 * Draws one torrent search result as a card and keeps its own UI state: whether it is expanded,
 * the file list loaded for it, and the load status. Streaming state is shared: every card reads
 * the same StreamState and shows stream status only when the active key equals its magnet link.
 * Download progress comes from the view model's map. A whole torrent's entry is keyed by its
 * magnet link, and a single file's by the magnet link, an underscore and the file index, so the
 * card and each file row find their own entries. Expanding the card lists its files in a
 * LaunchedEffect, which Retry runs again by bumping a counter.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.service.DownloadProgress
import com.zenreza.tmplayer.data.service.StreamingProgress
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Uses 1024-based units with one decimal: 1536 gives "1.5 KB", 1048576 gives "1.0 MB" and 1023
 * gives "1023 B". format uses the default locale, so the decimal separator follows it.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * One search result: what it is, stream and download actions, its stream's status, its
 * download's progress, and, expanded, its audio files.
 */
@Composable
internal fun SearchResultCard(
    result: TorrentResult,
    streamingService: MutableState<TorrentStreamingService?>,
    stream: StreamState,
    streamAction: (TorrentResult, Int) -> Unit,
    scope: CoroutineScope,
    downloadViewModel: TorrentDownloadViewModel,
) {
    // These values are remembered per card. The list keys cards by magnet link, so this state
    // follows its result when the results change.
    val isExpanded = remember { mutableStateOf(false) }
    val torrentFiles = remember { mutableStateOf<List<AudioFile>>(emptyList()) }
    val isLoadingFiles = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf(false) }
    // Retry increments this counter, which gives the LaunchedEffect below a new key and so
    // restarts the file listing.
    val loadAttempt = remember { mutableIntStateOf(0) }
    val downloads = downloadViewModel.downloadProgress.collectAsState()

    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(result.title, style = MaterialTheme.typography.titleSmall)
            // trimStart drops any leading underscores from the source's enum name before it is
            // shown.
            Text(
                "${result.size} • ${result.seeders} seeders • ${result.leechers} leechers • ${result.source.name.trimStart('_')}",
                style = MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stream is disabled when the streaming service could not be created.
                TextButton(onClick = { stream.streamWhole(result, scope) }, enabled = streamingService.value != null) { Text("Stream") }
                TextButton(onClick = { downloadViewModel.downloadTorrent(result) }) { Text("Download") }
                IconButton(onClick = { isExpanded.value = !isExpanded.value }) { ExpandIcon(isExpanded)() }
            }
            // The whole-torrent download is looked up by the bare magnet link; with no entry,
            // DownloadStatus draws nothing.
            DownloadStatus(downloads.value[result.magnetLink]) { downloadViewModel.stopDownload(result.magnetLink) }

            // Only the card whose magnet link is the active key shows stream status; an Error
            // event replaces the status content with its message.
            if (stream.activeKey.value == result.magnetLink) {
                (stream.progress.value as? StreamingProgress.Error)?.let {
                    Text("Stream failed: ${it.message}", color = MaterialTheme.colorScheme.error)
                } ?: StreamStatusContent(stream.progress, stream.job, stream.streamId, streamingService, stream.isLoading, stream.activeKey)
            }

            if (isExpanded.value) {
                val service = streamingService.value
                if (service == null) {
                    Text("File lists need libtorrent, which this machine lacks.")
                } else {
                    // The effect runs when the expanded block enters the composition and again
                    // whenever loadAttempt changes. Collapsing the card cancels it, and expanding
                    // again runs it anew.
                    LaunchedEffect(loadAttempt.intValue) {
                        LoadTorrentFilesBlock(torrentFiles, isLoadingFiles, loadError, loadAttempt, service, result)(this)
                    }
                }
                when {
                    // Loading takes priority over an error. With neither, nothing is drawn here,
                    // and the rows below show the last loaded list.
                    isLoadingFiles.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                        Text("Loading files...")
                    }
                    loadError.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Could not list the files.", modifier = Modifier.weight(1f))
                        TextButton(onClick = { loadAttempt.intValue++ }) { Text("Retry") }
                    }
                }
                torrentFiles.value.forEach { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(file.fileName, maxLines = 1)
                            Text(formatBytes(file.size), style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = StreamFileAction(file, streamAction, result)) {
                            Icon(Icons.Default.PlayCircle, contentDescription = "Stream ${file.fileName}")
                        }
                        // A file without an index cannot be downloaded on its own, so the click
                        // does nothing for it.
                        IconButton(onClick = { file.fileIndex?.let { downloadViewModel.downloadSingleFile(result, it) } }) {
                            Icon(Icons.Default.Download, contentDescription = "Download ${file.fileName}")
                        }
                    }
                    // A single-file entry is keyed by the magnet link, an underscore and the index
                    // (index 3 gives the magnet link followed by "_3"), and Stop uses the same
                    // key.
                    file.fileIndex?.let { idx ->
                        DownloadStatus(downloads.value["${result.magnetLink}_$idx"]) { downloadViewModel.stopDownload("${result.magnetLink}_$idx") }
                    }
                }
            }
        }
    }
}

/** A running download: how far it has come, and Stop. */
@Composable
private fun DownloadStatus(progress: DownloadProgress?, onStop: () -> Unit) {
    // Nothing is drawn when no download is tracked under the key.
    progress ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            if (progress is DownloadProgress.Progress) {
                // The fraction is scaled to a whole percent and truncated: 0.457 gives 45.
                val pct = (progress.progress * 100).toInt()
                LinearProgressIndicator(progress = PercentProgress(pct), modifier = Modifier.fillMaxWidth())
                Text("Downloading $pct% • ${progress.downloadRate.formatSpeed()} • ${progress.numPeers} peers", style = MaterialTheme.typography.bodySmall)
            } else {
                // Any DownloadProgress other than Progress is shown as starting.
                Text("Starting download...", style = MaterialTheme.typography.bodySmall)
            }
        }
        TextButton(onClick = onStop) { Text("Stop") }
    }
}
