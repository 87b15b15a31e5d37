/*
 * Covers the login page. A cookie issued by the server logs the player in, and reaches the WebView
 * cookie store, the API cookie jar, the stored preferences and the main screen. A cookie the
 * server never issued leaves startup at LOGIN_USER. Google sign-in without Play services opens the
 * error dialog.
 */
package com.zallato.geneva

import android.webkit.CookieManager
import androidx.compose.ui.test.onNodeWithText
import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.common.PreferenceStore
import com.zallato.geneva.common.StartupStages
import com.zallato.geneva.stubs.FlagshipServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class LoginTest : AppTestBase() {

    @Test
    fun theLoginPageLogsThePlayerInAndTheMainScreenShowsTheirData() {
        val sporid = startLoggedIn(themeName = "theme-dark")
        // The cookie reads "<player id>:<secret>", so the player id is whatever comes before the
        // colon.
        val playerID = sporid.substringBefore(':')

        val login = requests("login").single()
        assertEquals(sporid, login.cookies["sporid"])
        assertEquals(playerID, login.cookies["player_id"])
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("sporid=$sporid"))
        // The filter ignores other cookies in the jar. A second sporid cookie would lengthen the
        // list and fail the check.
        assertEquals(listOf("sporid"), AppConfig.cookieJar.getDomainCookies("www.trivia-host.example").map { it.name }.filter { it == "sporid" })
        assertEquals(playerID, runBlocking { PreferenceStore().playerID() })

        compose.onNodeWithText("5").assertExists() // daily streak
        compose.onNodeWithText("3").assertExists() // unread notifications
        assertTrue(state.isSiteInDarkTheme)
        // No log message may contain the full cookie value.
        assertEquals(emptyList<String>(), ShadowLog.getLogs().map { it.msg }.filter { sporid in it }) // the login cookie stays out of the log
    }

    @Test
    fun aLoginCookieTheServerDidNotIssueStaysAtTheLoginStage() {
        host.launch()
        host.waitFor("the login page") { host.loadedUrls().any { it.endsWith(LOGIN_PAGE) } }
        host.callPage(LOGIN_PAGE, "login", "424242:0123456789abcdef")
        host.waitFor("the refused login to clear the stored player") {
            // Both must hold before the stage is checked: the login request has gone out, and the
            // stored player id is empty again.
            requests("login").isNotEmpty() && runBlocking { PreferenceStore().playerID() } == ""
        }
        assertEquals(StartupStages.LOGIN_USER, state.startupStage)
        // A refused login sends no FCM registration.
        assertTrue(FlagshipServer.requests.none { it.path.endsWith("/fcm") })
    }

    @Test
    fun googleSignInWithoutPlayServicesShowsTheErrorDialog() {
        host.launch()
        host.waitFor("the login page") { host.loadedUrls().any { it.endsWith(LOGIN_PAGE) } }
        host.callPage(LOGIN_PAGE, "continueWithGoogle")
        compose.onNodeWithText("Session Login Error").assertExists()
        compose.onNodeWithText("Google sign-in needs Google Play services, which this device does not have.").assertExists()
    }
}
