/*
 * Draws one playlist row as a card and defines four small function objects that each close over
 * one playlist and some of the screen's state holders. Invoking an action only writes MutableState
 * values that PlaylistsScreen reads: the open playlist, the playlist awaiting delete confirmation,
 * or the add-songs flag. The add-songs filter reads the library State each time it runs, so the
 * row's add button follows library changes on every recomposition.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist

/** Opens the playlist. */
internal class PlaylistSelectAction(
    private val playlist: Playlist,
    private val currentPlaylist: MutableState<Playlist?>,
) : () -> Unit {
    /**
     * Setting the shared holder to this playlist is what makes PlaylistsScreen leave the list and
     * show this playlist's songs.
     */
    override fun invoke() { currentPlaylist.value = playlist }
}

/** The library songs that the playlist does not hold yet. */
internal class PlaylistAddSongsAction(
    private val playlist: Playlist,
    private val allAudioFiles: State<List<AudioFile>>,
) : () -> List<AudioFile> {
    /**
     * Membership is checked by id only. Example: library ids 1, 2, 3 and playlist ids [2] give
     * songs 1 and 3. An empty library or a playlist that already holds every song gives an empty
     * list.
     */
    override fun invoke(): List<AudioFile> = allAudioFiles.value.filter { it.id !in playlist.audioFileIds }
}

/** Marks the playlist for deletion; the screen asks before it deletes. */
internal class PlaylistDeleteAction(
    private val playlist: Playlist,
    private val playlistToDelete: MutableState<Playlist?>,
) : () -> Unit {
    /**
     * Nothing is deleted here: a non-null value is what makes the screen draw its confirmation
     * dialog, and the screen clears it again on confirm, cancel or dismiss.
     */
    override fun invoke() { playlistToDelete.value = playlist }
}

/** Makes the playlist current and opens the add-songs dialog for it. */
internal class PlaylistShowAddSongsAction(
    private val playlist: Playlist,
    private val currentPlaylist: MutableState<Playlist?>,
    private val showAddSongsDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Both writes happen in the same click, so the next recomposition sees the target and the flag
     * together; the screen draws the add-songs dialog only when the flag is true and the current
     * playlist is non-null.
     */
    override fun invoke() {
        currentPlaylist.value = playlist
        showAddSongsDialog.value = true
    }
}

@Composable
internal fun PlaylistItem(
    playlist: Playlist,
    onSelect: () -> Unit,
    songsToAdd: () -> List<AudioFile>,
    onDelete: () -> Unit,
    onShowAddSongs: () -> Unit,
) {
    // The whole card opens the playlist; the two icon buttons inside it take their own clicks.
    Card(onClick = onSelect, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(playlist.name, style = MaterialTheme.typography.titleMedium)
                // A null, empty or whitespace-only description adds no line at all.
                playlist.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text("${playlist.audioFileIds.size} songs", style = MaterialTheme.typography.bodySmall)
            }
            // songsToAdd runs the library filter on every recomposition of the row, so the button
            // is enabled only while at least one library song is missing from the playlist.
            IconButton(onClick = onShowAddSongs, enabled = songsToAdd().isNotEmpty()) {
                Icon(Icons.Default.PlaylistAdd, contentDescription = "Add songs to ${playlist.name}")
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete ${playlist.name}")
            }
        }
    }
}
