/*
 * Composable repeat button icon whose glyph and tint together encode the three repeat modes.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class RepeatIcon(private val repeatMode: State<RepeatMode>) {

    @Composable
    operator fun invoke() {
        // OFF and ALL share the same glyph. Only ONE switches to the single-track glyph, so the
        // tint below is what tells OFF apart from ALL.
        val icon = when (repeatMode.value) {
            RepeatMode.OFF -> Icons.Default.Repeat
            RepeatMode.ALL -> Icons.Default.Repeat
            RepeatMode.ONE -> Icons.Default.RepeatOne
        }
        // A muted tint means OFF. Both ALL and ONE use the primary colour.
        val tint = when (repeatMode.value) {
            RepeatMode.OFF -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.primary
        }
        Icon(icon, contentDescription = "Repeat", tint = tint)
    }
}
