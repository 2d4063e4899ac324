/*
 * Composable body of a playlist's track list. On each recomposition it resolves the playlist's
 * files against the full library, and shows a placeholder text when none match. Otherwise it fills
 * a LazyColumn whose rows come from PlaylistTracksItemContent. Reading allAudioFiles.value here
 * subscribes this composable to that state, so library changes rebuild the list.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

internal class PlaylistTracksContent(
    private val playlist: Playlist,
    private val allAudioFiles: State<List<AudioFile>>,
    private val currentPlaylist: MutableState<Playlist?>,
    private val playlistViewModel: PlaylistViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This one resolved list sets the row count, feeds the content types and is handed to
        // every row, so indexes stay aligned across all three.
        val playlistAudioFiles = getPlaylistFiles(playlist, allAudioFiles.value)
        if (playlistAudioFiles.isEmpty()) {
            Text("No songs in this playlist yet.")
        } else {
            LazyColumn {
                // With key set to null, rows are keyed by index, so state remembered in a row
                // follows its position rather than its track.
                items(
                    count = playlistAudioFiles.size,
                    key = null,
                    contentType = PlaylistTracksContentTypeLambda(PlaylistTracksNoContentType, playlistAudioFiles),
                    // Called from a lambda: a class implementing a composable function type lacks the
                    // JVM bridge that LazyColumn calls.
                    itemContent = {
                        PlaylistTracksItemContent(
                            playlistAudioFiles,
                            playlistAudioFiles,
                            currentPlaylist,
                            playlistViewModel,
                            playlist
                        )(this, it)
                    }
                )
            }
        }
    }
}
