package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.DownloadedTorrent

@Composable
internal fun DownloadedTorrentItem(torrent: DownloadedTorrent, onPlayClick: () -> Unit, onRemoveClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(torrent.title, maxLines = 1)
                Text("${torrent.audioFiles.size} files", style = MaterialTheme.typography.bodySmall)
            }
            // A download without files has nothing to play.
            IconButton(onClick = onPlayClick, enabled = torrent.audioFiles.isNotEmpty()) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play ${torrent.title}")
            }
            IconButton(onClick = onRemoveClick) {
                Icon(Icons.Default.Delete, contentDescription = "Remove ${torrent.title}")
            }
        }
    }
}
