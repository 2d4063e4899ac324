/*
 * Shows the currently selected sort option, read from mutable state, in the same
 * lowercase-then-capitalize form as SortOptionItemLabel.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SortOptionLabel(
    private val sortOption: MutableState<LibrarySortOption>,
) {

    @Composable
    operator fun invoke() {
        // Reading sortOption.value during composition makes this text recompose whenever the
        // selection changes.
        Text(
            sortOption.value.name.lowercase()
                .replaceFirstChar { str -> str.uppercase() },
        )
    }
}
