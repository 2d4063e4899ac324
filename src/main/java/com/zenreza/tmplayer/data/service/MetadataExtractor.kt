/*
 * Fills in the title, artist, album and duration of AudioFile values by reading tags from each
 * file path with Android's MediaMetadataRetriever, and returns copies. Each call opens and
 * releases its own retriever, and any Exception falls back to the unchanged input.
 */
package com.zenreza.tmplayer.data.service

import android.media.MediaMetadataRetriever

import com.zenreza.tmplayer.data.model.AudioFile

class MetadataExtractor {
    
    fun extractMetadata(audioFile: AudioFile): AudioFile {
        return try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(audioFile.filePath)

                val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)

                val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Duration comes back as a string of milliseconds, so a non-numeric value such as
                // "abc" becomes null and the existing duration is kept.
                val durationMs = durationString?.toLongOrNull()

                audioFile.copy(
                    title = title ?: audioFile.title,
                    artist = artist ?: audioFile.artist,
                    album = album ?: audioFile.album,
                    duration = durationMs ?: audioFile.duration
                )
            } finally {
                // Runs on success and on exception, before the outer catch, so the native
                // retriever is freed even when setDataSource throws.
                retriever.release()
            }
        } catch (e: Exception) {
            // If metadata extraction fails, return original file
            audioFile
        }
    }
    
    /**
     * Processes the files one at a time on the calling thread and keeps the list order.
     */
    fun extractMetadata(audioFiles: List<AudioFile>): List<AudioFile> {
        return audioFiles.map { extractMetadata(it) }
    }
}
