package com.zenreza.tmplayer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * audioFileIds keeps the playlist's order and may hold the same id more than once.
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey val id: String,
    val name: String,
    val description: String? = null,
    val audioFileIds: List<String> = emptyList()
)
