package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.player.PlayPauseIcon

/**
 * The bar shown while a track is current: its name and play/pause; a tap opens the full player.
 */
@Composable
fun MiniPlayer(showFullPlayer: MutableState<Boolean>) {
    val file = AudioController.currentAudioFile.value ?: return
    val isPlaying = remember { derivedStateOf { AudioController.isPlaying } }
    Surface(tonalElevation = 4.dp, modifier = Modifier.fillMaxWidth().clickable { showFullPlayer.value = true }) {
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(file.title ?: file.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                file.artist?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
            }
            IconButton(onClick = { AudioController.togglePlayPause() }) { PlayPauseIcon(isPlaying)() }
        }
    }
}

/** Opens a screen's own full-player sheet while a track is current. */
@Composable
internal fun NowPlayingButton(showFullPlayer: MutableState<Boolean>) {
    if (AudioController.currentAudioFile.value == null) return
    IconButton(onClick = { showFullPlayer.value = true }) { Icon(Icons.Default.GraphicEq, contentDescription = "Now playing") }
}
