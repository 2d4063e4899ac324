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
    private val currentPlaylist: MutableState<Playlist?>,
    private val allAudioFiles: State<List<AudioFile>>,
    private val playlistToDelete: MutableState<Playlist?>,
    private val showAddSongsDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, so the lazy list should be built with items.size; otherwise
        // this throws IndexOutOfBoundsException.
        val playlist = items[index]
        // The select and show-add-songs actions receive the same currentPlaylist, so both act on
        // one shared current-playlist state.
        PlaylistItem(playlist, PlaylistSelectAction(playlist, currentPlaylist), PlaylistAddSongsAction(playlist, allAudioFiles), PlaylistDeleteAction(playlist, playlistToDelete), PlaylistShowAddSongsAction(playlist, currentPlaylist, showAddSongsDialog))
    }
}
