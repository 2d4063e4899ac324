/*
 * Runs MainActivity through search, expanding a result, downloading it, the library, playback and
 * the playlists, saving a screenshot and printing the visible texts after each step. The screen's
 * coroutines run on the main thread, so nothing moves on unless waitFor advances the main looper.
 * Each wait has a real-time limit and returns false rather than failing, so the run always reaches
 * the last screen and prints how each wait ended.
 */
package com.zenreza.tmplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start's example (src/build/start.sh runs it against the stand-ins of stubs/; the plain test
 * run does not pick it up): starts MainActivity, searches the stand-in sites, lists a result's
 * files, downloads it from the stand-in swarm, and writes a PNG of each screen under target/start/
 * with the texts shown.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    /**
     * Field initialisers run when JUnit builds the test, before the rule starts MainActivity, so
     * the process-wide repository is reset before the activity exists.
     */
    private val repo = freshRepository()
    /**
     * Passing Dispatchers.Main keeps composition coroutines on the main looper, which only waitFor
     * and waitForIdle advance.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val out = File("target/start").apply { mkdirs() }

    /**
     * Each round moves the main looper's clock on by 100 ms, then sleeps 20 ms of real time so
     * other threads can work. For seconds = 60 it gives up after 60 s of wall time and returns
     * false instead of throwing.
     */
    private fun waitFor(seconds: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return true
    }
    /**
     * Matches substrings in the merged tree, so "seeders" finds any result subtitle that contains
     * it.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Walks depth-first, listing a node's texts, then its content descriptions in brackets, then
     * its children's texts in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).map { "[$it]" } +
            node.children.flatMap { texts(it) }

    /**
     * waitForIdle comes first so the drawing and the printed texts show the settled screen. The
     * bitmap takes the decor view's current size.
     */
    private fun screen(name: String) {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (target/start/$name.png)")
        // Reads the unmerged tree so each node's own texts appear separately.
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
    }

    @Test fun start() {
        screen("1-search")
        rule.onNodeWithText("Search music").performTextInput("stub album")
        rule.onNodeWithContentDescription("Search").performClick()
        // "seeders" appears only in result subtitles, so this waits until at least one result is
        // shown.
        waitFor(60) { shows("seeders") }
        screen("2-search-results")
        // a Nyaa result: its magnet names the stand-in tracker (PirateBay's carry the hash alone)
        val nyaa = rule.onAllNodesWithText("seeders", substring = true).fetchSemanticsNodes()
            .indexOfFirst { it.config[SemanticsProperties.Text].first().text.endsWith("NYAA") }
        rule.onAllNodesWithContentDescription("Expand")[nyaa].performClick()
        // the search's prefetch may be fetching the same torrent under its PirateBay magnet: retry once
        if (!waitFor(30) { shows(".wav") || shows("Could not list") } || !shows(".wav")) {
            // The && run { } form clicks Retry only when a Retry button exists.
            rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() && run { rule.onNodeWithText("Retry").performClick(); true }
        }
        // The 90 s in the message is the 30 s wait above plus this 60 s wait.
        println(if (waitFor(60) { shows(".wav") }) "files listed" else "no file list within 90 s")
        screen("3-result-files")
        rule.onAllNodesWithText("Download")[nyaa].performClick()
        // A non-empty downloads list counts as a finished download.
        println(if (waitFor(120) { rule.activity.downloadViewModel.downloads.value.isNotEmpty() }) "download done" else "download not done within 120 s")
        rule.onNodeWithText("Library").performClick()
        waitFor(5) { shows(".wav") }
        screen("4-library")
        rule.onAllNodesWithContentDescription("Play", substring = true).fetchSemanticsNodes().isNotEmpty() && run {
            rule.onAllNodesWithContentDescription("Play", substring = true)[0].performClick()
            // A condition that is never true just runs the looper for about 2 s, so playback can
            // start before the screenshot.
            waitFor(2) { false }
        }
        screen("5-library-playing")
        rule.onNodeWithText("Playlists").performClick()
        screen("6-playlists")
    }
}
