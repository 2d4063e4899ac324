/*
 * Column content that shows the full audio player. When the player asks to be dismissed, it hides
 * the player by setting the shared showFullPlayer flag to false.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.ui.player.AudioPlayerContent

internal class ShowFullPlayerContent(
    private val showFullPlayer: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(column: ColumnScope) {
        AudioPlayerContent(
            onDismiss = {
                showFullPlayer.value = false
            },
        )
    }
}
