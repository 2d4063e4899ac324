/*
 * Removes one file from a playlist through the view model, then puts a copy of the playlist
 * without that file's id into the shared current-playlist state.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

internal class PlaylistRemoveSongAction(
    private val playlistViewModel: PlaylistViewModel,
    private val playlist: Playlist,
    private val currentPlaylist: MutableState<Playlist?>
) : Function1<AudioFile, Unit> {
    override fun invoke(af: AudioFile) {
        playlistViewModel.removeAudioFilesFromPlaylist(playlist.id, listOf(af.id))
        // The copy is made from the playlist captured at construction, not from the state's latest
        // value, so the shown playlist updates without reading anything back from the view model.
        currentPlaylist.value = playlist.copy(audioFileIds = playlist.audioFileIds - af.id)
    }
}
