/*
 * Callback that starts playback of one audio file through AudioController, passing the filtered
 * file list along with it.
 */
package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.ui.player.AudioController

internal class PlayFileAction(
    private val audioFile: AudioFile,
    private val filteredFiles: List<AudioFile>,
) : Function0<Unit> {

    override fun invoke() {
        AudioController.playAudio(audioFile, filteredFiles)
    }
}
