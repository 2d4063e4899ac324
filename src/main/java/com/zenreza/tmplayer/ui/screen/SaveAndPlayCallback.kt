package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

class SaveAndPlayCallback(private val playlistViewModel: PlaylistViewModel, private val result: TorrentResult) : (List<AudioFile>, AudioFile) -> Unit {
    override fun invoke(files: List<AudioFile>, audioFile: AudioFile) {
        // Saves the files to the library under the torrent's title before playback starts, then
        // passes the chosen file along with the whole list.
        playlistViewModel.saveAudioFilesToLibrary(files, result.title)
        AudioController.playAudio(audioFile, files)
    }
}
