/*
 * Exposes playlists and the audio library to the UI as StateFlows and passes user edits on to a
 * PlaylistRepository. The init block starts two collectors in viewModelScope that copy each
 * repository emission into the private mutable flows. The public lists therefore start empty and
 * follow the database as it changes. Each write method launches a coroutine and returns at once,
 * so callers see results only through the flows. One repository and Room database are built per
 * process in the companion object and shared by every instance.
 */
package com.zenreza.tmplayer.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.zenreza.tmplayer.data.db.TMPlayerDatabase
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.data.model.Playlist
import com.zenreza.tmplayer.data.repository.PlaylistRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlaylistViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = getSharedRepository(application)

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    private val _allAudioFiles = MutableStateFlow<List<AudioFile>>(emptyList())
    val allAudioFiles: StateFlow<List<AudioFile>> = _allAudioFiles.asStateFlow()

    init {
        // Separate launches are needed because collect suspends while the flow keeps emitting, so
        // a second collect in the same coroutine would never start.
        viewModelScope.launch {
            repository.getAllPlaylists().collect { _playlists.value = it }
        }
        viewModelScope.launch {
            repository.getAllAudioFiles().collect {
                _allAudioFiles.value = it
                Log.d("PlaylistVM", "Audio files loaded: ${it.size}")
            }
        }
    }

    fun createPlaylist(name: String, description: String? = null) {
        viewModelScope.launch {
            repository.createPlaylist(name, description)
        }
    }

    fun addAudioFilesToPlaylist(playlistId: String, audioFiles: List<AudioFile>) {
        viewModelScope.launch {
            repository.addAudioFilesToPlaylist(playlistId, audioFiles)
        }
    }

    fun saveDownloadedTorrent(torrent: DownloadedTorrent) {
        viewModelScope.launch {
            repository.saveDownloadedTorrent(torrent)
        }
    }

    // Salva arquivos streamed na biblioteca
    fun saveAudioFilesToLibrary(audioFiles: List<AudioFile>, source: String = "") {
        // With an empty source, a random UUID becomes the id and the title is "Streamed". A
        // non-empty source such as "album" serves as both id and title, so repeated saves from one
        // source share an id.
        viewModelScope.launch {
            val torrent = DownloadedTorrent(
                id = source.ifEmpty { UUID.randomUUID().toString() },
                title = source.ifEmpty { "Streamed" },
                magnetLink = "",
                torrentPath = "",
                audioFiles = audioFiles
            )
            repository.saveDownloadedTorrent(torrent)
        }
    }

    fun deletePlaylist(id: String) {
        viewModelScope.launch {
            repository.deletePlaylist(id)
        }
    }

    fun deleteAudioFile(id: String) {
        viewModelScope.launch {
            repository.deleteAudioFile(id)
        }
    }

    fun removeAudioFilesFromPlaylist(playlistId: String, audioFileIds: List<String>) {
        viewModelScope.launch {
            repository.removeAudioFilesFromPlaylist(playlistId, audioFileIds)
        }
    }

    companion object {
        @Volatile private var sharedRepository: PlaylistRepository? = null
        fun getSharedRepository(application: Application): PlaylistRepository {
            // The volatile read skips the lock once the repository is set, and the second check
            // inside synchronized keeps two threads from each building a database.
            return sharedRepository ?: synchronized(this) {
                sharedRepository ?: run {
                    // On a schema version change with no migration, Room drops and recreates the
                    // tables, discarding stored data.
                    val database = Room.databaseBuilder(
                        application,
                        TMPlayerDatabase::class.java,
                        "tmplayer.db"
                    ).fallbackToDestructiveMigration().build()
                    PlaylistRepository(database.playlistDao(), database.audioFileDao()).also {
                        sharedRepository = it
                    }
                }
            }
        }
    }
}
