/*
 * Shows an expand or collapse arrow that follows a shared boolean state; it is a composable
 * function object that fits any slot taking a composable lambda.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpandIcon(
    private val isExpanded: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isExpanded.value here makes this icon recompose each time the state flips.
        Icon(
            imageVector = if (isExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = "Expand"
        )
    }
}
