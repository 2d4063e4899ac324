package com.zenreza.tmplayer.search

import com.sun.net.httpserver.HttpServer
import com.zenreza.tmplayer.writeWav
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.file.Files
import org.junit.Assume.assumeTrue
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack.bool_types
import org.libtorrent4j.swig.settings_pack.int_types

/** libtorrent's native library exists for x86_64 Linux only; elsewhere the torrent tests skip. */
fun assumeLibtorrent() = assumeTrue(
    "libtorrent4j has no native library for ${System.getProperty("os.arch")}",
    System.getProperty("os.arch") in setOf("amd64", "x86_64") && File(System.getProperty("libtorrent4j.jni.path", "")).exists()
)

/**
 * A swarm on this machine: a tracker on 127.0.0.1 and a libtorrent session, with DHT, LSD, UPnP
 * and NAT-PMP off, seeding a folder of WAV files, at most [uploadLimit] bytes a second when given.
 * The app's own sessions find the seeder through the tracker named in [magnet].
 */
class LocalSwarm(val name: String, tracks: List<String>, seconds: Double = 170.0, uploadLimit: Int = 0) : AutoCloseable {
    val dir: File = Files.createTempDirectory("swarm").toFile()
    private val seedPort = ServerSocket(0).use { it.localPort }
    // Every announce gets the seeder (libtorrent announces a new seed only after a while).
    private val tracker = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/announce") { ex ->
            val peer = byteArrayOf(127, 0, 0, 1, (seedPort shr 8).toByte(), seedPort.toByte())
            val body = "d8:intervali5e5:peers6:".toByteArray(Charsets.ISO_8859_1) + peer + 'e'.code.toByte()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val announce = "http://127.0.0.1:${tracker.address.port}/announce"
    val info: TorrentInfo
    private val seeder: SessionManager

    init {
        val album = File(dir, name).apply { mkdirs() }
        tracks.forEachIndexed { i, t -> writeWav(File(album, t), seconds, 330 + 110 * i) }
        info = TorrentInfo(TorrentBuilder().path(album).addTracker(announce).generate().entry().bencode())
        val sp = SettingsPack()
            .listenInterfaces("127.0.0.1:$seedPort")
            .setBoolean(bool_types.enable_dht.swigValue(), false)
            .setBoolean(bool_types.enable_lsd.swigValue(), false)
            .setBoolean(bool_types.enable_upnp.swigValue(), false)
            .setBoolean(bool_types.enable_natpmp.swigValue(), false)
            .setBoolean(bool_types.allow_multiple_connections_per_ip.swigValue(), true)
            .setInteger(int_types.min_reconnect_time.swigValue(), 1)
        seeder = SessionManager(false).apply { start(SessionParams(sp)) }
        seeder.download(info, dir)
        // A peer that connects while the checked torrent is still paused is refused, so wait.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val st = seeder.find(info.infoHash())?.status()
            if (st != null && st.isSeeding && !st.flags().and_(TorrentFlags.PAUSED).non_zero()) break
            check(System.currentTimeMillis() < end) { "the seeder did not start" }
            Thread.sleep(100)
        }
        seeder.find(info.infoHash()).setUploadLimit(uploadLimit)
    }

    val magnet get() = "magnet:?xt=urn:btih:${info.infoHash().toHex()}&dn=${URLEncoder.encode(name, "UTF-8")}&tr=$announce"

    /** A local .torrent file of the same torrent. */
    fun torrentFile(): File = File(dir, "$name.torrent").apply { writeBytes(info.bencode()) }

    override fun close() {
        seeder.stop()
        tracker.stop(0)
        dir.deleteRecursively()
    }
}
