package com.zenreza.tmplayer.ui.player

import androidx.compose.runtime.MutableState

/** The click of a queue row: QueueItemClick for that index. */
internal fun trackClickAction(index: Int, showQueue: MutableState<Boolean>): () -> Unit =
    QueueItemClick(index, showQueue)::invoke
