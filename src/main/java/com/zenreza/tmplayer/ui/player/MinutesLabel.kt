/*
 * Composable label that writes a whole number of minutes into a row, e.g. "5 minutes".
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class MinutesLabel(private val minutes: Int) {

    @Composable
    operator fun RowScope.invoke() = Text("$minutes minutes")
}
