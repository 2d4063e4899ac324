/*
 * Runs the search screen and the single stream it may hold at a time. SearchScreen collects search
 * results from the repository into state, gives every card the same StreamState and the
 * single-file StreamTorrentAction, and opens the file selector when StreamState asks for it.
 * StreamState holds the stream. streamWhole stops any earlier stream and resets the holders. It
 * then launches a coroutine that turns each StreamingProgress event into writes on the files,
 * stream id, loading flag and progress, and it bumps tick after each event. The selector's Cancel
 * stream button stops the job and clears the holders the cards read.
 */
package com.zenreza.tmplayer.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.SearchQuery
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.repository.TorrentSearchRepository
import com.zenreza.tmplayer.data.repository.TorrentSearchRepositoryImpl
import com.zenreza.tmplayer.data.service.StreamingProgress
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import com.zenreza.tmplayer.ui.viewmodel.TorrentDownloadViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The screen's stream: one at a time, a single file or a whole torrent. */
internal class StreamState(val service: MutableState<TorrentStreamingService?>) {
    /**
     * The coroutine that collects the current stream; cancelling it ends collection.
     */
    val job = mutableStateOf<Job?>(null)
    /**
     * Set from the Ready event; stop() hands it to the service and then clears it.
     */
    val streamId = mutableStateOf<String?>(null)
    val isLoading = mutableStateOf(false)
    /**
     * The magnet link of the torrent being streamed; each card compares it with its own to decide
     * whether to show stream status.
     */
    val activeKey = mutableStateOf<String?>(null)
    val progress = mutableStateOf<StreamingProgress?>(null)
    val activeResult = mutableStateOf<TorrentResult?>(null)
    val filesToSelect = mutableStateOf<List<AudioFile>>(emptyList())
    val showFileSelector = mutableStateOf(false)
    /**
     * Incremented after every collected event, whatever its type.
     */
    val tick = mutableIntStateOf(0)

    /** Ends the running stream, as StreamTorrentAction does before it starts one. */
    fun stop() {
        // The job is cancelled first so that collection stops, and then the service is told to
        // stop the stream by id. Before Ready there is no id, so only the job is cancelled. The
        // other holders are left as they are, and callers reset them.
        job.value?.cancel()
        streamId.value?.let { service.value?.stopStream(it) }
        streamId.value = null
    }

    /** Streams the whole torrent; its files are offered in the file selector as they arrive. */
    fun streamWhole(result: TorrentResult, scope: CoroutineScope) {
        // Without a streaming service nothing happens, and the current stream, if any, keeps
        // running.
        val svc = service.value ?: return
        // Stopping first means this StreamState holds at most one collecting job.
        stop()
        isLoading.value = true
        activeKey.value = result.magnetLink
        activeResult.value = result
        // Clearing the progress and the files keeps the previous stream's status and list from
        // showing for the new result.
        progress.value = null
        filesToSelect.value = emptyList()
        // The job runs in the screen's scope, so it also ends when SearchScreen leaves the
        // composition.
        job.value = scope.launch {
            svc.streamTorrent(result).collect { p ->
                when (p) {
                    is StreamingProgress.FilesFound -> {
                        // Files can arrive before the stream is ready, and the selector opens as
                        // soon as they do.
                        filesToSelect.value = p.audioFiles
                        showFileSelector.value = true
                    }
                    is StreamingProgress.Ready -> {
                        // Ready stores the id that stop() needs, replaces the list with the
                        // stream's files and ends loading; progress keeps its last value.
                        streamId.value = p.torrentStream.streamId
                        filesToSelect.value = p.torrentStream.audioFiles
                        isLoading.value = false
                        showFileSelector.value = true
                    }
                    is StreamingProgress.Progress -> {
                        // A Progress event with an empty file list keeps the earlier list instead
                        // of blanking the selector.
                        if (p.audioFiles.isNotEmpty()) filesToSelect.value = p.audioFiles
                        progress.value = p
                    }
                    is StreamingProgress.Error -> {
                        // Error ends loading but leaves the selector flag as it is; the card for
                        // the active key shows the message.
                        progress.value = p
                        isLoading.value = false
                    }
                    else -> progress.value = p
                }
                // This runs after every branch, including events that write only progress.
                tick.intValue++
            }
        }
    }
}

/**
 * Searches the torrent sites, lists the results, and streams or downloads them.
 */
