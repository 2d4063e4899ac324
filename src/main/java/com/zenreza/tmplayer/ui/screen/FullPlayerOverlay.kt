package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.ui.player.AudioPlayerContent

class FullPlayerOverlay(private val showFullPlayer: MutableState<Boolean>) {

    @Composable
    operator fun ColumnScope.invoke() {
        // Dismissing only clears the shared flag, which the holder of that state reads.
        AudioPlayerContent(onDismiss = { showFullPlayer.value = false })
    }
}
