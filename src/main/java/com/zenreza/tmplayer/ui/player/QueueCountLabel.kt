/*
 * Composable row fragment showing a queue glyph followed by the number of tracks in the shared
 * playlist state. The count is read inside composition, so replacing the list in the state redraws
 * the number.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile

class QueueCountLabel(private val playlist: State<List<AudioFile>>) {

    @Composable
    operator fun RowScope.invoke() {
        // A null contentDescription marks the glyph as decorative, so accessibility services
        // announce only the count text below.
        Icon(
            imageVector = Icons.Default.QueueMusic,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // A narrow 2 dp gap keeps the 18 dp glyph visually attached to its number.
        Spacer(modifier = Modifier.width(2.dp))
        // Shows the list size as plain digits, so an empty playlist shows "0". maxLines = 1 stops
        // a large count from wrapping inside the row.
        Text(
            text = "${playlist.value.size}",
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
