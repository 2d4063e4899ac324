/*
 * Shows a filter option's name as plain text, exactly as the name property returns it, with no
 * case changes.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FilterOptionItemLabel(
    private val option: LibraryFilterOption,
) {

    @Composable
    operator fun invoke() {
        Text(
            option.name,
        )
    }
}
