/*
 * Draws one row in a lazy list of torrent audio files and decides whether that file is playable
 * yet. Readiness comes from how many bytes of the file are on disk. A ready row shows a music
 * icon; a row that is not ready shows an hourglass and a progress bar. The click handler receives
 * the shared screen state and the coroutine scope, so a click can change what is streaming. The
 * file length is not observed Compose state, so a row only updates when something else recomposes
 * it.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the Card's onClick from this row's readiness and the shared screen state, creating a new
 * handler on every composition.
 */
private fun streamCardClick(
    isReady: Boolean,
    filesToSelect: List<AudioFile>,
    playlistViewModel: PlaylistViewModel,
    audioFile: AudioFile,
    activeStreamResult: MutableState<TorrentResult?>,
    currentStreamId: MutableState<String?>,
    streamingService: MutableState<TorrentStreamingService?>,
    scope: CoroutineScope,
    showFileSelector: MutableState<Boolean>
): () -> Unit {
    // The card's click is FileSelectorConfirm: it saves the ready files, plays this one and keeps
    // its stream going.
    return FileSelectorConfirm(isReady, filesToSelect, playlistViewModel, audioFile, activeStreamResult, currentStreamId, streamingService, scope, showFileSelector)
}

/**
 * Holds the list and the shared screen state so that invoke can serve as the item content for each
 * index; filesToSelect is only passed on to the click handler.
 */
class TorrentSearchItem(
    private val items: List<AudioFile>,
    private val filesToSelect: List<AudioFile>,
    private val playlistViewModel: PlaylistViewModel,
    private val activeStreamResult: MutableState<TorrentResult?>,
    private val currentStreamId: MutableState<String?>,
    private val streamingService: MutableState<TorrentStreamingService?>,
    private val scope: CoroutineScope,
    private val showFileSelector: MutableState<Boolean>,
) {
    /**
     * The index must be within items, otherwise items[index] throws.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val audioFile = items[index]
        // The file's length on disk drives both readiness and progress, and a missing file reports
        // length 0.
        val file = File(audioFile.filePath)
        // Worked cases: an 8 MB file gives 0.8 MB, which is raised to 2 MB. A 200 MB file gives 20
        // MB, which is capped at 10 MB. A 1 MB file gives 2 MB, which is then cut to 1 MB, so the
        // whole file is needed.
        val MIN_DOWNLOAD = 2 * 1024 * 1024L  // 2 MB
        val MAX_DOWNLOAD = 10 * 1024 * 1024L // 10 MB
        // A file is playable once 10% of it, clamped to 2..10 MB and at most the whole file, is on
        // disk
        val threshold = (audioFile.size * 10 / 100).coerceIn(MIN_DOWNLOAD, MAX_DOWNLOAD).coerceAtMost(audioFile.size)
        // The exists check covers a file that has not been created yet. A size of 0 makes the
        // threshold 0, so any existing file counts as ready.
        val isReady = file.exists() && file.length() >= threshold

        Card(
            onClick = streamCardClick(isReady, filesToSelect, playlistViewModel, audioFile, activeStreamResult, currentStreamId, streamingService, scope, showFileSelector),
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and tint switch together on readiness.
                Icon(
                    imageVector = if (isReady) Icons.Filled.MusicNote
                    else Icons.Filled.HourglassEmpty,
                    contentDescription = null,
                    tint = if (isReady) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the rest of the row after the icon and spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = audioFile.fileName,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1
                    )
                    audioFile.artist?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (!isReady) {
                        // The share of bytes on disk is capped at 99 so a row that is not ready
                        // never shows 100; for example, 3 MB of 40 MB gives 7. A size of 0 yields
                        // 0, which avoids dividing by zero.
                        val progressPercent = if (audioFile.size > 0) {
                            ((file.length() * 100) / audioFile.size).toInt().coerceIn(0, 99)
                        } else 0
                        // progress expects a fraction from 0 to 1, so the percent is divided by
                        // 100.
                        LinearProgressIndicator(
                            progress = { progressPercent / 100f },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                        )
                        Text(
                            text = "Downloading... ${progressPercent}%",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline
                        )
                    }
                }
            }
        }
    }
}
