/*
 * Streams audio out of torrents with libtorrent4j. A magnet link or a local .torrent path is added
 * to one shared session and downloads into a per-stream folder under the app's external downloads
 * directory. The flow methods then poll the handle once a second, emitting Started, Progress,
 * FilesFound, Error and Ready. A ready stream is registered in activeStreams: the path lookups
 * read that map, and each post-Ready progress loop runs while its entry stays. stopStream removes
 * the entry, drops the torrent and stops the session when none remain, while getTorrentFiles lists
 * audio entries from metadata alone and caches them by link.
 */
package com.zenreza.tmplayer.data.service

import android.content.Context
import android.os.Environment
import android.util.Log
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.TorrentResult
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus

class TorrentStreamingService(private val context: Context) {

    companion object {
        private const val TAG = "TorrentStreaming"
        private const val BUFFER_SIZE_KB = 512
        private const val MIN_PIECE_SIZE = 32 * 1024
        /**
         * Matched against the end of the lowercased name after a dot, so "Track.FLAC" counts but a
         * name that is just "flac" does not.
         */
        private val audioExtensions = setOf("mp3", "flac", "wav", "m4a", "aac", "ogg", "wma", "opus", "ape", "alac")
    }

    /**
     * Registered streams keyed by streamId. An entry is added only once a flow reaches Ready and
     * is removed by stopStream, and its presence keeps every one-second progress loop running.
     */
    internal val activeStreams = ConcurrentHashMap<String, TorrentStream>()
    /**
     * Audio listings keyed by magnet link or .torrent path. A list is stored only when no
     * exception was thrown, and a magnet whose metadata comes back null is not stored, so the next
     * call tries again.
     */
    private val fileListCache = ConcurrentHashMap<String, List<AudioFile>>()
    /**
     * Background scope for prefetching. SupervisorJob keeps one failed prefetch from cancelling
     * the others, and shutdown cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Shared by all streams. It is null until a start succeeds, and it is set back to null when
     * stopStream finds no stream left or on shutdown.
     */
    private var session: SessionManager? = null
    /**
     * Resolved on first use and created with its parents if missing; each stream gets a subfolder
     * named by its streamId.
     */
    private val downloadsDir: File by lazy {
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TMPlayer/streaming").apply { mkdirs() }
    }

    /**
     * A failed start here is swallowed and leaves session null; ensureSession retries the start on
     * the next stream or listing request.
     */
    init {
        try {
            session = SessionManager()
            session?.start()
        } catch (_: Exception) { }
    }

    /**
     * Synchronized so that two callers who both find session null do not each start a manager.
     * Returns null when starting throws, and callers then report an error or return an empty list.
     */
    @Synchronized
    private fun ensureSession(): SessionManager? {
        if (session == null) {
            try {
                val manager = SessionManager()
                manager.start()
                session = manager
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start session: ${e.message}")
            }
        }
        return session
    }

