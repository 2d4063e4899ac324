/*
 * Shows either the list of playlists or the songs of the open one, and draws up to four overlays
 * after that content: create, delete confirmation, add songs and the full player sheet. All
 * navigation lives in remembered MutableState holders: currentPlaylist picks the open playlist,
 * playlistToDelete and showAddSongsDialog drive their dialogs, and showFullPlayer drives the
 * sheet. Playlists and library songs come from the view model's flows as State, so changes made
 * through createPlaylist, deletePlaylist and the song cards show up when those flows emit. The
 * overlays sit outside the Column, so they appear whichever view is showing.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

/**
 * The playlists, or the songs of the open one; new playlists come from a dialog, songs are added
 * from the library in another, and a playlist is deleted after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsScreen(playlistViewModel: PlaylistViewModel) {
    // collectAsState keeps the last emitted list and recomposes the screen on each new emission.
    val playlists = playlistViewModel.playlists.collectAsState()
    val allAudioFiles = playlistViewModel.allAudioFiles.collectAsState()
    // These holders survive recomposition but not leaving the composition, so if the screen leaves
    // and comes back, no playlist is open and no dialog is showing.
    val currentPlaylist = remember { mutableStateOf<Playlist?>(null) }
    val playlistToDelete = remember { mutableStateOf<Playlist?>(null) }
    val showAddSongsDialog = remember { mutableStateOf(false) }
    val showCreateDialog = remember { mutableStateOf(false) }
    val showFullPlayer = remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // The open playlist is read again from the database, so added songs show at once.
        val open = currentPlaylist.value?.let { cur -> playlists.value.find { it.id == cur.id } ?: cur }
        // While the add-songs dialog is up, the list view is drawn beneath it instead of the open
        // playlist. When the dialog closes with currentPlaylist still set, the open view comes
        // back, so adding from a list row ends in that playlist's view.
        if (open != null && !showAddSongsDialog.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { currentPlaylist.value = null }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text(open.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // The button gets the copy looked up from the database, so the dialog's filter
                // starts from its current song ids.
                IconButton(onClick = PlaylistShowAddSongsAction(open, currentPlaylist, showAddSongsDialog)) {
                    Icon(Icons.Default.PlaylistAdd, contentDescription = "Add songs to ${open.name}")
                }
            }
            // The builder's result is invoked at once, so the song list composes inside this
            // Column.
            PlaylistTracksContent(open, allAudioFiles, currentPlaylist, playlistViewModel)()
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Playlists", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // NowPlayingButton gets the holder whose true value shows the ModalBottomSheet at
                // the end of this function.
                NowPlayingButton(showFullPlayer)
                IconButton(onClick = { showCreateDialog.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = "New playlist")
                }
            }
            // Reading the list once keeps count, key and item content on the same snapshot for
            // this composition.
            val items = playlists.value
            // The text is drawn above an empty LazyColumn; MainActivityTest looks for this exact
            // text.
            if (items.isEmpty()) Text("No playlists yet.")
            LazyColumn {
                // The key lambda maps each entry to its playlist id, so a row keeps its item state
                // when playlists are added, deleted or reordered.
                items(
                    count = items.size,
                    key = ItemKeyAt({ (it as Playlist).id }, items),
                    contentType = ItemContentTypeAt(DefaultContentType, items),
                    itemContent = {
                        PlaylistItemsContent(items, currentPlaylist, allAudioFiles, playlistToDelete, showAddSongsDialog)(this, it)
                    }
                )
            }
        }
    }

    // onDone clears the flag, so Create, Cancel and dismissal all remove the dialog together with
    // its remembered fields; reopening it starts with empty fields.
    if (showCreateDialog.value) CreatePlaylistDialog(playlistViewModel) { showCreateDialog.value = false }

    // Confirming deletes by id and then leaves the open view if it showed the same playlist;
    // otherwise the lookup at the top would find no match and fall back to the stored copy,
    // keeping a deleted playlist on screen. Clearing the holder last closes the dialog. Cancel and
    // dismissal only clear the holder.
    playlistToDelete.value?.let { playlist ->
        AlertDialog(
            onDismissRequest = { playlistToDelete.value = null },
            title = { Text("Delete playlist?") },
            text = { Text(playlist.name) },
            confirmButton = {
                TextButton(onClick = {
                    playlistViewModel.deletePlaylist(playlist.id)
                    if (currentPlaylist.value?.id == playlist.id) currentPlaylist.value = null
                    playlistToDelete.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { playlistToDelete.value = null }) { Text("Cancel") } }
        )
    }

    // A local val lets the null check smart-cast inside the dialog's lambdas, which a
    // MutableState's value would not allow.
    val target = currentPlaylist.value
    if (showAddSongsDialog.value && target != null) {
        // The filter runs on each recomposition against target's song ids, which come from the
        // copy stored in currentPlaylist and not from the latest playlists list.
        val songs: List<AudioFile> = PlaylistAddSongsAction(target, allAudioFiles)()
        AlertDialog(
            onDismissRequest = { showAddSongsDialog.value = false },
            title = { Text("Add songs to ${target.name}") },
            text = {
                if (songs.isEmpty()) Text("The library has no other songs.")
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Library songs are keyed by their AudioFile id.
                    items(
                        count = songs.size,
                        key = PlaylistsScreenKeyLambda({ it.id }, songs),
                        contentType = PlaylistsScreenContentTypeLambda(PlaylistsScreenNoContentType, songs),
                        itemContent = { PlaylistsSongCardItem(songs, playlistViewModel, currentPlaylist, showAddSongsDialog)(this, it) }
                    )
                }
            },
            confirmButton = { TextButton(onClick = { showAddSongsDialog.value = false }) { Text("Close") } }
        )
    }

    // Dismissing the sheet clears the flag, which takes the sheet out of the composition.
    if (showFullPlayer.value) {
        ModalBottomSheet(onDismissRequest = { showFullPlayer.value = false }) { PlaylistsScreenAudioPlayerSheet(showFullPlayer)(this) }
    }
}

/**
 * Collects a name and an optional description and passes them to the view model; the caller
 * removes the dialog through onDone.
 */
@Composable
private fun CreatePlaylistDialog(playlistViewModel: PlaylistViewModel, onDone: () -> Unit) {
    // Both fields start empty each time the dialog enters the composition.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Create stays disabled until the name has a non-whitespace character. The name is trimmed,
    // and a description that trims to empty is passed as null: " Jazz " and "  " become "Jazz" and
    // null.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("New playlist") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description.value, { description.value = it }, label = { Text("Description (optional)") }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = {
                playlistViewModel.createPlaylist(name.value.trim(), description.value.trim().ifEmpty { null })
                onDone()
            }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } }
    )
}
