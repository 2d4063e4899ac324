/*
 * Polls a torrent's status every 500 ms while the calling coroutine is active and streamId stays
 * in activeStreams. Each tick sends a Progress update with overall progress, download rate, peer
 * count and buffer progress. After the torrent reports seeding or finished, Completed is sent
 * again before every Progress.
 */
package com.zenreza.tmplayer.data.service

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope

import org.libtorrent4j.TorrentHandle

// ═══════════════════════════════════════════════════
// FUNCIÓN: Progreso para archivos específicos
// ═══════════════════════════════════════════════════
internal suspend fun TorrentStreamingService.streamSpecificFileProgress(
    streamId: String,
    handle: TorrentHandle,
    channel: ProducerScope<StreamingProgress>
) {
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
        
        // send suspends when the channel has no room, so a slow collector stretches the interval
        // between polls beyond 500 ms.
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
