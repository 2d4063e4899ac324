/*
 * Starts playback of one chosen file, passing the playlist's whole file list along with it, then
 * sets the shared current-playlist state to null.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.player.AudioController

internal class PlaylistPlayAction(
    private val audioFile: AudioFile,
    private val playlistAudioFiles: List<AudioFile>,
    private val currentPlaylist: MutableState<Playlist?>
) : Function0<Unit> {
    override fun invoke() {
        AudioController.playAudio(audioFile, playlistAudioFiles)
        currentPlaylist.value = null
    }
}
