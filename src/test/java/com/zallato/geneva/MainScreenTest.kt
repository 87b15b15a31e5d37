/*
 * Drives the logged-in main screen. The bottom tabs load their pages, and the top-bar icons open
 * drawer WebViews, which are told through ZallatoWeb scripts. Taps on the scrim close the drawers.
 * Site links and outside links take different routes through the WebView clients. The profile
 * drawer's setTheme and logout calls reach the activity and the stored login.
 */
package com.zallato.geneva

import android.app.Application
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.zallato.geneva.common.PreferenceStore
import com.zallato.geneva.common.StartupStages
import com.zallato.geneva.stubs.FlagshipServer
import com.zallato.geneva.ui.TopBarItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTestBase() {
    /**
     * The v parameter matches buildVersion(true).
     */
    private val profilePage = "/app/user.php?v=1.0.31.95"

    /**
     * A drawer counts as open when the script recorded for its page equals the didOpenMenu call.
     */
    private fun drawerOpened(page: String) = host.scripts(page) == "ZallatoWeb.didOpenMenu()"

    /** A tap on the dimmed scrim, in the third of the screen that a drawer leaves uncovered. */
    private fun tapScrim(atX: Float) {
        // Coordinates are fractions of the root's size. The More drawer is closed at 0.85 of the
        // width and the Notifications drawer at 0.15, each in the part its drawer leaves
        // uncovered.
        compose.onRoot().performTouchInput { click(Offset(width * atX, height / 2f)) }
        host.waitFor("the drawer to close") { state.currentTopBarItem == TopBarItem.NONE }
    }

    @Test
    fun bottomTabsLoadTheirPagesMoreOpensTheMenuAndTheLogoGoesHome() {
        startLoggedIn()
        host.waitFor("the home page") { host.loadedUrls().contains("$SITE/") }
        val home = host.webView("$SITE/")
        // A same-site link returns false, so the home WebView loads it itself and no activity is
        // started.
        assertFalse(shadowOf(home).webViewClient.shouldOverrideUrlLoading(home, webRequest("$SITE/games/rivers-of-asia")))
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity)
        listOf("Search" to "/search/", "Random" to "/games/random.php", "Events" to "/events/?af=app_zallato_tab").forEach { (tab, path) ->
            compose.onNodeWithText(tab).performClick()
            host.waitFor("the $tab page") { host.loadedUrls().contains(SITE + path) }
        }

        compose.onNodeWithText("More").performClick()
        host.waitFor("the more drawer") { drawerOpened("/app/more.php") }
        assertEquals(TopBarItem.MORE, state.currentTopBarItem)
        tapScrim(atX = 0.85f)

        compose.onNodeWithText("More").performClick()
        host.waitFor("the more drawer again") { state.currentTopBarItem == TopBarItem.MORE }
        // checkActivities(true) makes starting an intent that no activity resolves throw. The
        // outside link therefore fails, and the app reports it to the remote log as
        // external_link_event.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true) // no app here opens web links
        val more = host.webView("/app/more.php")
        shadowOf(more).webViewClient.shouldOverrideUrlLoading(more, webRequest("https://help.elsewhere.example/"))
        host.waitFor("the failed link in the remote log") { FlagshipServer.logs.any { it.function == "external_link_event" } }

        compose.onNodeWithContentDescription("Zallato").performClick()
        // The reload from the logo adds a ts query, so it is matched by prefix.
        host.waitFor("the home page again") { host.loadedUrls().any { it.startsWith("$SITE/?ts=") } }
    }

    @Test
    fun drawersOpenFromTheTopBarAndTheirItemsLogoutAndThemeReachTheApp() {
        startLoggedIn()
        compose.onNodeWithContentDescription("Notifications").performClick()
        host.waitFor("the notifications drawer") { drawerOpened("/app/notifications.php") }
        tapScrim(atX = 0.15f)
        host.waitFor("the drawer's close call") { host.scripts("/app/notifications.php") == "ZallatoWeb.didCloseMenu()" }
        compose.onNodeWithContentDescription("Profile").performClick()
        host.waitFor("the profile drawer") { drawerOpened(profilePage) }

        val drawer = host.webView(profilePage)
        shadowOf(drawer).webViewClient.shouldOverrideUrlLoading(drawer, webRequest("$SITE/app/settings.php#email"))
        // A site link from the drawer loads in the main page, with ts appended after the fragment,
        // and closes the drawer.
        host.waitFor("the item's page") { host.loadedUrls().any { it.startsWith("$SITE/app/settings.php#email?ts=") } }
        assertEquals(TopBarItem.NONE, state.currentTopBarItem)

        host.callPage(profilePage, "setTheme", """{"id":"2","className":"theme-dark"}""")
        // The dark theme is seen as applied once the status bar turns black.
        host.waitFor("the dark status bar") {
            var color = 0
            host.scenario.onActivity { color = it.window.statusBarColor }
            color == Color.BLACK
        }

        host.callPage(profilePage, "logout")
        waitForStage(StartupStages.LOGIN_USER)
        host.waitFor("the login page") { host.loadedUrls().any { it.endsWith(LOGIN_PAGE) } }
        // Logout empties both the stored player id and the stored web cookie.
        assertEquals("" to "", runBlocking { PreferenceStore().let { it.playerID() to it.webCookie() } })
    }
}
