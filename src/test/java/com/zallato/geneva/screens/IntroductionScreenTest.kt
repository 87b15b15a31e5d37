/*
 * Drives AppIntroduction through its three pages, both with the Next button and with the page
 * dots. The test counts calls to onCompletedClick to show that only "Get started" completes the
 * introduction. Every test starts from page 1, because @Before sets new content for each test.
 */
package com.zallato.geneva.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IntroductionScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private var completed = 0

    private val pages = listOf(
        "Welcome to Zallato!",
        "If this were an actual on boarding, this would likely explain why accepting push notifications is a good thing",
        "Still just a placeholder for web view pages.  Now on to logging in!",
    )

    @Before
    fun show() = compose.setContent { AppIntroduction(onCompletedClick = { completed++ }) }

    /**
     * number is 1-based. Texts of the other pages must not exist at all, not merely be hidden, so
     * the pager must leave them out of composition.
     */
    private fun showsPage(number: Int, button: String) {
        pages.forEachIndexed { index, text ->
            if (index == number - 1) compose.onNodeWithText(text).assertIsDisplayed()
            else compose.onNodeWithText(text).assertDoesNotExist()
        }
        compose.onNodeWithText(button).assertIsDisplayed()
    }

    @Test
    fun nextWalksThroughThePagesAndGetStartedCompletes() {
        showsPage(1, "Next")
        compose.onNodeWithText("Next").performClick()
        showsPage(2, "Next")
        compose.onNodeWithText("Next").performClick()
        showsPage(3, "Get started")
        // On the last page, "Get started" replaces "Next" rather than appearing beside it.
        compose.onNodeWithText("Next").assertDoesNotExist()
        assertEquals(0, completed)

        compose.onNodeWithText("Get started").performClick()
        assertEquals(1, completed)
    }

    @Test
    fun dotsJumpToTheirPage() {
        // The three dots, then the button.
        val clickable = compose.onAllNodes(hasClickAction())
        // Four clickable nodes in tree order: dots for pages 1 to 3 at indices 0 to 2, then the
        // button.
        clickable.assertCountEquals(4)

        // The dots are clicked from the last page back to the first, so jumps are checked in both
        // directions. None of them may count as completing.
        clickable[2].performClick()
        showsPage(3, "Get started")
        clickable[1].performClick()
        showsPage(2, "Next")
        clickable[0].performClick()
        showsPage(1, "Next")
        assertEquals(0, completed)
    }
}
