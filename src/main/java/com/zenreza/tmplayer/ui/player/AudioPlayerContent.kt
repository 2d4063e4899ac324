package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

private val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
private val sleepMinutes = listOf(15, 30, 45, 60)

/** Milliseconds as m:ss. */
internal fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/**
 * The full player: what plays, its position, and every control AudioController offers.
 */
@Composable
fun AudioPlayerContent(onDismiss: () -> Unit) {
    val file = AudioController.currentAudioFile.value
    val isPlaying = remember { derivedStateOf { AudioController.isPlaying } }
    val position = remember { derivedStateOf { AudioController.currentPosition } }
    val duration = remember { derivedStateOf { AudioController.duration } }
    val repeatMode = remember { derivedStateOf { AudioController.repeatMode } }
    val shuffle = remember { derivedStateOf { AudioController.shuffleEnabled } }
    val speed = remember { derivedStateOf { AudioController.playbackSpeed } }
    val queue = remember { derivedStateOf { AudioController.playlist } }
    val currentIndex = remember { derivedStateOf { AudioController.currentIndex } }
    val showQueue = remember { mutableStateOf(false) }
    val showSpeeds = remember { mutableStateOf(false) }
    val showSleep = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close player") }
        }
        val art = AudioController.albumArtBitmap.value
        if (art != null) {
            Image(art.asImageBitmap(), contentDescription = "Album art", modifier = Modifier.size(160.dp))
        } else {
            Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(96.dp))
        }
        Text(file?.title ?: file?.fileName ?: "Nothing playing", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(file?.artist ?: "Unknown Artist", color = MaterialTheme.colorScheme.onSurfaceVariant)
        file?.album?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (AudioController.isBuffering) Text("Buffering...", style = MaterialTheme.typography.bodySmall)
        AudioController.playerError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Dragging across the bar seeks (seekOnDrag); the bar shows how far the track has played.
        Box(
            modifier = Modifier.fillMaxWidth().height(32.dp).testTag("seekBar")
                .pointerInput(Unit) { seekOnDrag(duration, position) },
            contentAlignment = Alignment.Center
        ) {
            LinearProgressIndicator(
                progress = { if (duration.value > 0) (position.value.toFloat() / duration.value).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(formatTime(position.value), style = MaterialTheme.typography.bodySmall)
            Text(formatTime(duration.value), style = MaterialTheme.typography.bodySmall)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { AudioController.toggleShuffle() }) { ShuffleIcon(shuffle)() }
            IconButton(onClick = { AudioController.playPrevious() }) { Icon(Icons.Default.SkipPrevious, contentDescription = "Previous") }
            IconButton(onClick = { AudioController.togglePlayPause() }) { PlayPauseIcon(isPlaying)() }
            IconButton(onClick = { AudioController.playNext() }) { Icon(Icons.Default.SkipNext, contentDescription = "Next") }
            IconButton(onClick = { AudioController.cycleRepeatMode() }) { RepeatIcon(repeatMode)() }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                TextButton(onClick = { showSpeeds.value = true }) { with(SpeedLabel(speed)) { invoke() } }
                DropdownMenu(expanded = showSpeeds.value, onDismissRequest = { showSpeeds.value = false }) {
                    speeds.forEach { s ->
                        DropdownMenuItem(
                            text = { Row { with(SpeedOption(s, speed)) { invoke() } } },
                            onClick = { AudioController.setPlaybackSpeed(s); showSpeeds.value = false }
                        )
                    }
                }
            }
            Box {
                TextButton(onClick = { showSleep.value = true }) {
                    Icon(Icons.Default.Bedtime, contentDescription = "Sleep timer")
                    val minutes = AudioController.sleepTimerMinutes
                    if (minutes > 0) with(MinutesLabel(minutes)) { invoke() }
                }
                DropdownMenu(expanded = showSleep.value, onDismissRequest = { showSleep.value = false }) {
                    sleepMinutes.forEach { m ->
                        DropdownMenuItem(
                            text = { Row { with(MinutesLabel(m)) { invoke() } } },
                            onClick = { AudioController.setSleepTimer(m); showSleep.value = false }
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Cancel timer") },
                        onClick = { AudioController.cancelSleepTimer(); showSleep.value = false }
                    )
                }
            }
            TextButton(onClick = { showQueue.value = true }) { with(QueueCountLabel(queue)) { invoke() } }
        }
    }

    if (showQueue.value) {
        Dialog(onDismissRequest = { showQueue.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Queue", style = MaterialTheme.typography.titleMedium)
                    val items = queue.value
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                        items(
                            count = items.size,
                            key = ItemsIndexedKeyLambda({ i, f -> "$i:${f.filePath}" }, items),
                            contentType = ItemsIndexedContentTypeLambda(items),
                            itemContent = { index -> ItemsIndexedItemContent(items, currentIndex, showQueue)(this, index) }
                        )
                    }
                }
            }
        }
    }
}
