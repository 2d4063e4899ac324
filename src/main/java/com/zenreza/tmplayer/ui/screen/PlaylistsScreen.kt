package com.zenreza.tmplayer.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel

@Composable
fun PlaylistsScreen(playlistViewModel: PlaylistViewModel) {
    Text("Playlists")
}
