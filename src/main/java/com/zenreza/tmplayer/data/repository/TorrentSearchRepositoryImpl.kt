/*
 * Searches three public torrent indexes one after another and merges their hits into a single
 * list, which is emitted through a Flow. searchTorrents moves onto the IO dispatcher and calls
 * each per-source search in turn. Each per-source search turns any failure into an empty list, so
 * one failing source never stops the others. PirateBay and Nyaa answer with JSON, which org.json
 * parses, while 1337x returns HTML that is scraped with regexes from a search page and then from
 * up to ten detail pages. The merged list is ordered by seeders, deduplicated by magnet link and
 * capped at 30 entries.
 */
package com.zenreza.tmplayer.data.repository

import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.zenreza.tmplayer.data.model.SearchQuery
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.model.TorrentSource
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client limits each whole call to 30 seconds, from connecting through reading the
 * response body.
 */
class TorrentSearchRepositoryImpl(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(Duration.ofSeconds(30))
        .build(),
    private val gson: Gson = Gson()
) : TorrentSearchRepository {

    /**
     * The flow is cold, so each collection runs all three searches again and emits exactly one
     * list: either the merged results or an empty list. The emit sits outside withContext, so the
     * list is emitted on the collector's context as flow requires.
     */
    override fun searchTorrents(query: SearchQuery): Flow<List<TorrentResult>> = flow {
        try {
            // The sources run one after another and each request blocks, so the total wait can
            // reach the sum of every request's timeout.
            val results = withContext(Dispatchers.IO) {
                Log.d(TAG, "Searching for: ${query.query}")
                val allResults = mutableListOf<TorrentResult>()

                // Search PirateBay
                val pirateBayResults = searchPirateBay(query)
                Log.d(TAG, "PirateBay results: ${pirateBayResults.size}")
                allResults.addAll(pirateBayResults)

                // Search Nyaa
                val nyaaResults = searchNyaa(query)
                Log.d(TAG, "Nyaa results: ${nyaaResults.size}")
                allResults.addAll(nyaaResults)

                // Search 1337x
                val leetResults = search1337x(query)
                Log.d(TAG, "1337x results: ${leetResults.size}")
                allResults.addAll(leetResults)

                // Sorting comes before distinctBy, which keeps the first occurrence, so among
                // duplicates the copy with the most seeders survives. For example, if Nyaa has 50
                // seeders and PirateBay 20 for the same link, the Nyaa entry is kept. Links are
                // compared as whole strings, so two links that share a hash but differ in other
                // parameters both remain.
                allResults
                    .sortedByDescending { it.seeders }
                    .distinctBy { it.magnetLink }
                    .take(30)
            }
            emit(results)
        } catch (e: Exception) {
            // A collector that stops early (first(), a cancelled search) aborts the emit: pass it on.
            if (e is CancellationException) throw e
            // Any other failure is logged and shown to collectors as an empty result rather than
            // as an error.
            Log.e(TAG, "Search error", e)
            emit(emptyList())
        }
    }

    private fun searchPirateBay(query: SearchQuery): List<TorrentResult> {
        // The fixed category is tried first, and searchPirateBayByCategory falls back to an
        // uncategorised query if it yields nothing.
        return searchPirateBayByCategory(query.query, "100")
    }

    /**
     * Returns the parsed rows from the first URL that gives a non-empty list. A thrown request, a
     * non-2xx status, a blank body or zero parsed rows moves on to the next URL, and after both
     * URLs the result is an empty list.
     */
    private fun searchPirateBayByCategory(searchQuery: String, category: String): List<TorrentResult> {
        return try {
            val urls = listOf(
                "https://apibay.org/q.php?q=${Uri.encode(searchQuery)}&cat=$category",
                "https://apibay.org/q.php?q=${Uri.encode(searchQuery)}" // without category fallback
            )
            for (url in urls) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", "Mozilla/5.0 (Android; Mobile) TMPlayer/1.0")
                        .build()
                    val response = httpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        val body = response.body?.string()
                        if (!body.isNullOrBlank()) {
                            val results = parsePirateBayJson(body)
                            // Returning here leaves the loop, so the uncategorised URL is
                            // requested only when the filtered one produced nothing usable.
                            if (results.isNotEmpty()) return results
                        }
                    }
                    response.close()
                } catch (e: Exception) {
                    // A failure on one URL is logged and the loop goes on to the next one.
                    Log.w(TAG, "Failed: $url", e)
                }
            }
            emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "PirateBay error", e)
            emptyList()
        }
    }

    private fun searchNyaa(query: SearchQuery): List<TorrentResult> {
        return try {
            val url = "https://nyaa.si/api/?q=${Uri.encode(query.query)}&c=1_0"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "TMPlayer/1.0")
                .build()

            val response = httpClient.newCall(request).execute()
            // A non-2xx status is closed and treated as no results.
            if (!response.isSuccessful) { response.close(); return emptyList() }

            // string() reads and closes the body, and a null body gives an empty list.
            val body = response.body?.string() ?: return emptyList()
            parseNyaaJson(body)
        } catch (e: Exception) {
            Log.w(TAG, "Nyaa error", e)
            emptyList()
        }
    }

    /**
     * Works in two stages: the search page supplies up to ten detail paths with titles, then each
     * detail page is fetched for its magnet, size and seeders. Leechers are not read, so they are
     * always 0. A failed or magnet-less detail page drops only that entry.
     */
    private fun search1337x(query: SearchQuery): List<TorrentResult> {
        return try {
            val url = "https://1337x.to/search/${Uri.encode(query.query)}/1/"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) TMPlayer/1.0")
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return emptyList() }

            val body = response.body?.string() ?: return emptyList()
            
            // Extract torrent paths
            val torrentPaths = extract1337xPaths(body)
            if (torrentPaths.isEmpty()) return emptyList()

            // Fetch magnet links from each page
            val results = mutableListOf<TorrentResult>()
            // This separate client gives each detail page its own 8-second limits, while the
            // search page above still uses the injected client.
            val client = OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(8))
                .connectTimeout(Duration.ofSeconds(8))
                .readTimeout(Duration.ofSeconds(8))
                .build()
            
            // Each Pair is destructured into the relative torrent path and the link text used as
            // the title.
            torrentPaths.forEach { (path, title) ->
                try {
                    val detailUrl = "https://1337x.to$path"
                    val detailReq = Request.Builder()
                        .url(detailUrl)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                        .build()
                    val detailResp = client.newCall(detailReq).execute()
                    if (detailResp.isSuccessful) {
                        // return@forEach skips only this path and continues with the next one.
                        val page = detailResp.body?.string() ?: return@forEach
                        val magnet = extractMagnetFromPage(page)
                        if (magnet != null) {
                            val size = extractSizeFromPage(page)
                            val seeders = extractSeedersFromPage(page)
                            results.add(TorrentResult(
                                title = title,
                                magnetLink = magnet,
                                size = size,
                                seeders = seeders,
                                leechers = 0,
                                source = TorrentSource._1337X
                            ))
                        }
                    }
                    detailResp.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to fetch 1337x page: $path", e)
                }
            }
            results
        } catch (e: Exception) {
            Log.w(TAG, "1337x error", e)
            emptyList()
        }
    }

    private fun extract1337xPaths(html: String): List<Pair<String, String>> {
        // Matches only anchors whose sole attribute is an href starting with /torrent/. Link text
        // containing a nested tag does not match, because the text group excludes <.
        val regex = Regex("<a href=\"(/torrent/[^\"]+)\">([^<]+)</a>")
        // findAll is lazy, so scanning stops once ten distinct paths with non-blank trimmed titles
        // are collected. When paths repeat, the first title seen for a path is kept.
        return regex.findAll(html)
            .map { Pair(it.groupValues[1], it.groupValues[2].trim()) }
            .filter { it.second.isNotBlank() }
            .distinctBy { it.first }
            .take(10)
            .toList()
    }

    private fun extractMagnetFromPage(html: String): String? {
        // The hash after btih: must be hexadecimal, and the match runs to the closing quote. The
        // first matching href on the page wins, and null means the page is skipped.
        val magnetRegex = Regex("href=\"(magnet:\\?xt=urn:btih:[a-fA-F0-9]+[^\"]*)\"")
        // The page escapes & as &amp; inside the href. It is decoded so the magnet's parameters
        // separate correctly.
        return magnetRegex.find(html)?.groupValues?.get(1)?.replace("&amp;", "&")
    }

    private fun extractSizeFromPage(html: String): String {
        // Takes the first span whose class attribute contains "size" anywhere, such as class="list
        // size", ignoring case. If none is found the size is "Unknown".
        val sizeRegex = Regex("<span[^>]*class=\"[^\"]*size[^\"]*\"[^>]*>([^<]+)</span>", RegexOption.IGNORE_CASE)
        return sizeRegex.find(html)?.groupValues?.get(1)?.trim() ?: "Unknown"
    }

    private fun extractSeedersFromPage(html: String): Int {
        // Text that is not a plain integer, such as "1,234", fails toIntOrNull and counts as 0
        // seeders.
        val seedsRegex = Regex("<span[^>]*class=\"[^\"]*seeds[^\"]*\"[^>]*>([^<]+)</span>", RegexOption.IGNORE_CASE)
        return seedsRegex.find(html)?.groupValues?.get(1)?.trim()?.toIntOrNull() ?: 0
    }

    /**
     * A body that is not a JSON array is logged and gives an empty list. A malformed element drops
     * only itself through mapNotNull.
     */
    private fun parsePirateBayJson(responseBody: String): List<TorrentResult> {
        return try {
            val jsonArray = JSONArray(responseBody)
            if (jsonArray.length() == 0) return emptyList()

            (0 until jsonArray.length()).mapNotNull { i ->
                try {
                    val obj = jsonArray.getJSONObject(i)
                    val title = obj.optString("name", "")
                    // Titles of three characters or fewer are dropped: "abc" is skipped and "abcd"
                    // is kept.
                    if (title.isBlank() || title.length <= 3) {
                        null
                    } else {
                        val infoHash = obj.optString("info_hash", "")
                        if (infoHash.isBlank()) {
                            null
                        } else {
                            // The magnet is built from the hash alone, with no trackers or display
                            // name.
                            val magnetLink = "magnet:?xt=urn:btih:$infoHash"
                            val size = formatSize(obj.optLong("size", 0L))
                            val seeders = obj.optInt("seeders", 0)
                            val leechers = obj.optInt("leechers", 0)

                            TorrentResult(
                                title = title,
                                magnetLink = magnetLink,
                                size = size,
                                seeders = seeders,
                                leechers = leechers,
                                source = TorrentSource.PIRATE_BAY
                            )
                        }
                    }
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "PirateBay parse error", e)
            emptyList()
        }
    }

    private fun parseNyaaJson(responseBody: String): List<TorrentResult> {
        return try {
            val jsonObj = JSONObject(responseBody)
            // optJSONArray returns null when "torrents" is missing or is not an array, and that
            // yields an empty list.
            val torrents = jsonObj.optJSONArray("torrents") ?: return emptyList()

            (0 until torrents.length()).mapNotNull { i ->
                try {
                    val obj = torrents.getJSONObject(i)
                    val title = obj.optString("name", "")
                    val magnetLink = obj.optString("magnet", "")
                    // return@mapNotNull null drops this entry and keeps processing the rest.
                    if (title.isBlank()) return@mapNotNull null
                    if (magnetLink.isBlank()) return@mapNotNull null

                    // Nyaa's size string is used as sent, unlike PirateBay's byte count, which is
                    // run through formatSize.
                    val size = obj.optString("size", "0 B")
                    val seeders = obj.optInt("seeders", 0)
                    val leechers = obj.optInt("leechers", 0)

                    TorrentResult(
                        title = title,
                        magnetLink = magnetLink,
                        size = size,
                        seeders = seeders,
                        leechers = leechers,
                        source = TorrentSource.NYAA
                    )
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Nyaa parse error", e)
            emptyList()
        }
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches TB. For example,
     * 1,610,612,736 bytes becomes 1,572,864 KB, then 1,536 MB, then 1.5 GB, giving "1.5 GB". Zero
     * gives "0.0 B", and values of 1024 TB or more stay in TB.
     */
    private fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unitIndex = 0
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        // String.format uses the default locale, so the decimal separator can be a comma on some
        // devices.
        return String.format("%.1f %s", size, units[unitIndex])
    }

    companion object {
        /**
         * Every log call in the class uses this one tag.
         */
        private const val TAG = "TorrentSearch"
    }
}
