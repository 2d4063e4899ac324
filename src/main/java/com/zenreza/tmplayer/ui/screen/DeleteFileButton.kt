/*
 * Renders a Compose text button labelled Delete. On click, it asks the playlist view model to
 * delete the captured file by its id, then clears the shared pending-deletion state.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

internal class DeleteFileButton(
    private val playlistViewModel: PlaylistViewModel,
    private val file: AudioFile,
    private val audioFileToDelete: MutableState<AudioFile?>,
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                playlistViewModel.deleteAudioFile(file.id)
                audioFileToDelete.value = null
            },
            content = { Text("Delete") },
        )
    }
}
