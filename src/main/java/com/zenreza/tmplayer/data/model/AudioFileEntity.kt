package com.zenreza.tmplayer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audio_files")
data class AudioFileEntity(
    @PrimaryKey val id: String,
    val fileName: String,
    val filePath: String,
    val size: Long,
    val duration: Long,
    val artist: String?,
    val title: String?,
    val album: String?,
    val torrentId: String
)