@Composable
fun SearchScreen(
    playlistViewModel: PlaylistViewModel,
    downloadViewModel: TorrentDownloadViewModel,
    repository: TorrentSearchRepository = remember { TorrentSearchRepositoryImpl() }
) {
    // The context is used only to create the streaming service.
    val context = LocalContext.current
    // Without libtorrent's native library for this machine the search still works; streaming and
    // file lists stay off.
    val streamingService = remember { mutableStateOf(runCatching { TorrentStreamingService(context) }.getOrNull()) }
    // When the screen leaves the composition, the service holder is handed to
    // StreamingServiceDisposer.
    DisposableEffect(Unit) { onDispose { StreamingServiceDisposer(streamingService).dispose() } }
    // Searches, StreamState's stream job and the single-file stream action all share this scope,
    // which is cancelled with the screen.
    val scope = rememberCoroutineScope()
    // One StreamState for the screen, built over the same service holder, so every card and the
    // file selector see the same stream.
    val stream = remember { StreamState(streamingService) }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<TorrentResult>>(emptyList()) }
    val isSearching = remember { mutableStateOf(false) }
    // Stays null until a search has emitted, so the no-results text never shows before the first
    // search; it holds the trimmed query.
    val searchedFor = remember { mutableStateOf<String?>(null) }
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // A blank or whitespace-only query is ignored. A new search cancels the previous collection,
    // so an older search cannot overwrite newer results. Each emission replaces the whole list,
    // ends the spinner, records the query and asks the service to prefetch the results' file
    // lists, which is skipped when there is no service.
    fun search() {
        val q = query.value.trim()
        if (q.isEmpty()) return
        searchJob.value?.cancel()
        isSearching.value = true
        searchJob.value = scope.launch {
            repository.searchTorrents(SearchQuery(q)).collect {
                results.value = it
                isSearching.value = false
                searchedFor.value = q
                streamingService.value?.prefetchFileLists(it)
            }
        }
    }

    // Built on every recomposition from StreamState's holders, so single-file streams write into
    // the same state that streamWhole uses.
    val streamAction = StreamTorrentAction(
        stream.job, stream.streamId, streamingService, stream.isLoading, stream.activeKey, scope, playlistViewModel, stream.progress
    )

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text("Search music") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { search() }) { Icon(Icons.Default.Search, contentDescription = "Search") }
        }
        when {
            // While a search runs, the spinner takes priority over the no-results text.
            isSearching.value -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator()
                Text("Searching...", modifier = Modifier.padding(start = 16.dp))
            }
            // Shown only after a search has emitted an empty list.
            searchedFor.value != null && results.value.isEmpty() ->
                Text("No results for \"${searchedFor.value}\"", modifier = Modifier.padding(16.dp))
        }
        val items = results.value
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // The key lambda maps each result to its magnet link, which is also how each card
            // keeps its remembered state.
            items(
                count = items.size,
                key = ItemKeyAt({ (it as TorrentResult).magnetLink }, items),
                contentType = ItemKeyAt2(NullItemKey, items),
                itemContent = { index ->
                    SearchResultCard(items[index], streamingService, stream, streamAction, scope, downloadViewModel)
                }
            )
        }
    }

    // The selector is drawn outside the Column as an overlay, and it stays until Hide, dismissal
    // or Cancel stream clears the flag.
    if (stream.showFileSelector.value) FileSelectorDialog(stream, playlistViewModel, scope)
}

/** The files of a whole-torrent stream; a card plays its file once enough of it is on disk. */
@Composable
private fun FileSelectorDialog(stream: StreamState, playlistViewModel: PlaylistViewModel, scope: CoroutineScope) {
    // Read so that the cards redraw how far each file has come on every progress event.
    stream.tick.intValue
    // The list is read after tick, so the item count comes from the latest event.
    val files = stream.filesToSelect.value
    // Hide and dismissal only close the dialog while the stream goes on. Cancel stream stops the
    // stream and clears the active key and progress, so no card still shows status for it.
    AlertDialog(
        onDismissRequest = { stream.showFileSelector.value = false },
        title = { Text(stream.activeResult.value?.title ?: "Files") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                // The rows have no key, so they are matched by position.
                items(
                    count = files.size,
                    contentType = ItemKeyAt2(NullItemKey2, files),
                    itemContent = {
                        TorrentSearchItem(
                            files, files, playlistViewModel, stream.activeResult, stream.streamId, stream.service, scope, stream.showFileSelector
                        )(this, it)
                    }
                )
            }
        },
        confirmButton = { TextButton(onClick = { stream.showFileSelector.value = false }) { Text("Hide") } },
        dismissButton = {
            TextButton(onClick = {
                stream.stop()
                stream.isLoading.value = false
                stream.activeKey.value = null
                stream.progress.value = null
                stream.showFileSelector.value = false
            }) { Text("Cancel stream") }
        }
    )
}
