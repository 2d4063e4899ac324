package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist

// Item content of the playlists list: renders one playlist row with its actions.
class PlaylistItemsContent(
    private val items: List<Playlist>,
    private val currentPlaylistDelegate: MutableState<Playlist?>,
    private val allAudioFilesDelegate: State<List<AudioFile>>,
    private val playlistToDeleteDelegate: MutableState<Playlist?>,
    private val showAddSongsDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, so the lazy list should be built with items.size; otherwise
        // this throws IndexOutOfBoundsException.
        val playlist = items[index]
        // The select and show-add-songs actions receive the same currentPlaylistDelegate, so both
        // act on one shared current-playlist state.
        PlaylistItem(playlist, PlaylistSelectAction(playlist, currentPlaylistDelegate), PlaylistAddSongsAction(playlist, allAudioFilesDelegate), PlaylistDeleteAction(playlist, playlistToDeleteDelegate), PlaylistShowAddSongsAction(playlist, currentPlaylistDelegate, showAddSongsDialogDelegate))
    }
}
