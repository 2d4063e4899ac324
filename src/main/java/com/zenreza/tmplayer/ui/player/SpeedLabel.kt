/*
 * Composable row fragment showing a speed glyph beside the current playback speed read from shared
 * state. Reading the state during composition redraws the label whenever the speed changes.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SpeedLabel(private val playbackSpeed: State<Float>) {

    @Composable
    operator fun RowScope.invoke() {
        // The glyph is decorative (null description), so only the speed text is announced.
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(2.dp))
        // Uses Float's default string form, so 1f shows as "1.0x" and 1.5f as "1.5x".
        Text(
            text = "${playbackSpeed.value}x",
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
