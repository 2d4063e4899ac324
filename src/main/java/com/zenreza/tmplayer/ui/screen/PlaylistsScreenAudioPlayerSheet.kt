/*
 * Sheet body that shows the full audio player and hides it by setting showFullPlayer to false when
 * the player asks to close.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenreza.tmplayer.ui.player.AudioPlayerContent

internal class PlaylistsScreenAudioPlayerSheet(
    private val showFullPlayer: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // remember keeps one close lambda across recompositions, so AudioPlayerContent receives a
        // stable parameter.
        val onClose = remember { { showFullPlayer.value = false } }
        AudioPlayerContent(onClose)
    }
}