    /**
     * Emits Started, waits up to about two minutes for an audio file that can start, then sends
     * Ready. The channel flow stays open after Ready while the launched progress loop runs, which
     * lasts until stopStream removes the entry.
     */
    fun streamTorrent(torrentResult: TorrentResult): Flow<StreamingProgress> = channelFlow {
        val streamId = UUID.randomUUID().toString()
        var added: TorrentHandle? = null

        try {
            send(StreamingProgress.Started)

            val session = ensureSession()
            if (session == null) {
                send(StreamingProgress.Error("Failed to start session"))
                return@channelFlow
            }

            // The folder name equals streamId, so findAudioFiles scans only this torrent's output.
            val saveDir = File(downloadsDir, streamId).apply { mkdirs() }
            val handle = withContext(Dispatchers.IO) {
                val magnet = torrentResult.magnetLink
                // A link without the magnet scheme is read as the path of a local .torrent file. A
                // null metadata result leaves torrentInfo null and ends with the handle error
                // below.
                val torrentInfo = if (magnet.startsWith("magnet:")) {
                    session.fetchMagnet(magnet, 15, saveDir)?.let { TorrentInfo(it) }
                } else {
                    TorrentInfo(File(magnet))
                }
                torrentInfo?.let {
                    // download adds the torrent to the session, and find looks it up again by info
                    // hash to get the handle used for polling and priorities.
                    session.download(it, saveDir)
                    session.find(it.infoHash())
                }
            }

            if (handle == null) {
                send(StreamingProgress.Error("Failed to get torrent handle"))
                return@channelFlow
            }
            // Recorded so the finally block can remove the torrent if this flow ends before the
            // stream is registered.
            added = handle

            // Runs before polling starts so that audio pieces are requested first.
            prioritizeAudioFiles(handle)

            var elapsed = 0
            val checkInterval = 1000
            var lastAudioFiles = emptyList<AudioFile>()
            var emittedFilesFound = false

            // Polls once a second. FilesFound is sent once, on the first poll that sees audio on
            // disk. The loop ends when the chosen file passes isFileReadyForPlayback, or when the
            // torrent is seeding or finished with audio present. elapsed first exceeds 120000 on
            // the 121st poll, so that poll still sends its Progress before the timeout error.
            while (true) {
                delay(checkInterval.toLong())
                elapsed += checkInterval

                val status = handle.status()
                // Rescanned on every poll. The AudioFile ids are random, so each scan yields new
                // ids for the same files.
                val audioFiles = findAudioFiles(saveDir, streamId)

                if (audioFiles.isNotEmpty()) {
                    if (!emittedFilesFound) {
                        lastAudioFiles = audioFiles
                        emittedFilesFound = true
                        send(StreamingProgress.FilesFound(audioFiles))
                    }

                    val playableFile = findPlayableAudioFile(audioFiles, handle)
                    if (playableFile != null && isFileReadyForPlayback(playableFile, handle)) {
                        lastAudioFiles = audioFiles
                        break
                    }
                }

                // Polls that do not break also report raw progress and the current disk listing,
                // but no buffer figure.
                send(StreamingProgress.Progress(status.progress(), status.downloadRate(), status.numPeers(), streamId, audioFiles = audioFiles))

                if (status.isSeeding() || status.isFinished) {
                    lastAudioFiles = findAudioFiles(saveDir, streamId)
                    if (lastAudioFiles.isNotEmpty()) break
                }

                if (elapsed > 120_000) {
                    send(StreamingProgress.Error("Timeout waiting for audio files"))
                    return@channelFlow
                }
            }

            if (lastAudioFiles.isEmpty()) {
                lastAudioFiles = findAudioFiles(saveDir, streamId)
            }

            if (lastAudioFiles.isEmpty()) {
                send(StreamingProgress.Error("No audio files found in torrent"))
                return@channelFlow
            }

            val torrentStream = TorrentStream(streamId = streamId, title = torrentResult.title, magnetLink = torrentResult.magnetLink, audioFiles = lastAudioFiles, handle = handle, torrentInfo = handle.torrentFile())
            // Registering here is what stopStream and the finally block check: once the entry
            // exists, the torrent stays in the session until stopStream.
            activeStreams[streamId] = torrentStream

            send(StreamingProgress.Ready(torrentStream))

            // Keep reporting download progress while the stream is active
            launch {
                // calculateBufferProgress here divides done bytes by wanted bytes.
                // prioritizeAudioFiles ignores no file, so every file counts as wanted.
                while (activeStreams.containsKey(streamId)) {
                    delay(1000)
                    val status = handle.status()
                    send(StreamingProgress.Progress(status.progress(), status.downloadRate(), status.numPeers(), streamId, calculateBufferProgress(status)))
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Streaming error: ${e.message}", e)
            send(StreamingProgress.Error(e.message ?: "Streaming failed"))
        } finally {
            // A torrent that did not become a registered stream (timeout, error, cancel) leaves the
            // session, since stopStream can't reach it.
            if (!activeStreams.containsKey(streamId)) added?.let { session?.remove(it) }
        }
    }

    /**
     * Re-targets an already registered stream at one of its listed files; fileIndex indexes
     * stream.audioFiles, not the torrent. No Started is sent, and a missing stream or index yields
     * a single Error.
     */
    fun streamSpecificFile(streamId: String, fileIndex: Int): Flow<StreamingProgress> = channelFlow {
        val stream = activeStreams[streamId] ?: run {
            send(StreamingProgress.Error("Stream not found"))
            return@channelFlow
        }

        val file = stream.audioFiles.getOrNull(fileIndex) ?: run {
            send(StreamingProgress.Error("File not found"))
            return@channelFlow
        }

        val handle = stream.handle
        if (handle != null) {
            try {
                val totalFiles = handle.torrentFile().numFiles()
                // Every other file is ignored. The chosen file is found in the torrent by its
                // name; a name the torrent lacks throws, and the error is only logged, so Ready is
                // still sent.
                val priorities = Array(totalFiles) { Priority.IGNORE }
                priorities[findFileIndex(handle.torrentFile(), file.fileName)] = Priority.TOP_PRIORITY
                handle.prioritizeFiles(priorities)
            } catch (e: Exception) { Log.e(TAG, "Set priority error: ${e.message}") }
        }

        // Ready is sent even when the stream has no handle. In that case no progress loop follows
        // and the flow completes at once.
        send(StreamingProgress.Ready(stream))

        if (handle != null) {
            // Runs while the stream stays registered, so the flow remains open after Ready until
            // stopStream.
            launch {
                while (activeStreams.containsKey(streamId)) {
                    delay(1000)
                    val status = handle.status()
                    send(StreamingProgress.Progress(status.progress(), status.downloadRate(), status.numPeers(), streamId, calculateBufferProgress(status)))
                }
            }
        }
    }

    /**
     * Blocking call. For a magnet link it fetches metadata into a throwaway folder named by the
     * current time, then deletes that folder. It lists the torrent entries whose names end in an
     * audio extension, each with its torrent file index and an empty path and streamId. A missing
     * local .torrent gives an empty list, and that list is still cached.
     */
    fun getTorrentFiles(torrentResult: TorrentResult): List<AudioFile> {
        // A cache hit returns the stored list itself, including an empty one.
        fileListCache[torrentResult.magnetLink]?.let { return it }

        val files = mutableListOf<AudioFile>()
        try {
            val magnet = torrentResult.magnetLink

            if (magnet.startsWith("magnet:")) {
                val session = ensureSession() ?: return files
                val metadataDir = File(downloadsDir, "metadata_${System.currentTimeMillis()}").apply { mkdirs() }

                val torrentFile = session.fetchMagnet(magnet, 15, metadataDir)
                if (torrentFile == null) {
                    // Returns before caching, so the next call fetches the metadata again.
                    metadataDir.deleteRecursively()
                    return files
                }

                val torrentInfo = TorrentInfo(torrentFile)
                for (i in 0 until torrentInfo.numFiles()) {
                    val name = torrentInfo.files().fileName(i)
                    val lowerName = name.lowercase()
                    if (audioExtensions.any { lowerName.endsWith(".$it") }) {
                        files.add(AudioFile(id = UUID.randomUUID().toString(), fileName = name, filePath = "", size = torrentInfo.files().fileSize(i), fileIndex = i, streamId = ""))
                    }
                }

                metadataDir.deleteRecursively()
            } else {
                val torrentFile = File(magnet)
                if (torrentFile.exists()) {
                    val torrentInfo = TorrentInfo(torrentFile)
                    for (i in 0 until torrentInfo.numFiles()) {
                        val name = torrentInfo.files().fileName(i)
                        val lowerName = name.lowercase()
                        if (audioExtensions.any { lowerName.endsWith(".$it") }) {
                            files.add(AudioFile(id = UUID.randomUUID().toString(), fileName = name, filePath = "", size = torrentInfo.files().fileSize(i), fileIndex = i, streamId = ""))
                        }
                    }
                }
            }

            fileListCache[magnet] = files
        } catch (e: Exception) {
            Log.e(TAG, "getTorrentFiles error: ${e.message}")
        }

        return files
    }

    /**
     * Streams one torrent entry chosen by its torrent file index, as carried in the
     * AudioFile.fileIndex from getTorrentFiles. An index outside the torrent throws when the
     * priority is set and ends as an Error, after which the finally block removes the torrent.
     */
    fun streamSingleFile(torrentResult: TorrentResult, fileIndex: Int): Flow<StreamingProgress> = channelFlow {
        val streamId = UUID.randomUUID().toString()
        var added: TorrentHandle? = null

        try {
            send(StreamingProgress.Started)

            val session = ensureSession()
            if (session == null) {
                send(StreamingProgress.Error("Failed to start session"))
                return@channelFlow
            }

            val saveDir = File(downloadsDir, streamId).apply { mkdirs() }
            val handle = withContext(Dispatchers.IO) {
                val magnet = torrentResult.magnetLink
                val torrentInfo = if (magnet.startsWith("magnet:")) {
                    session.fetchMagnet(magnet, 15, saveDir)?.let { TorrentInfo(it) }
                } else {
                    TorrentInfo(File(magnet))
                }
                torrentInfo?.let {
                    session.download(it, saveDir)
                    session.find(it.infoHash())
                }
            }

            if (handle == null) {
                send(StreamingProgress.Error("Failed to get torrent handle"))
                return@channelFlow
            }
            added = handle

            val torrentInfo = handle.torrentFile() ?: run {
                send(StreamingProgress.Error("Failed to get torrent info"))
                return@channelFlow
            }

            // Download only the requested file
            withContext(Dispatchers.IO) {
                val priorities = Array(torrentInfo.numFiles()) { Priority.IGNORE }
                priorities[fileIndex] = Priority.TOP_PRIORITY
                handle.prioritizeFiles(priorities)
            }

            val fileName = torrentInfo.files().fileName(fileIndex)
            val fileSize = torrentInfo.files().fileSize(fileIndex)
            val pieceLength = torrentInfo.pieceLength().toLong()
            val fileOffset = torrentInfo.files().fileOffset(fileIndex)
            // firstPiece holds the file's first byte, and lastPiece is the end offset rounded up
            // to whole pieces. With 1 MiB pieces, a 3 MiB offset and a 5 MiB size, firstPiece is 3
            // and lastPiece is 8, while the file's bytes lie in pieces 3 through 7.
            val firstPiece = (fileOffset / pieceLength).toInt()
            val lastPiece = ((fileOffset + fileSize + pieceLength - 1) / pieceLength).toInt()

            handle.setSequentialRange(firstPiece, lastPiece)

            // Pieces at the start of the file that must be present before playback
            val minBufferBytes = (fileSize * 10 / 100).coerceIn(2L * 1024 * 1024, 10L * 1024 * 1024).coerceAtMost(fileSize)
            // Ten percent of the file, held between 2 and 10 MiB, capped at the file size,
            // converted to whole pieces and capped at lastPiece - firstPiece. With 1 MiB pieces, a
            // 50 MiB file needs 5 pieces, a 1 MiB file needs 1 and a 300 MiB file needs 10.
            val minBufferPieces = ((minBufferBytes + pieceLength - 1) / pieceLength).toInt()
                .coerceAtMost(lastPiece - firstPiece)
            var elapsed = 0

            // Checks the leading pieces once a second and sends Progress only while some are
            // missing. Seeding or finished also ends the wait without the piece check, and going
            // past 120 seconds sends the timeout error.
            while (true) {
                delay(1000)
                elapsed += 1000

                val isReady = withContext(Dispatchers.IO) {
                    (0 until minBufferPieces).all { handle.havePiece(firstPiece + it) }
                }
                if (isReady) break

                val status = withContext(Dispatchers.IO) { handle.status() }
                send(StreamingProgress.Progress(status.progress(), status.downloadRate(), status.numPeers(), streamId))

                if (status.isSeeding || status.isFinished) break
                if (elapsed > 120_000) { send(StreamingProgress.Error("Timeout waiting for file")); return@channelFlow }
            }

            // Searches the stream's folder by name. The AudioFile size below is the file's length
            // on disk at this moment, not its size in the torrent.
            val actualFilePath = findFilePath(saveDir, fileName)
                ?: return@channelFlow send(StreamingProgress.Error("File path not found"))

            val audioFile = AudioFile(id = UUID.randomUUID().toString(), fileName = fileName, filePath = actualFilePath.absolutePath, size = actualFilePath.length(), fileIndex = fileIndex, streamId = streamId)
            val torrentStream = TorrentStream(streamId = streamId, title = torrentResult.title, magnetLink = torrentResult.magnetLink, audioFiles = listOf(audioFile), handle = handle, torrentInfo = handle.torrentFile())
            // The stream holds just this one file, so getStreamFilePath answers only index 0 for
            // it.
            activeStreams[streamId] = torrentStream

            send(StreamingProgress.Ready(torrentStream))

            launch {
                while (activeStreams.containsKey(streamId)) {
                    delay(1000)
                    val status = handle.status()
                    send(StreamingProgress.Progress(status.progress(), status.downloadRate(), status.numPeers(), streamId, calculateBufferProgress(status)))
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Stream single file error: ${e.message}", e)
            send(StreamingProgress.Error(e.message ?: "Streaming failed"))
        } finally {
            if (!activeStreams.containsKey(streamId)) added?.let { session?.remove(it) }
        }
    }

    /**
     * Returns the first match in directory listing order: a file named exactly fileName, or one
     * whose path ends with it after a slash.
     */
    private fun findFilePath(saveDir: File, fileName: String): File? {
        return getAllFiles(saveDir).firstOrNull { it.name == fileName || it.absolutePath.endsWith("/$fileName") }
    }

    /**
     * Depth-first list of plain files under a folder; a folder whose listFiles gives null adds
     * nothing.
     */
    private fun getAllFiles(file: File): List<File> {
        val result = mutableListOf<File>()
        file.listFiles()?.forEach { f -> if (f.isDirectory) result.addAll(getAllFiles(f)) else result.add(f) }
        return result
    }

    /**
     * Recursive scan that keeps files with an audio extension and more than 1024 bytes on disk, so
     * new empty or tiny files are skipped. Entries get the on-disk path and size but no torrent
     * index. An exception stops the scan at its own folder level, and the files gathered so far
     * are returned.
     */
    private fun findAudioFiles(torrentDir: File, streamId: String): List<AudioFile> {
        val files = mutableListOf<AudioFile>()
        try {
            val children = torrentDir.listFiles() ?: return files
            for (file in children) {
                if (file.isDirectory) {
                    files.addAll(findAudioFiles(file, streamId))
                } else {
                    val lowerName = file.name.lowercase()
                    if (audioExtensions.any { lowerName.endsWith(".$it") } && file.length() > 1024) {
                        files.add(AudioFile(id = UUID.randomUUID().toString(), fileName = file.name, filePath = file.absolutePath, size = file.length(), streamId = streamId))
                    }
                }
            }
        } catch (e: Exception) { Log.e(TAG, "Find audio files error: ${e.message}") }
        return files
    }

    /**
     * Returns the first listed file whose opening pieces are all present. It checks half the
     * file's on-disk size in pieces, but at most 4: with 256 KiB pieces a 10 MiB file would need
     * 20 pieces, so only pieces firstPiece to firstPiece+3 are checked. Files not found in the
     * torrent are skipped, and an error on one file moves on to the next.
     */
    private fun findPlayableAudioFile(audioFiles: List<AudioFile>, handle: TorrentHandle): AudioFile? {
        val torrentInfo = handle.torrentFile() ?: return null
        for (audioFile in audioFiles) {
            val fileIndex = findFileIndex(torrentInfo, audioFile.fileName)
            if (fileIndex >= 0) {
                try {
                    val pieceLength = handle.torrentFile().pieceLength()
                    val fileSize = audioFile.size
                    if (fileSize > 0) {
                        val firstPiece = (torrentInfo.files().fileOffset(fileIndex) / pieceLength).toInt()
                        val neededBytes = (fileSize * 50) / 100
                        val neededPieces = ((neededBytes + pieceLength - 1) / pieceLength).toInt().coerceAtMost(4)
                        var ready = true
                        for (i in 0 until neededPieces) if (!handle.havePiece(firstPiece + i)) { ready = false; break }
                        if (ready) return audioFile
                    }
                } catch (_: Exception) { }
            }
        }
        // Fall back to the first file larger than 1 MB
        for (audioFile in audioFiles) if (audioFile.size > 1024 * 1024) return audioFile
        // Reached when no file passed the piece check and none is over 1 MiB on disk; the fallback
        // pick is still gated by isFileReadyForPlayback in streamTorrent.
        return null
    }

    /**
     * Any exception from the file or torrent lookups counts as not ready.
     */
    private fun isFileReadyForPlayback(audioFile: AudioFile, handle: TorrentHandle): Boolean {
        return try {
            val file = File(audioFile.filePath)
            // Needs the first half of the file, by its size in the torrent and clamped to 2–10
            // MiB, in downloaded pieces: on disk a file can have its full length before its start
            // is written. An 8 MiB file needs 4 MiB, a 100 MiB file needs 10 MiB, and a 3 MiB file
            // needs 2 MiB. The minimum is not capped at the file size, so a file whose on-disk
            // length stays under 2 MiB is not counted as ready here. The wait loop can still end
            // when the torrent is seeding or finished.
            val info = handle.torrentFile()
            val index = findFileIndex(info, audioFile.fileName)
            val offset = info.files().fileOffset(index)
            val minRequired = (info.files().fileSize(index) * 50 / 100).coerceIn(2L * 1024 * 1024, 10L * 1024 * 1024)
            val firstPiece = (offset / info.pieceLength()).toInt()
            // lastPiece holds the byte at offset + minRequired - 1, so the count is inclusive.
            // With offset 0, 1 MiB pieces and a 4 MiB minimum, pieces 0 through 3 give a count of
            // 4.
            val lastPiece = ((offset + minRequired - 1) / info.pieceLength()).toInt()
            file.exists() && file.length() >= minRequired &&
                isBeginningReady(handle, lastPiece - firstPiece + 1, firstPiece)
        } catch (_: Exception) { false }
    }

    /**
     * Returns the first index whose entry name matches, or -1 when no entry matches.
     */
    private fun findFileIndex(torrentInfo: TorrentInfo, filePath: String): Int {
        for (i in 0 until torrentInfo.numFiles()) {
            val name = torrentInfo.files().fileName(i)
            // The name matches whole, or as the last part of a path.
            if (name == filePath || filePath.endsWith("/$name")) return i
        }
        return -1
    }

    /**
     * Marks audio entries TOP_PRIORITY and the rest LOW, so no file is ignored. Does nothing for a
     * torrent without metadata or files, and logs any exception.
     */
    private fun prioritizeAudioFiles(handle: TorrentHandle) {
        try {
            val torrentInfo = handle.torrentFile()
            if (torrentInfo == null || torrentInfo.numFiles() == 0) return
            val totalFiles = torrentInfo.numFiles()
            val pieceLength = torrentInfo.pieceLength().toLong()
            val priorities = Array(totalFiles) { Priority.LOW }
            // One sequential range spans every audio file: each call replaces the last range.
            var first = Int.MAX_VALUE
            var last = -1
            for (i in 0 until totalFiles) {
                val name = torrentInfo.files().fileName(i)
                val lowerName = name.lowercase()
                if (audioExtensions.any { lowerName.endsWith(".$it") }) {
                    priorities[i] = Priority.TOP_PRIORITY
                    val o = torrentInfo.files().fileOffset(i)
                    val end = o + torrentInfo.files().fileSize(i)
                    // With 1 MiB pieces, audio at offset 2 MiB with size 3.5 MiB and at offset 10
                    // MiB with size 2 MiB gives first 2 and last 12. Pieces 6 to 9, which hold
                    // other files, fall inside the range too.
                    first = minOf(first, (o / pieceLength).toInt())
                    last = maxOf(last, ((end + pieceLength - 1) / pieceLength).toInt())
                }
            }
            // last stays -1 when no entry has an audio extension; then no range is set, and every
            // file keeps LOW priority.
            if (last >= 0) handle.setSequentialRange(first, last)
            handle.prioritizeFiles(priorities)
        } catch (e: Exception) { Log.e(TAG, "Prioritize error: ${e.message}") }
    }

    /**
     * The share of wanted bytes already done: 30 MiB of 120 MiB gives 0.25. When nothing is wanted
     * it falls back to the status's own progress, and any exception reads as 0.
     */
    internal fun calculateBufferProgress(status: TorrentStatus): Float {
        return try {
            val totalDone = status.totalDone()
            val totalWanted = status.totalWanted()
            if (totalWanted > 0) {
                (totalDone.toFloat() / totalWanted).coerceIn(0f, 1f)
            } else {
                status.progress()
            }
        } catch (_: Exception) { 0f }
    }

    /**
     * fileIndex is a position in the stream's audioFiles list, not a torrent file index. Returns
     * null for an unknown stream or position.
     */
    fun getStreamFilePath(streamId: String, fileIndex: Int): String? {
        val stream = activeStreams[streamId] ?: return null
        return stream.audioFiles.getOrNull(fileIndex)?.filePath
    }

    fun streamAudioFile(streamId: String, fileIndex: Int): String? = getStreamFilePath(streamId, fileIndex)

    fun getActiveStream(streamId: String): TorrentStream? = activeStreams[streamId]

    /**
     * A snapshot copy, so later registrations or stops do not show in the returned map.
     */
    fun getAllActiveStreams(): Map<String, TorrentStream> = activeStreams.toMap()

    /**
     * Once no other stream is active, this also stops the shared session and clears it, so
     * ensureSession starts a fresh one on next use.
     */
    fun stopStream(streamId: String) {
        // Pauses the torrent before removing it from the session. An unknown streamId skips this
        // step but still reaches the session check below.
        activeStreams.remove(streamId)?.let { stream ->
            try {
                stream.handle?.let { handle ->
                    handle.pause()
                    session?.remove(handle)
                }
            } catch (e: Exception) { Log.e(TAG, "Stop stream error: ${e.message}") }
        }
        // While any stream is still registered, the session keeps running.
        if (activeStreams.isNotEmpty()) return
        try {
            session?.stop()
        } catch (_: Exception) { }
        session = null
    }

    /**
     * Stops each registered stream over a copy of the keys, since stopStream edits the map. The
     * last of those calls already stops the session, so the stop here covers the case with no
     * streams. Cancelling the scope means that later prefetch launches do not run.
     */
    fun shutdown() {
        activeStreams.keys.toList().forEach { stopStream(it) }
        try {
            session?.stop()
            session = null
        } catch (e: Exception) { Log.e(TAG, "Shutdown error: ${e.message}") }
        scope.cancel()
    }

    /**
     * Fetches the file lists of new results in the background, so that expanding one finds its
     * list in fileListCache; results already cached are skipped.
     */
    fun prefetchFileLists(torrentResults: List<TorrentResult>) {
        // The cache is checked when the launch happens, so a result passed again before its first
        // fetch finishes is fetched a second time.
        torrentResults.filterNot { fileListCache.containsKey(it.magnetLink) }.forEach { result ->
            scope.launch { getTorrentFiles(result) }
        }
    }
}
