package com.zenreza.tmplayer.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenreza.tmplayer.data.model.AudioFileEntity
import com.zenreza.tmplayer.data.model.Playlist

@Database(entities = [AudioFileEntity::class, Playlist::class], version = 1, exportSchema = false)
@TypeConverters(TMPlayerDatabase.Converters::class)
abstract class TMPlayerDatabase : RoomDatabase() {
    abstract fun audioFileDao(): AudioFileDao
    abstract fun playlistDao(): PlaylistDao

    /** A playlist's ids are stored as one JSON array, in order. */
    class Converters {
        private val gson = Gson()

        @TypeConverter
        fun fromIds(ids: List<String>): String = gson.toJson(ids)

        @TypeConverter
        fun toIds(json: String): List<String> =
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
    }
}
