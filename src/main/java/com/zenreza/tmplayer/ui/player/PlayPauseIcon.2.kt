package com.zenreza.tmplayer.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Reading isPlaying.value recomposes the icon on change. It shows Pause while playing and
 * PlayArrow otherwise, and its description stays fixed.
 */
class PlayPauseIcon(private val isPlaying: State<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isPlaying.value) {
                Icons.Default.Pause
            } else {
                Icons.Default.PlayArrow
            },
            contentDescription = "Play/Pause",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
