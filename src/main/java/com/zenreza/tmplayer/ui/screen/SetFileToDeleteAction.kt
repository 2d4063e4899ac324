/*
 * Callback that marks a file as pending deletion by writing it into shared state, which
 * DeleteFileButton later clears.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.data.model.AudioFile

internal class SetFileToDeleteAction(
    private val audioFile: AudioFile,
    private val audioFileToDelete: MutableState<AudioFile?>,
) : Function1<AudioFile, Unit> {

    override fun invoke(it: AudioFile) {
        // The incoming argument is ignored, and the file captured at construction is stored
        // instead.
        audioFileToDelete.value = audioFile
    }
}
