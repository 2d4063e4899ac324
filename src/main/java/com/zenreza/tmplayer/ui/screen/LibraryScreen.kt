package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel

/** MP3 and FLAC go by the file's extension; OTHER is every file that is neither. */
internal fun LibraryFilterOption.matches(file: AudioFile): Boolean {
    val ext = file.fileName.substringAfterLast('.', "").lowercase()
    return when (this) {
        LibraryFilterOption.ALL -> true
        LibraryFilterOption.MP3 -> ext == "mp3"
        LibraryFilterOption.FLAC -> ext == "flac"
        LibraryFilterOption.OTHER -> ext != "mp3" && ext != "flac"
    }
}

internal fun libraryView(files: List<AudioFile>, filter: LibraryFilterOption, sort: LibrarySortOption): List<AudioFile> =
    files.filter { filter.matches(it) }.sortedWith(sort.comparator)

/**
 * The downloads of this run and every stored file, filtered and sorted; a tap plays a file with
 * the filtered list as the queue, and a file is deleted after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(playlistViewModel: PlaylistViewModel, downloadViewModel: TorrentDownloadViewModel) {
    val allFiles = playlistViewModel.allAudioFiles.collectAsState()
    val downloads = downloadViewModel.downloads.collectAsState()
    val filter = remember { mutableStateOf(LibraryFilterOption.ALL) }
    val sort = remember { mutableStateOf(LibrarySortOption.TITLE) }
    val showFilters = remember { mutableStateOf(false) }
    val showSorts = remember { mutableStateOf(false) }
    val audioFileToDelete = remember { mutableStateOf<AudioFile?>(null) }
    val showFullPlayer = remember { mutableStateOf(false) }
    val files = libraryView(allFiles.value, filter.value, sort.value)
    val downloadItems: List<DownloadedTorrent> = downloads.value

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row {
            Box {
                TextButton(onClick = { showFilters.value = true }) {
                    Icon(Icons.Default.FilterList, contentDescription = "Filter")
                    FilterOptionItemLabel(filter.value)()
                }
                DropdownMenu(expanded = showFilters.value, onDismissRequest = { showFilters.value = false }) {
                    LibraryFilterOption.entries.forEach { option ->
                        DropdownMenuItem(text = { FilterOptionItemLabel(option)() }, onClick = { filter.value = option; showFilters.value = false })
                    }
                }
            }
            Box {
                TextButton(onClick = { showSorts.value = true }) {
                    Icon(Icons.Default.Sort, contentDescription = "Sort")
                    SortOptionLabel(sort)()
                }
                DropdownMenu(expanded = showSorts.value, onDismissRequest = { showSorts.value = false }) {
                    LibrarySortOption.entries.forEach { option ->
                        DropdownMenuItem(text = { SortOptionItemLabel(option)() }, onClick = { sort.value = option; showSorts.value = false })
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            NowPlayingButton(showFullPlayer)
        }
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            if (downloadItems.isNotEmpty()) {
                item { Text("Downloads", style = MaterialTheme.typography.titleMedium) }
                items(
                    count = downloadItems.size,
                    key = ItemKeyAt({ "torrent:" + (it as DownloadedTorrent).id }, downloadItems),
                    contentType = ItemContentTypeAt(DefaultContentType, downloadItems),
                    itemContent = { DownloadedTorrentItemContent(downloadItems, downloadViewModel)(this, it) }
                )
                item { Text("Library", style = MaterialTheme.typography.titleMedium) }
            }
            if (files.isEmpty()) item { Text("No songs here yet.", modifier = Modifier.padding(vertical = 16.dp)) }
            items(
                count = files.size,
                key = SecondItemKeyAt({ (it as AudioFile).id }, files),
                contentType = SecondItemContentTypeAt(DefaultContentType, files),
                itemContent = { index ->
                    val file = files[index]
                    AudioFileItem(file, PlayFileAction(file, files), SetFileToDeleteAction(file, audioFileToDelete))
                }
            )
        }
    }

    if (showFullPlayer.value) {
        ModalBottomSheet(onDismissRequest = { showFullPlayer.value = false }) { ShowFullPlayerContent(showFullPlayer)(this) }
    }

    audioFileToDelete.value?.let { file ->
        AlertDialog(
            onDismissRequest = { audioFileToDelete.value = null },
            title = { Text("Delete file?") },
            text = { Text(file.title ?: file.fileName) },
            confirmButton = { DeleteFileButton(playlistViewModel, file, audioFileToDelete)() },
            dismissButton = { TextButton(onClick = { audioFileToDelete.value = null }) { Text("Cancel") } }
        )
    }
}
