/*
 * Renders one entry of a lazy list of AudioFile items as a full-width clickable card, and hands
 * the card body to TrackCardContent. The entry whose index equals currentIndex gets the
 * primaryContainer colour and the current-track layout. Because currentIndex.value is read during
 * composition, each card recomposes when the current index changes.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile

class ItemsIndexedItemContent(
    private val items: List<AudioFile>,
    private val currentIndex: State<Int>,
    private val showQueue: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        with(scope) {
            // items.get throws IndexOutOfBoundsException for an index outside the list, so index
            // must come from this same list.
            val file = items.get(index)
            val isCurrentTrack = index == currentIndex.value
            // The click handler is remembered with index as its key, so it is rebuilt only when
            // this card's index changes, not on every recomposition.
            Card(
                onClick = remember(index) { trackClickAction(index, showQueue) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                colors = if (isCurrentTrack) {
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                } else {
                    CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                }
            ) {
                // The Card content lambda supplies a ColumnScope, and TrackCardContent is applied
                // to it directly.
                TrackCardContent(isCurrentTrack, index, file)(this)
            }
        }
    }
}
