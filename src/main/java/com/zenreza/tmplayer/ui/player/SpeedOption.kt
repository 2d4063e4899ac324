/*
 * Composable entry for one selectable playback speed, highlighted when it matches the current
 * speed in shared state.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight

class SpeedOption(
    private val speed: Float,
    private val playbackSpeed: State<Float>,
) {

    @Composable
    operator fun RowScope.invoke() {
        val text = "${speed}x"
        // The comparison is exact Float equality, so highlighting depends on the state holding the
        // identical value, e.g. 1.25f matches only 1.25f.
        val fontWeight =
            if (playbackSpeed.value == speed) FontWeight.Bold else FontWeight.Normal
        // The same match rule drives both bold weight and primary colour, so the two highlights
        // always appear together.
        val color =
            if (playbackSpeed.value == speed) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        Text(
            text = text,
            color = color,
            fontWeight = fontWeight,
        )
    }
}
