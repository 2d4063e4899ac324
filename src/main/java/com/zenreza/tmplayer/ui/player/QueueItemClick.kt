/*
 * Click handler for one queue entry: asks AudioController to play that index, then closes the
 * queue.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.runtime.MutableState

class QueueItemClick(
    private val index: Int,
    private val showQueue: MutableState<Boolean>,
) {

    operator fun invoke() {
        AudioController.playIndex(index)
        showQueue.value = false
    }
}
