package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

/**
 * The songs of a playlist in its own order; ids no longer in the library are left out.
 */
internal fun getPlaylistFiles(playlist: Playlist, allAudioFiles: List<AudioFile>): List<AudioFile> {
    val byId = allAudioFiles.associateBy { it.id }
    return playlist.audioFileIds.mapNotNull { byId[it] }
}

/** Adds the tapped library song to the current playlist and closes the dialog. */
internal fun playlistCardClickAction(
    playlistViewModel: PlaylistViewModel,
    audioFile: AudioFile,
    currentPlaylist: MutableState<Playlist?>,
    showAddSongsDialog: MutableState<Boolean>,
): () -> Unit = {
    currentPlaylist.value?.let { playlistViewModel.addAudioFilesToPlaylist(it.id, listOf(audioFile)) }
    showAddSongsDialog.value = false
}

internal fun playlistCardContent(audioFile: AudioFile): @Composable ColumnScope.() -> Unit = {
    Text(audioFile.title ?: audioFile.fileName, modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp), maxLines = 1)
    Text(
        audioFile.artist ?: "Unknown Artist",
        modifier = Modifier.padding(start = 12.dp, bottom = 12.dp),
        style = MaterialTheme.typography.bodySmall
    )
}
