/*
 * Keeps playlists and audio file rows in step across two DAOs. A playlist stores an ordered list
 * of audio file ids, while the audio files live in their own table. Files are written there either
 * when they are added to a playlist or when a downloaded torrent is saved. Edits to a playlist
 * read it, change its id list in memory and write back a copy. Reads come back as Flows, with
 * stored entities mapped to AudioFile models.
 */
package com.zenreza.tmplayer.data.repository

import com.zenreza.tmplayer.data.db.AudioFileDao
import com.zenreza.tmplayer.data.db.PlaylistDao
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.AudioFileEntity
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.data.model.Playlist

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PlaylistRepository(
    private val playlistDao: PlaylistDao,
    private val audioFileDao: AudioFileDao
) {
    fun getAllPlaylists(): Flow<List<Playlist>> {
        return playlistDao.getAllPlaylists()
    }
    
    suspend fun createPlaylist(name: String, description: String? = null): String {
        val playlist = Playlist(
            id = UUID.randomUUID().toString(),
            name = name,
            description = description
        )
        playlistDao.insertPlaylist(playlist)
        return playlist.id // Devolver el ID generado
    }
    
    suspend fun addAudioFilesToPlaylist(playlistId: String, audioFiles: List<AudioFile>) {
        // If no playlist has this id, the method returns at once, and none of the given files are
        // inserted.
        val playlist = playlistDao.getPlaylistById(playlistId) ?: return
        
        // The working list is a copy, so new ids are appended after the existing ones in order. A
        // file already in the playlist is appended again, so adding [a] to [a] gives [a, a].
        val existingIds = playlist.audioFileIds.toMutableList()
        
        // Insertar archivos de audio y obtener sus IDs
        for (audioFile in audioFiles) {
            // A stored file keeps its id and torrent, so its row is written again as it is rather
            // than copied; a file without an id gets a fresh one.
            val audioFileEntity = AudioFileEntity(
                id = audioFile.id.ifEmpty { UUID.randomUUID().toString() },
                fileName = audioFile.fileName,
                filePath = audioFile.filePath,
                size = audioFile.size,
                duration = audioFile.duration,
                artist = audioFile.artist,
                title = audioFile.title,
                album = audioFile.album,
                torrentId = audioFile.torrentId
            )
            
            // Each file is inserted on its own inside the loop, so its id is known before it is
            // recorded for the playlist.
            audioFileDao.insertAudioFiles(listOf(audioFileEntity))
            existingIds.add(audioFileEntity.id)
        }
        
        // A single update at the end writes the whole new id list, covering every file from the
        // loop.
        playlistDao.updatePlaylist(playlist.copy(audioFileIds = existingIds))
    }
    
    suspend fun saveDownloadedTorrent(torrent: DownloadedTorrent) {
        // Every file is tagged with this torrent's id, whatever torrentId it carried before. An
        // empty file list ends in an insert of an empty list.
        val audioFileEntities = torrent.audioFiles.map { audioFile ->
            AudioFileEntity(
                id = audioFile.id.ifEmpty { UUID.randomUUID().toString() },
                fileName = audioFile.fileName,
                filePath = audioFile.filePath,
                size = audioFile.size,
                duration = audioFile.duration,
                artist = audioFile.artist,
                title = audioFile.title,
                album = audioFile.album,
                torrentId = torrent.id
            )
        }
        
        audioFileDao.insertAudioFiles(audioFileEntities)
    }
    
    fun getAllAudioFiles(): Flow<List<AudioFile>> {
        return audioFileDao.getAllAudioFiles().map { audioFileEntities ->
            audioFileEntities.map { entity ->
                AudioFile(
                    id = entity.id,
                    fileName = entity.fileName,
                    filePath = entity.filePath,
                    size = entity.size,
                    duration = entity.duration,
                    artist = entity.artist,
                    title = entity.title,
                    album = entity.album,
                    torrentId = entity.torrentId
                )
            }
        }
    }
    
    suspend fun deletePlaylist(id: String) {
        playlistDao.deletePlaylist(id)
    }
    
    suspend fun deleteDownloadedTorrent(torrentId: String) {
        // Only audio file rows are removed here, and playlist id lists are left as they are.
        audioFileDao.deleteAudioFilesByTorrentId(torrentId)
    }
    
    suspend fun deleteAudioFile(id: String) {
        audioFileDao.deleteAudioFileById(id)
    }
    
    suspend fun removeAudioFilesFromPlaylist(playlistId: String, audioFileIds: List<String>) {
        val playlist = playlistDao.getPlaylistById(playlistId) ?: return
        
        val existingIds = playlist.audioFileIds.toMutableList()
        // Because removeAll is given a set, every occurrence of each id is removed, so removing
        // [a] from [a, b, a] leaves [b]. Ids that are not in the list are ignored.
        existingIds.removeAll(audioFileIds.toSet())
        
        playlistDao.updatePlaylist(playlist.copy(audioFileIds = existingIds))
    }
}
