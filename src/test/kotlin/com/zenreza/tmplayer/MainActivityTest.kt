/*
 * Checks, under AppTestRunner's Robolectric setup, that the app opens on the search screen and
 * that each bottom bar entry swaps in its screen, which the test confirms by finding the text each
 * screen shows when it has nothing to list.
 */
package com.zenreza.tmplayer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenreza.tmplayer.ui.player.AudioController
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MainActivityTest {
    /**
     * This field is initialized before the rule field, and so before the rule launches the
     * activity.
     */
    private val repo = freshRepository()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * AudioController is released after each test using the activity's application context.
     */
    @After fun release() = AudioController.release(rule.activity.applicationContext)

    @Test fun startsOnSearchAndEachBottomBarEntryShowsItsScreen() {
        rule.onNodeWithText("Search music").assertExists()
        rule.onNodeWithText("Library").performClick()
        rule.onNodeWithText("No songs here yet.").assertExists()
        // The search field must be gone from the tree after switching, not merely covered.
        rule.onNodeWithText("Search music").assertDoesNotExist()
        rule.onNodeWithText("Playlists").performClick()
        rule.onNodeWithText("No playlists yet.").assertExists()
        rule.onNodeWithText("Search").performClick()
        rule.onNodeWithText("Search music").assertExists()
    }
}
