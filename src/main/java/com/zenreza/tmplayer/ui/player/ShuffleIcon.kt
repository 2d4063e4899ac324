/*
 * Composable shuffle button icon. The glyph never changes, and only its tint reflects whether
 * shuffle is on.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class ShuffleIcon(private val shuffleEnabled: State<Boolean>) {

    @Composable
    operator fun invoke() = Icon(
        Icons.Default.Shuffle,
        contentDescription = "Shuffle",
        tint = if (shuffleEnabled.value) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
