/*
 * Builds one track row of a playlist. It takes the file at the given index, creates play and
 * remove handlers bound to that file, the list and the playlist, and passes them to AudioFileItem.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

internal class PlaylistTracksItemContent(
    private val items: List<AudioFile>,
    private val playlistAudioFiles: List<AudioFile>,
    private val currentPlaylist: MutableState<Playlist?>,
    private val playlistViewModel: PlaylistViewModel,
    private val playlist: Playlist
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // PlaylistTracksContent passes the same list as both items and playlistAudioFiles, so this
        // index is also valid in the queue handed to playback.
        val audioFile = items[index]
        val onPlay = PlaylistPlayAction(audioFile, playlistAudioFiles, currentPlaylist)
        val onRemove = PlaylistRemoveSongAction(playlistViewModel, playlist, currentPlaylist)
        AudioFileItem(audioFile, onPlay, onRemove)
    }
}
