package com.zenreza.tmplayer.data.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.libtorrent4j.TorrentHandle

/**
 * Per-stream polling loop.
 * Emits Progress and Completed events every 500ms while the scope is active
 * and the stream is still registered in the service's active streams.
 */
internal suspend fun streamProgress(
    scope: CoroutineScope,
    producer: ProducerScope<StreamingProgress>,
    service: TorrentStreamingService,
    streamId: String,
    handle: TorrentHandle
) {
    // The loop ends when the scope is cancelled or the stream is removed from activeStreams, which
    // stops polling this handle.
    while (scope.isActive && service.activeStreams.containsKey(streamId)) {
        val status = handle.status()

        if (status.isSeeding || status.isFinished) {
            // Completed is sent on every poll once the torrent is finished or seeding, each time
            // followed by a Progress event.
            producer.send(StreamingProgress.Completed(streamId))
        }

        val progress = StreamingProgress.Progress(
            status.progress(),
            status.downloadRate(),
            status.numPeers(),
            streamId,
            service.calculateBufferProgress(status)
        )
        // Suspends until the collector has room, so polling pauses while the collector is slow.
        producer.send(progress)
        delay(500)
    }
}
