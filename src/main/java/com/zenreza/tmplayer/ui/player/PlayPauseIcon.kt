/*
 * Composable play/pause button icon driven by a shared playing flag, drawn 32 dp wide in the
 * theme's primary colour.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading isPlaying.value recomposes the icon on change. It shows Pause while playing and
 * PlayArrow otherwise.
 */
class PlayPauseIcon(private val isPlaying: State<Boolean>) {

    /**
     * The icon and its contentDescription read the same state value, so screen readers hear
     * "Pause" exactly when the Pause glyph is shown, and "Play" when the PlayArrow glyph is shown.
     */
    @Composable
    operator fun invoke() = Icon(
        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (isPlaying.value) "Pause" else "Play",
        modifier = Modifier.size(32.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
