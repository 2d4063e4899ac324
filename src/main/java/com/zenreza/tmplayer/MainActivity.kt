package com.zenreza.tmplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.screen.FullPlayerOverlay
import com.zenreza.tmplayer.ui.screen.LibraryScreen
import com.zenreza.tmplayer.ui.screen.MiniPlayer
import com.zenreza.tmplayer.ui.screen.PlaylistsScreen
import com.zenreza.tmplayer.ui.screen.SearchScreen
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel

/**
 * The start: the view models, AudioController, and the three screens behind a bottom bar, with
 * the mini player above the bar and the full player in a sheet.
 */
class MainActivity : ComponentActivity() {
    val playlistViewModel: PlaylistViewModel by viewModels()
    val downloadViewModel: TorrentDownloadViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AudioController.initialize(applicationContext)
        setContent { MaterialTheme { TMPlayerApp(playlistViewModel, downloadViewModel) } }
    }

    override fun onDestroy() {
        // A rotation keeps the player; leaving the app releases it.
        if (isFinishing) AudioController.release(applicationContext)
        super.onDestroy()
    }
}

private enum class Tab(val label: String, val icon: ImageVector) {
    SEARCH("Search", Icons.Default.Search),
    LIBRARY("Library", Icons.Default.LibraryMusic),
    PLAYLISTS("Playlists", Icons.Default.QueueMusic)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TMPlayerApp(playlistViewModel: PlaylistViewModel, downloadViewModel: TorrentDownloadViewModel) {
    var tab by rememberSaveable { mutableStateOf(Tab.SEARCH) }
    val showFullPlayer = remember { mutableStateOf(false) }
    Scaffold(
        bottomBar = {
            Column {
                MiniPlayer(showFullPlayer)
                NavigationBar {
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = { Text(t.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                Tab.SEARCH -> SearchScreen(playlistViewModel, downloadViewModel)
                Tab.LIBRARY -> LibraryScreen(playlistViewModel, downloadViewModel)
                Tab.PLAYLISTS -> PlaylistsScreen(playlistViewModel)
            }
        }
    }
    if (showFullPlayer.value) {
        ModalBottomSheet(onDismissRequest = { showFullPlayer.value = false }) {
            with(FullPlayerOverlay(showFullPlayer)) { invoke() }
        }
    }
}
