package com.zenreza.tmplayer.search

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The three search sites on 127.0.0.1:443, where the tests' hosts file sends their names, with the
 * stand-ins' certificate. Each site answers (status, body) from a function of the request's path
 * and query that the test sets.
 */
class TestSites : AutoCloseable {
    /**
     * Defaults: empty lists from apibay and nyaa, and 404 from leet, so a site the test does not
     * set gives no results.
     */
    var apibay: (String) -> Pair<Int, String> = { 200 to "[]" }
    var nyaa: (String) -> Pair<Int, String> = { 200 to """{"torrents":[]}""" }
    var leet: (String) -> Pair<Int, String> = { 404 to "" }

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        // The key store is read from server.p12, in the same folder as the trust store named by
        // the javax.net.ssl.trustStore property.
        val store = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "server.p12")
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            // Requests starting /q.php go to apibay and those starting /api/ go to nyaa. Every
            // other path goes to leet.
            val (code, body) = when {
                uri.startsWith("/q.php") -> apibay(uri)
                uri.startsWith("/api/") -> nyaa(uri)
                else -> leet(uri)
            }
            val bytes = body.toByteArray()
            // A length of -1 tells the server there is no body, which the empty 404 responses use.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // A cached thread pool serves the sites' requests in parallel instead of on the server's
        // single dispatch thread.
        executor = Executors.newCachedThreadPool()
        start()
    }

    override fun close() = server.stop(0)

    companion object {
        // Every entry gets size "3.4 MiB" and 2 leechers, which the search screen test expects in
        // its subtitle.
        fun nyaaJson(vararg torrents: Triple<String, String, Int>) =
            torrents.joinToString(",", """{"torrents":[""", "]}") { (name, magnet, seeders) ->
                """{"name":"$name","magnet":"$magnet","size":"3.4 MiB","seeders":$seeders,"leechers":2}"""
            }
    }
}
