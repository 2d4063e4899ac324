package com.zenreza.tmplayer.ui.screen

import androidx.compose.runtime.MutableState

import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.service.TorrentStreamingService
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves the files that are already sufficiently downloaded to the library, starts playback of the
 * chosen file and keeps the stream of that file going in the background.
 */
internal class FileSelectorConfirm(
    private val isReady: Boolean,
    private val filesToSelect: List<AudioFile>,
    private val playlistViewModel: PlaylistViewModel,
    private val audioFile: AudioFile,
    private val activeStreamResult: MutableState<TorrentResult?>,
    private val currentStreamId: MutableState<String?>,
    private val streamingService: MutableState<TorrentStreamingService?>,
    private val scope: CoroutineScope,
    private val showFileSelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Before the stream is ready this does nothing and the selector stays open.
        if (!isReady) return
        // Only files with at least 512 KiB on disk, or the whole of a shorter file, are playable
        val sel = filesToSelect.filter {
            val f = File(it.filePath)
            f.exists() && f.length() >= minOf(512 * 1024L, it.size)
        }
        // If the chosen file does not pass the size check, nothing is saved or played and the
        // selector stays open.
        if (audioFile !in sel) return
        // Falls back to a fixed folder name when no torrent result is active.
        val folderName = activeStreamResult.value?.title ?: "Streamed"
        playlistViewModel.saveAudioFilesToLibrary(sel, folderName)
        // The filtered list is passed as the queue, so files below the threshold are left out of
        // playback.
        AudioController.playAudio(audioFile, sel)
        currentStreamId.value?.let { sid ->
            streamingService.value?.let { svc ->
                scope.launch {
                    // The emitted values are discarded. Collecting only keeps the stream for this
                    // file running as long as the scope lives. The file is named by its position in
                    // the stream's files.
                    svc.streamSpecificFile(sid, filesToSelect.indexOf(audioFile)).collect { }
                }
            }
        }
        // The selector is closed only when playback has actually started.
        showFileSelector.value = false
    }
}
