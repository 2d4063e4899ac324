/*
 * Draws the inside of a track card as one row: a leading marker, then a column with the file name
 * and an optional artist line. The marker is a play icon for the current track and the track's
 * position number for every other track. The caller decides which track is current and applies
 * this to the card's ColumnScope.
 */
package com.zenreza.tmplayer.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile

class TrackCardContent(
    private val isCurrentTrack: Boolean,
    private val index: Int,
    private val file: AudioFile
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon size and the number's width are both 24dp, so titles line up whether or
                // not a row is current.
                if (isCurrentTrack) {
                    Icon(
                        imageVector = Icons.Default.PlayCircle,
                        contentDescription = "Playing",
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                } else {
                    // The index is zero-based, so 1 is added before display; for example, index 4
                    // shows "5".
                    Text(
                        text = (index + 1).toString(),
                        modifier = Modifier.width(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // This fixed 8dp gap separates the marker from the text.
                Spacer(modifier = Modifier.width(8.dp))

                // weight(1f) gives the column all the row width left after the marker and spacer.
                // A long name is then clipped with an ellipsis at the row edge instead of pushing
                // past it.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only the current track's name is bold. The name is kept to one line.
                    Text(
                        text = file.fileName,
                        fontWeight = if (isCurrentTrack) FontWeight.Bold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The artist line appears only when artist is non-null; otherwise the column
                    // holds just the file name.
                    file.artist?.let { artist ->
                        Text(
                            text = artist,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
