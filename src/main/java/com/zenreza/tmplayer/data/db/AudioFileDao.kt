package com.zenreza.tmplayer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenreza.tmplayer.data.model.AudioFileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AudioFileDao {
    @Query("SELECT * FROM audio_files")
    fun getAllAudioFiles(): Flow<List<AudioFileEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudioFiles(audioFiles: List<AudioFileEntity>)

    @Query("DELETE FROM audio_files WHERE torrentId = :torrentId")
    suspend fun deleteAudioFilesByTorrentId(torrentId: String)

    @Query("DELETE FROM audio_files WHERE id = :id")
    suspend fun deleteAudioFileById(id: String)
}
