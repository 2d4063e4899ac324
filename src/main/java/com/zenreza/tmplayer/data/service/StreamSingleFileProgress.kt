/*
 * Polls a torrent's status every 500 ms while the calling coroutine is active and streamId stays
 * in activeStreams. Each tick sends a Progress update with overall progress, download rate, peer
 * count and buffer progress. Once the torrent reports seeding or finished, a Completed message
 * precedes every later Progress message.
 */
package com.zenreza.tmplayer.data.service

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope

import org.libtorrent4j.TorrentHandle

// ═══════════════════════════════════════════════════
// FUNCIÓN: Progreso para archivos únicos
// ═══════════════════════════════════════════════════
internal suspend fun TorrentStreamingService.streamSingleFileProgress(
    streamId: String,
    handle: TorrentHandle,
    channel: ProducerScope<StreamingProgress>
) {
    // Both conditions are checked only between ticks, so removal or cancellation takes effect
    // after the current delay or send.
    while (coroutineContext.isActive && activeStreams.containsKey(streamId)) {
        val status = handle.status()
        
        // Completed is emitted, but progress keeps being reported afterwards
        if (status.isSeeding || status.isFinished) {
            channel.send(StreamingProgress.Completed(streamId))
        }
        
        val progress = status.progress()
        val downloadSpeed = status.downloadRate()
        val numPeers = status.numPeers()
        val bufferProgress = calculateBufferProgress(status)
        
        channel.send(StreamingProgress.Progress(
            overallProgress = progress,
            downloadSpeed = downloadSpeed,
            peers = numPeers,
            streamId = streamId,
            bufferedProgress = bufferProgress
        ))
        
        delay(500)
    }
}
