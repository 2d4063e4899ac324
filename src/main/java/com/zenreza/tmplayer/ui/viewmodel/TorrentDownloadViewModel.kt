/*
 * Runs torrent downloads for the UI and publishes their state through two StateFlows: a list of
 * finished downloads, and a map of in-flight progress keyed by magnet link, or by magnet link plus
 * file index for single files. Each download collects a progress flow from TorrentDownloadService
 * inside viewModelScope and updates the map on every emission. A Completed emission appends to the
 * list, starts a save through the repository and drops the map entry; Error only drops the entry.
 * removeDownload takes entries out of the list and deletes them from the database, and onCleared
 * shuts the service down.
 */
package com.zenreza.tmplayer.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.zenreza.tmplayer.data.db.TMPlayerDatabase
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.repository.PlaylistRepository
import com.zenreza.tmplayer.data.service.DownloadProgress
import com.zenreza.tmplayer.data.service.TorrentDownloadService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TorrentDownloadViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One service instance lives as long as this ViewModel and is shut down in onCleared.
     */
    private val downloadService = TorrentDownloadService(application)
    // The library's repository, so that a finished download shows in the library at once.
    private val repository = PlaylistViewModel.getSharedRepository(application)

    /**
     * Entries are only appended on completion, with no check for duplicates, so downloading the
     * same torrent twice lists it twice.
     */
    private val _downloads = MutableStateFlow<List<DownloadedTorrent>>(emptyList())
    val downloads: StateFlow<List<DownloadedTorrent>> = _downloads.asStateFlow()

    /**
     * An entry exists only while its download runs and is removed again on Completed or Error.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, DownloadProgress>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, DownloadProgress>> = _downloadProgress.asStateFlow()

    fun downloadTorrent(torrentResult: TorrentResult) {
        try {
            viewModelScope.launch {
                downloadService.downloadTorrent(torrentResult).collect { progress ->
                    try {
                        // A new map is built and assigned rather than mutated, because StateFlow
                        // only emits when its value is replaced with one that is not equal to the
                        // old one.
                        val currentMap = _downloadProgress.value.toMutableMap()
                        // Each emission overwrites the previous state for this link, so the map
                        // holds only the latest progress.
                        currentMap[torrentResult.magnetLink] = progress
                        _downloadProgress.value = currentMap

                        if (progress is DownloadProgress.Completed) {
                            Log.d(TAG, "Download completed: ${progress.torrent.audioFiles.size} files")
                            // Same copy-then-assign pattern as the progress map, so collectors of
                            // downloads are notified.
                            val updatedDownloads = _downloads.value.toMutableList()
                            updatedDownloads.add(progress.torrent)
                            _downloads.value = updatedDownloads

                            // Save to database
                            viewModelScope.launch {
                                // The save runs in its own coroutine so collecting further
                                // progress does not wait on the database.
                                repository.saveDownloadedTorrent(progress.torrent)
                                Log.d(TAG, "Saved to database")
                            }

                            // The entry is removed right after Completed is published, in a new
                            // map: the published one is not changed. StateFlow is conflated, so a
                            // slow collector may never see Completed and only sees the entry
                            // disappear.
                            _downloadProgress.value = currentMap - torrentResult.magnetLink
                        } else if (progress is DownloadProgress.Error) {
                            Log.e(TAG, "Download error: ${progress.message}")
                            // As with Completed, a collector sees Error only if it reads the map
                            // before this removal replaces it.
                            _downloadProgress.value = currentMap - torrentResult.magnetLink
                        } else if (progress is DownloadProgress.Started) {
                            _downloadProgress.value = currentMap
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Download progress error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download error", e)
        }
    }

    /**
     * The service call takes no link; only the map entry for the given link is cleared here.
     */
    fun stopDownload(magnetLink: String) {
        downloadService.stopDownload()
        val currentMap = _downloadProgress.value.toMutableMap()
        currentMap.remove(magnetLink)
        _downloadProgress.value = currentMap
    }

    fun downloadSingleFile(torrentResult: TorrentResult, fileIndex: Int) {
        try {
            viewModelScope.launch {
                downloadService.downloadSingleFile(torrentResult, fileIndex).collect { progress ->
                    try {
                        // For file index 2 the key is the magnet link followed by "_2", so
                        // single-file progress never collides with the whole-torrent entry under
                        // the bare link.
                        val key = "${torrentResult.magnetLink}_$fileIndex"
                        val currentMap = _downloadProgress.value.toMutableMap()
                        currentMap[key] = progress
                        _downloadProgress.value = currentMap

                        if (progress is DownloadProgress.Completed) {
                            Log.d(TAG, "Single file download completed")
                            val updatedDownloads = _downloads.value.toMutableList()
                            updatedDownloads.add(progress.torrent)
                            _downloads.value = updatedDownloads

                            viewModelScope.launch {
                                repository.saveDownloadedTorrent(progress.torrent)
                            }

                            // Unlike downloadTorrent, no Started case is handled; other states are
                            // stored under the key and left in place.
                            _downloadProgress.value = currentMap - key
                        } else if (progress is DownloadProgress.Error) {
                            Log.e(TAG, "Download error: ${progress.message}")
                            _downloadProgress.value = currentMap - key
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Download progress error", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download error", e)
        }
    }

    fun removeDownload(magnetLink: String) {
        val updatedDownloads = _downloads.value.toMutableList()
        // The matching items are captured before removal so their ids are still available for the
        // database delete.
        val toDelete = updatedDownloads.filter { it.magnetLink == magnetLink }
        updatedDownloads.removeIf { it.magnetLink == magnetLink }
        _downloads.value = updatedDownloads

        viewModelScope.launch {
            toDelete.forEach { item ->
                repository.deleteDownloadedTorrent(item.id)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // A failing shutdown is logged instead of thrown, so clearing the ViewModel still
        // completes.
        try {
            downloadService.shutdown()
        } catch (e: Exception) {
            Log.e(TAG, "Shutdown error", e)
        }
    }

    companion object {
        private const val TAG = "TorrentDownloadVM"
        @Volatile
        private var sharedRepository: PlaylistRepository? = null

        fun getSharedRepository(application: Application): PlaylistRepository {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside synchronized stops two threads from each building a database.
            return sharedRepository ?: synchronized(this) {
                sharedRepository ?: run {
                    // fallbackToDestructiveMigration makes Room drop and recreate the tables when
                    // no migration exists for a schema version change, losing stored data.
                    val database = Room.databaseBuilder(
                        application,
                        TMPlayerDatabase::class.java,
                        "tmplayer.db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                    val repo = PlaylistRepository(database.playlistDao(), database.audioFileDao())
                    sharedRepository = repo
                    repo
                }
            }
        }
    }
}
