/*
 * Renders one row of a lazy list as a full-width card for the file at the given index. Its body
 * comes from playlistCardContent, and its click handler comes from playlistCardClickAction. That
 * handler receives the view model, the file, the current-playlist state and the add-songs dialog
 * flag.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

internal class PlaylistsSongCardItem(
    private val items: List<AudioFile>,
    private val playlistViewModel: PlaylistViewModel,
    private val currentPlaylist: MutableState<Playlist?>,
    private val showAddSongsDialog: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the lazy list's item count
        // must be taken from this same list.
        val audioFile = items[index]
        // The 4 dp of vertical padding falls on each side, so two adjacent cards sit 8 dp apart.
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
        Card(
            onClick = playlistCardClickAction(
                playlistViewModel,
                audioFile,
                currentPlaylist,
                showAddSongsDialog
            ),
            modifier = cardModifier,
            content = playlistCardContent(audioFile)
        )
    }
}
