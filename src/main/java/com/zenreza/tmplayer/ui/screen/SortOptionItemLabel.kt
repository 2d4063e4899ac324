/*
 * Shows a sort option's name in sentence case by lowercasing it and then capitalizing the first
 * character, so ABC_DEF becomes Abc_def.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SortOptionItemLabel(
    private val option: LibrarySortOption,
) {

    @Composable
    operator fun invoke() {
        Text(option.name.lowercase().replaceFirstChar { str -> str.uppercase() })
    }
}
