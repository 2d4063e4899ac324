/*
 * Tests torrent search against the local TestSites. Each test sets what the apibay, nyaa and leet
 * handlers return. Some tests drive MainActivity's search screen. Others call
 * TorrentSearchRepositoryImpl directly, to check merging, ordering, the 30-result cap, a failing
 * source and parsing. The last test checks that the file selector does not play a file that is
 * only partly on disk.
 */
package com.zenreza.tmplayer.search

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenreza.tmplayer.AppTestRunner
import com.zenreza.tmplayer.MainActivity
import com.zenreza.tmplayer.data.model.AudioFile
import com.zenreza.tmplayer.data.model.SearchQuery
import com.zenreza.tmplayer.data.model.TorrentResult
import com.zenreza.tmplayer.data.model.TorrentSource
import com.zenreza.tmplayer.data.repository.TorrentSearchRepositoryImpl
import com.zenreza.tmplayer.freshRepository
import com.zenreza.tmplayer.ui.player.AudioController
import com.zenreza.tmplayer.ui.screen.FileSelectorConfirm
import com.zenreza.tmplayer.writeWav
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SearchTest {
    private val repo = freshRepository()
    /**
     * The rule starts MainActivity after the field above has reset the repository.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var sites: TestSites

    /**
     * A new TestSites per test, so handlers set in one test do not carry into the next.
     */
    @Before fun open() { sites = TestSites() }
    @After fun close() = sites.close()

    /**
     * 40 copies of one character, the length of a hex infohash. Results built from the same
     * character share a magnet, which the merge treats as one torrent.
     */
    private fun hash(c: Char) = c.toString().repeat(40)
    private fun magnet(c: Char) = "magnet:?xt=urn:btih:${hash(c)}&tr=http://127.0.0.1:6969/announce"
    /**
     * Search paths return a listing that links /torrent/<index>/t/. For any other path,
     * split('/')[2] reads the index: "/torrent/1/t/" gives 1, so the second page. An index past
     * the end gives 404.
     */
    private fun leetPages(vararg pages: Pair<String, String>): (String) -> Pair<Int, String> = { path ->
        if (path.startsWith("/search/")) 200 to pages.withIndex().joinToString("") { "<td><a href=\"/torrent/${it.index}/t/\">${it.value.first}</a></td>" }
        else pages.getOrNull(path.split('/')[2].toInt())?.let { 200 to it.second } ?: (404 to "")
    }
    /**
     * Calls the repository without the UI and takes its first emitted list.
     */
    private fun search(q: String) = runBlocking { TorrentSearchRepositoryImpl().searchTorrents(SearchQuery(q)).first() }

    @Test fun searchShowsTheSitesResultsMergedBySeeders() {
        sites.apibay = { 200 to """[{"name":"Tone Album FLAC","info_hash":"${hash('a')}","size":"1536","seeders":"3","leechers":"1"}]""" }
        sites.nyaa = { 200 to TestSites.nyaaJson(Triple("Tone Album MP3", magnet('b'), 9), Triple("Tone Album MP3 again", magnet('b'), 1)) }
        sites.leet = leetPages("Tone Live" to """<a href="${magnet('c').replace("&", "&amp;")}">m</a><span class="size">7.0 MB</span><span class="seeds">5</span>""")
        rule.onNodeWithText("Search music").performTextInput("tone")
        rule.onNodeWithContentDescription("Search").performClick()
        // The "again" entry has the same magnet as "Tone Album MP3" but fewer seeders (1 against
        // 9), so only the better copy should appear.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Tone Album MP3").fetchSemanticsNodes().isNotEmpty() }
        val tops = listOf("Tone Album MP3", "Tone Live", "Tone Album FLAC").map {
            rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        // With 9, 5 and 3 seeders, the tops must already be in ascending order.
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("3.4 MiB • 9 seeders • 2 leechers • NYAA").assertExists()
        // Size "1536" bytes shows as 1.5 KB, which is 1536 / 1024. Missing leecher data shows as
        // 0.
        rule.onNodeWithText("1.5 KB • 3 seeders • 1 leechers • PIRATE_BAY").assertExists()
        rule.onNodeWithText("7.0 MB • 5 seeders • 0 leechers • 1337X").assertExists()
        rule.onNodeWithText("Tone Album MP3 again").assertDoesNotExist()

        sites.nyaa = { 200 to """{"torrents":[]}""" }
        sites.apibay = { 200 to "[]" }
        sites.leet = leetPages()
        // The text is typed after the existing "tone", so the query becomes "tone nothing".
        rule.onNodeWithText("tone").performTextInput(" nothing")
        rule.onNodeWithContentDescription("Search").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("No results for \"tone nothing\"").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun mergingKeepsTheBestSeededCopyOfEachMagnetAndAtMost30() {
        // 40 results with 0 to 39 seeders, plus "Best copy", which repeats the magnet of number 39
        // with 50 seeders.
        sites.nyaa = { 200 to TestSites.nyaaJson(*Array(40) { Triple("Song number $it", "magnet:?xt=urn:btih:$it", it) }, Triple("Best copy", "magnet:?xt=urn:btih:39", 50)) }
        val results = search("song")
        assertEquals(30, results.size)
        assertEquals("Best copy", results.first().title)
        // The result is Best copy (50), then 38 down to 10. That is 29 more, 30 in all: the
        // 39-seeder copy is dropped as a duplicate and 0 to 9 fall past the cap.
        assertEquals((38 downTo 10).toList(), results.drop(1).map { it.seeders })
        assertEquals(30, results.map { it.magnetLink }.toSet().size)
    }

    @Test fun aFailingSourceDropsOnlyItself() {
        // An HTTP 500 and a body that is not JSON must each drop only their own site's results.
        sites.apibay = { 500 to "down" }
        sites.nyaa = { 200 to "not json" }
        sites.leet = leetPages("Only Leet" to """<a href="magnet:?xt=urn:btih:${hash('d')}">m</a>""")
        assertEquals(listOf("Only Leet"), search("leet").map { it.title })
        // PirateBay's uncategorised query is asked only when the category gives nothing
        sites.apibay = { uri -> 200 to if ("cat=" in uri) "[]" else """[{"name":"Uncategorised","info_hash":"${hash('e')}","size":"10"}]""" }
        sites.leet = leetPages()
        assertEquals(listOf("Uncategorised"), search("x").map { it.title })
    }

    @Test fun parsingRules() {
        // "Big one" has size 3 << 30 = 3221225472 bytes, shown as "3.0 GB", and its seeders "x"
        // read as 0. The blank-name entry and the entry with no hash must be dropped.
        sites.apibay = {
            200 to """[{"name":"abc","info_hash":"${hash('1')}"},{"name":"  ","info_hash":"${hash('2')}"},
                {"name":"No hash here"},{"name":"Big one","info_hash":"${hash('3')}","size":"${3L shl 30}","seeders":"x"}]"""
        }
        // An empty magnet or an empty name drops the entry. "Kept" has no size field.
        sites.nyaa = { 200 to """{"torrents":[{"name":"No magnet","magnet":""},{"name":"","magnet":"${magnet('4')}"},{"name":"Kept","magnet":"${magnet('5')}"}]}""" }
        // The page with no magnet link must be dropped. "many" seeds must read as 0.
        sites.leet = leetPages(
            "No Magnet Page" to "<span class=\"seeds\">4</span>",
            "Odd Seeds" to """<a href="${magnet('6')}">m</a><span class="seeds">many</span>"""
        )
        val results = search("any").associateBy { it.title }
        // Of all these entries, only these three titles survive.
        assertEquals(setOf("Big one", "Kept", "Odd Seeds"), results.keys)
        assertEquals(TorrentResult("Big one", "magnet:?xt=urn:btih:${hash('3')}", "3.0 GB", 0, 0, TorrentSource.PIRATE_BAY), results["Big one"])
        // A missing nyaa size shows as "0 B".
        assertEquals("0 B", results.getValue("Kept").size)
        // A leet page with no size span gets "Unknown".
        assertEquals(TorrentResult("Odd Seeds", magnet('6'), "Unknown", 0, 0, TorrentSource._1337X), results["Odd Seeds"])
        // The handlers ignore the query, so any query gets the same results.
        assertTrue(search("nothing else").isNotEmpty())
    }

    @Test fun theFileSelectorPlaysNoFileThatIsNotOnDiskYet() {
        // The WAV goes into filesDir, and the AudioFile's size field can differ from the real file
        // length.
        fun file(name: String, seconds: Double, size: Long) =
            AudioFile(fileName = name, filePath = writeWav(File(rule.activity.filesDir, name), seconds).path, size = size)
        // 40 s at 8000 Hz gives 320000 samples: 640000 bytes plus the 44-byte header, which equals
        // the stated size, so the file is complete.
        val whole = file("whole.wav", 40.0, 640_044)
        // On disk this is 16044 bytes, but the stated size is 4,000,000, so the file counts as
        // partly downloaded.
        val partial = file("partial.wav", 1.0, 4_000_000)
        val open = mutableStateOf(true)
        // Builds the confirm action with partial as the chosen file and calls it at once.
        FileSelectorConfirm(true, listOf(whole, partial), rule.activity.playlistViewModel, partial, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), MainScope(), open)()
        // The selector must stay open and nothing may start playing.
        assertTrue(open.value)
        assertEquals(null, AudioController.currentAudioFile.value)
    }
}
