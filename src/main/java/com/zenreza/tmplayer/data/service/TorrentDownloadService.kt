/*
 * Downloads torrents from a magnet link or a local torrent file path into per-download folders
 * under the app's external Downloads directory, reporting each step as a cold Flow of
 * DownloadProgress. Both download methods share one lazily started libtorrent4j SessionManager
 * from ensureSession, add the torrent, then poll it about once a second until completion, an error
 * or cancellation. downloadTorrent waits for the whole torrent to finish and collects every audio
 * file found on disk. downloadSingleFile gives one file priority and finishes once that file's
 * first pieces arrive. currentJob and currentHandle record the latest download so stopDownload and
 * shutdown can end it.
 */
package com.zenreza.tmplayer.data.service

import android.content.Context
import android.os.Environment
import android.util.Log
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.DownloadedTorrent
import com.zenreza.tmplayer.data.model.TorrentResult
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

class TorrentDownloadService(private val context: Context) {

    companion object {
        private const val TAG = "TorrentDownload"
        private const val CHECK_INTERVAL_MS = 1000L
    }

    /**
     * Built once, on first access; every download then makes its own UUID-named subfolder here, so
     * runs never share a folder.
     */
    private val downloadsDir: File by lazy {
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TMPlayer").also { it.mkdirs() }
    }

    /**
     * Null until ensureSession succeeds, and set back to null by shutdown so a later download
     * starts a fresh session.
     */
    private var session: SessionManager? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set by whichever download flow began collecting last, so stopDownload and shutdown reach
     * only that one.
     */
    private var currentJob: Job? = null
    private val isStarted = AtomicBoolean(false)
    private var currentHandle: TorrentHandle? = null

    /**
     * Synchronized so two downloads that both see a null session cannot each start one. A failed
     * start is only logged and returns null, leaving session null so the next call tries again.
     */
    @Synchronized
    private fun ensureSession(): SessionManager? {
        if (session == null) {
            try {
                val manager = SessionManager()
                manager.start()
                session = manager
                isStarted.set(true)
                Log.d(TAG, "Session started")
            } catch (e: Exception) {
                Log.e(TAG, "Session start failed: ${e.message}")
            }
        }
        return session
    }

