/*
 * Pointer-input handler that turns a horizontal drag into repeated seek calls on AudioController,
 * based on where the finger sits relative to the element's centre.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.seekOnDrag(
    duration: State<Long>,
    currentPosition: State<Long>,
) {
    // Each drag event is consumed, so enclosing scrollables or pagers do not also react to the
    // gesture.
    detectHorizontalDragGestures { change: PointerInputChange, _ ->
        change.consume()
        // If the duration is zero or negative, no seek happens, and this also keeps the coerceIn
        // range below valid.
        if (duration.value > 0) {
            // Offset from the horizontal centre, scaled by 3, moves the position
            val delta = (change.position.x - size.width / 2) * 3
            // For example, a width of 400 with x = 300 gives delta (300 − 200) × 3 = 300, so a
            // position of 10000 becomes 10300, then is clamped to the range 0 to duration.
            val newPosition = (currentPosition.value + delta).toLong()
                .coerceIn(0L, duration.value)
            AudioController.seekTo(newPosition)
        }
    }
}