    fun downloadTorrent(torrentResult: TorrentResult): Flow<DownloadProgress> = flow {
        val torrentId = UUID.randomUUID().toString()
        // The name is a random UUID, so the replace only turns its hyphens into underscores; the
        // torrent title never reaches the path.
        val sanitizedName = torrentId.replace(Regex("[^a-zA-Z0-9]"), "_")
        val downloadPath = File(downloadsDir, sanitizedName)
        downloadPath.mkdirs()
        // stopDownload cancels this job, which ends the download's flow.
        currentJob = currentCoroutineContext()[Job]

        emit(DownloadProgress.Started)

        var handle: TorrentHandle? = null
        val sess = ensureSession()

        if (sess == null) {
            emit(DownloadProgress.Error("Failed to start torrent session"))
            return@flow
        }

        try {
            val magnetLink = torrentResult.magnetLink

            // Already on IO (flowOn); a withContext here would make these emits break the flow's
            // context rule and end the download with an exception instead of an Error.
            if (magnetLink.startsWith("magnet:")) {
                Log.d(TAG, "Fetching magnet: $magnetLink")
                // Blocks this IO thread until the metadata arrives or the timeout of 120 passes;
                // null means no metadata was fetched.
                val torrentBytes = sess.fetchMagnet(magnetLink, 120, downloadPath)
                if (torrentBytes != null) {
                    val ti = TorrentInfo(torrentBytes)
                    sess.download(ti, downloadPath)
                    // The handle is looked up by info hash after adding; a null result is caught
                    // by the check below.
                    handle = sess.find(ti.infoHash())
                } else {
                    emit(DownloadProgress.Error("Failed to fetch magnet - no peers found"))
                }
            } else {
                val file = File(magnetLink)
                if (file.exists()) {
                    val ti = TorrentInfo(file)
                    sess.download(ti, downloadPath)
                    handle = sess.find(ti.infoHash())
                } else {
                    emit(DownloadProgress.Error("Invalid torrent source"))
                }
            }

            // Also reached after the two Error branches above, since they leave handle null, so
            // those cases emit this second Error before returning.
            if (handle == null) {
                emit(DownloadProgress.Error("Failed to get torrent handle"))
                return@flow
            }

            // Published so stopDownload can pause it; cleared again in finally.
            currentHandle = handle

            Log.d(TAG, "Download started: ${torrentResult.title}")

            // elapsed counts ticks in milliseconds rather than measuring time; it only feeds the
            // no-peers warning, and this loop has no timeout.
            var elapsed = 0L
            var finished = false

            delay(1000) // Initial wait

            // Ends only through the breaks on completion, an exception, or cancellation of the
            // collecting coroutine, which makes delay throw.
            while (!finished) {
                elapsed += CHECK_INTERVAL_MS

                val status = handle.status()
                val progress = status.progress()
                // Rescans the whole folder and runs metadata extraction every tick, even long
                // before completion, so each tick costs more as files appear.
                val audioFiles = findAudioFiles(downloadPath, torrentResult, torrentId)

                // Completion is signalled once the torrent is finished and one qualifying audio
                // file exists on disk.
                if (audioFiles.isNotEmpty() && (status.isSeeding || status.isFinished)) {
                    Log.d(TAG, "Found ${audioFiles.size} audio files")
                    val torrent = DownloadedTorrent(
                        id = torrentId,
                        title = torrentResult.title,
                        magnetLink = magnetLink,
                        torrentPath = downloadPath.absolutePath,
                        audioFiles = audioFiles
                    )
                    emit(DownloadProgress.Completed(torrent))
                    finished = true
                    break
                }

                // Log if no peers
                if (status.numPeers() == 0 && elapsed > 5000) {
                    Log.w(TAG, "No peers connected after ${elapsed}ms")
                }

                // Sent every tick; the distinctUntilChanged applied to this flow drops any
                // emission equal to the one before it.
                emit(DownloadProgress.Progress(
                    progress = progress,
                    downloadRate = status.downloadRate(),
                    uploadRate = status.uploadRate(),
                    numPeers = status.numPeers()
                ))

                // A second scan after the progress emit lets files that showed up during this tick
                // complete the download before the one-second wait.
                if (status.isSeeding || status.isFinished) {
                    val files = findAudioFiles(downloadPath, torrentResult, torrentId)
                    if (files.isNotEmpty()) {
                        val torrent = DownloadedTorrent(
                            id = torrentId,
                            title = torrentResult.title,
                            magnetLink = magnetLink,
                            torrentPath = downloadPath.absolutePath,
                            audioFiles = files
                        )
                        emit(DownloadProgress.Completed(torrent))
                        finished = true
                        break
                    }
                }

                delay(CHECK_INTERVAL_MS)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Download error: ${e.message}", e)
            // Exceptions from the session or TorrentInfo reach the collector as an Error item
            // rather than as a thrown exception.
            emit(DownloadProgress.Error(e.message ?: "Download failed"))
        } finally {
            currentHandle = null
            // Done, failed or stopped, the torrent leaves the session; its files stay.
            handle?.let { sess.remove(it) }
        }
    }.flowOn(Dispatchers.IO).distinctUntilChanged()

    /**
     * Unlike downloadTorrent, this flow has no flowOn, so fetchMagnet and the polling run on the
     * collector's dispatcher, and it has no finally that removes the torrent from the session.
     */
    fun downloadSingleFile(
        torrentResult: TorrentResult,
        fileIndex: Int
    ): Flow<DownloadProgress> = flow {
        // currentHandle is never set here, so stopDownload can only cancel this job.
        currentJob = currentCoroutineContext()[Job]
        emit(DownloadProgress.Started)

        try {
            val sess = ensureSession() ?: run {
                emit(DownloadProgress.Error("Failed to start session"))
                return@flow
            }

            val downloadPath = File(downloadsDir, "download_${UUID.randomUUID()}")
            downloadPath.mkdirs()

            val handle: TorrentHandle
            if (torrentResult.magnetLink.startsWith("magnet:")) {
                // Same fetch as in downloadTorrent, but with a timeout of 60.
                val torrentBytes = sess.fetchMagnet(torrentResult.magnetLink, 60, downloadPath)
                if (torrentBytes == null) {
                    emit(DownloadProgress.Error("Failed to fetch magnet"))
                    return@flow
                }
                val ti = TorrentInfo(torrentBytes)
                sess.download(ti, downloadPath)
                handle = sess.find(ti.infoHash()) ?: run {
                    emit(DownloadProgress.Error("Failed to get torrent handle"))
                    return@flow
                }
            } else {
                val file = File(torrentResult.magnetLink)
                if (!file.exists()) {
                    emit(DownloadProgress.Error("Invalid torrent source"))
                    return@flow
                }
                val ti = TorrentInfo(file)
                sess.download(ti, downloadPath)
                handle = sess.find(ti.infoHash()) ?: run {
                    emit(DownloadProgress.Error("Failed to get torrent handle"))
                    return@flow
                }
            }

            val torrentFile = handle.torrentFile() ?: run {
                emit(DownloadProgress.Error("Failed to get torrent info"))
                return@flow
            }

            // A fileIndex outside 0 until numFiles throws on the array write below and is reported
            // as an Error by the catch; every other file is set to IGNORE.
            val numFiles = torrentFile.numFiles()

            // Set priorities - only download the requested file
            val priorities = Array(numFiles) { Priority.IGNORE }
            priorities[fileIndex] = Priority.TOP_PRIORITY
            handle.prioritizeFiles(priorities)

            // Get file info
            val fileName = torrentFile.files().fileName(fileIndex)
            val fileSize = torrentFile.files().fileSize(fileIndex)
            val pieceLength = torrentFile.pieceLength()
            val fileOffset = torrentFile.files().fileOffset(fileIndex)
            // Example: pieceLength 1 MiB, fileOffset 3 MiB plus 100 bytes and fileSize 5 MiB give
            // startPiece 3 and endPiece ceil((8 MiB + 100) / 1 MiB) = 9, one past the last piece
            // holding the file's bytes.
            val startPiece = (fileOffset / pieceLength).toInt()
            val endPiece = ((fileOffset + fileSize + pieceLength - 1) / pieceLength).toInt()

            // Enable sequential download for this file
            handle.setSequentialRange(startPiece, endPiece)
            // Waits for 10% of the file, held between 2 MiB and 10 MiB and never more than the
            // file, rounded up to whole pieces and capped at the file's piece count. In the
            // example 10% is 0.5 MiB, raised to 2 MiB, giving 2 pieces, so pieces 3 and 4 must
            // arrive. A zero-byte file gives 0 pieces and is ready on the first tick.
            val piecesToWait = minOf(
                (((10 * fileSize / 100).coerceIn(2L * 1024 * 1024, 10L * 1024 * 1024).coerceAtMost(fileSize) + pieceLength - 1) / pieceLength).toInt(),
                endPiece - startPiece
            )

            // elapsed counts ticks; the timeout check first fires when it reaches 121000, after
            // 121 ticks plus the initial wait.
            var elapsed = 0
            val timeout = 120_000
            var fileReady = false

            delay(1000)

            while (true) {
                elapsed += CHECK_INTERVAL_MS.toInt()

                var allReceived = true
                // Checks only the first piecesToWait pieces from startPiece; the first of them may
                // also hold the end of the file before this one.
                for (i in 0 until piecesToWait) {
                    if (!handle.havePiece(startPiece + i)) {
                        allReceived = false
                        break
                    }
                }

                if (allReceived) {
                    fileReady = true
                    break
                }

                val status = handle.status()
                emit(DownloadProgress.Progress(
                    progress = status.progress(),
                    downloadRate = status.downloadRate(),
                    uploadRate = status.uploadRate(),
                    numPeers = status.numPeers()
                ))

                // A finished torrent ends the wait either way; the file counts as ready only if
                // found on disk with at least 512 KiB, so a smaller one ends in the File not found
                // error.
                if (status.isSeeding || status.isFinished) {
                    val possiblePath = findFilePath(downloadPath, fileName)
                    if (possiblePath != null && possiblePath.exists() && possiblePath.length() >= 512L * 1024) {
                        fileReady = true
                    }
                    break
                }

                if (elapsed > timeout) {
                    emit(DownloadProgress.Error("Timeout waiting for file"))
                    return@flow
                }

                delay(CHECK_INTERVAL_MS)
            }

            if (!fileReady) {
                emit(DownloadProgress.Error("File not found"))
                return@flow
            }

            // Searched again because the loop can end through allReceived without looking for the
            // file.
            val possiblePath = findFilePath(downloadPath, fileName)
            if (possiblePath != null) {
                val audioFile = AudioFile(
                    id = UUID.randomUUID().toString(),
                    fileName = fileName,
                    filePath = possiblePath.absolutePath,
                    size = possiblePath.length(),
                    fileIndex = fileIndex
                )

                // Gets its own random id, unrelated to the folder's UUID.
                val torrent = DownloadedTorrent(
                    id = UUID.randomUUID().toString(),
                    title = torrentResult.title,
                    magnetLink = torrentResult.magnetLink,
                    torrentPath = downloadPath.absolutePath,
                    audioFiles = listOf(audioFile)
                )
                emit(DownloadProgress.Completed(torrent))
            } else {
                emit(DownloadProgress.Error("File path not found"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Download single file error: ${e.message}", e)
            emit(DownloadProgress.Error(e.message ?: "Download failed"))
        }
    }

    /**
     * Walks torrentDir recursively, keeping non-hidden files over 1024 bytes whose lowercase
     * extension is in the set, and falls back to the placeholder AudioFile when metadata
     * extraction throws. An exception at this level stops the scan and returns the files found so
     * far.
     */
    private fun findAudioFiles(torrentDir: File, torrentResult: TorrentResult, torrentId: String): List<AudioFile> {
        val audioFiles = mutableListOf<AudioFile>()
        val metadataExtractor = MetadataExtractor()

        try {
            val audioExtensions = setOf("mp3", "flac", "wav", "m4a", "aac", "ogg", "wma", "opus", "ape", "alac")

            // listFiles gives null for a missing or unreadable folder, which yields an empty list.
            val files = torrentDir.listFiles() ?: return audioFiles

            for (file in files) {
                if (file.isDirectory) {
                    audioFiles.addAll(findAudioFilesInDir(file, audioExtensions, metadataExtractor, torrentResult, torrentId))
                } else if (file.isFile && !file.name.startsWith(".") && file.length() > 1024) {
                    val ext = file.extension.lowercase()
                    if (ext in audioExtensions) {
                        val fileName = file.name
                        // fileIndex is this entry's position in the top folder's listing, counting
                        // directories and skipped files, not an index into the torrent; files in
                        // subfolders get no fileIndex.
                        val audioFile = AudioFile(
                            fileName = fileName,
                            filePath = file.absolutePath,
                            size = file.length(),
                            duration = estimateDuration(file.length()),
                            artist = "Unknown Artist",
                            album = fileName.substringBeforeLast('.'),
                            torrentName = torrentResult.title,
                            torrentId = torrentId,
                            fileIndex = files.indexOf(file)
                        )
                        val metadata = try {
                            metadataExtractor.extractMetadata(audioFile)
                        } catch (e: Exception) {
                            audioFile
                        }
                        audioFiles.add(metadata)
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Find audio files error: ${e.message}")
        }

        return audioFiles
    }

    /**
     * Same filter and placeholder values as findAudioFiles, recursing into subfolders; an
     * exception drops only the rest of the folder where it happened.
     */
    private fun findAudioFilesInDir(dir: File, extensions: Set<String>, metadata: MetadataExtractor, torrentResult: TorrentResult, torrentId: String): List<AudioFile> {
        val files = mutableListOf<AudioFile>()
        try {
            val dirFiles = dir.listFiles() ?: return files
            for (file in dirFiles) {
                if (file.isDirectory) {
                    files.addAll(findAudioFilesInDir(file, extensions, metadata, torrentResult, torrentId))
                } else if (file.isFile && !file.name.startsWith(".") && file.length() > 1024) {
                    val ext = file.extension.lowercase()
                    if (ext in extensions) {
                        val audioFile = AudioFile(
                            fileName = file.name,
                            filePath = file.absolutePath,
                            size = file.length(),
                            duration = estimateDuration(file.length()),
                            artist = "Unknown Artist",
                            album = file.name.substringBeforeLast('.'),
                            torrentName = torrentResult.title,
                            torrentId = torrentId
                        )
                        val extracted = try {
                            metadata.extractMetadata(audioFile)
                        } catch (e: Exception) {
                            audioFile
                        }
                        files.add(extracted)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Find in dir error: ${e.message}")
        }
        return files
    }

    /**
     * Returns the first entry, in listing order, whose name equals fileName or whose path ends
     * with it after a slash, or null when nothing matches.
     */
    private fun findFilePath(dir: File, fileName: String): File? {
        val files = getAllFiles(dir)
        return files.find { it.name == fileName || it.absolutePath.endsWith("/$fileName") }
    }

    /**
     * Collects every entry that is not a directory, depth first; an unreadable folder adds
     * nothing.
     */
    private fun getAllFiles(dir: File): List<File> {
        val files = mutableListOf<File>()
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                files.addAll(getAllFiles(file))
            } else {
                files.add(file)
            }
        }
        return files
    }

    /**
     * Assumes 320 kbit/s, that is 40,000 bytes per second, truncated to whole seconds: 8,000,000
     * bytes give 200 s, or 200,000 ms, and anything under 2,400,000 bytes is raised to the 60,000
     * ms floor.
     */
    private fun estimateDuration(fileSize: Long): Long {
        val bitratePer8 = 320_000 / 8
        return ((fileSize / bitratePer8) * 1000).coerceAtLeast(60_000)
    }

    /**
     * Pauses the torrent and cancels its flow, which takes it out of the session; its files stay.
     */
    fun stopDownload() {
        // cancel only requests cancellation, so pause halts transfer until the cancelled flow's
        // finally removes the torrent.
        currentJob?.cancel()
        currentHandle?.pause()
        currentHandle = null
    }

    /**
     * scope.cancel sits outside the try, so it runs even when stopping the session throws.
     */
    fun shutdown() {
        try {
            currentJob?.cancel()
            session?.stop()
            session = null
            isStarted.set(false)
        } catch (e: Exception) {
            Log.e(TAG, "Shutdown error: ${e.message}")
        }
        scope.cancel()
    }
}
