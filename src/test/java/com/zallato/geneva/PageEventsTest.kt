/*
 * Drives the page's calls into the app through host.callPage and checks where each one lands. The
 * calls cover the top bar's streak and unread counts, system share and view intents, a move to
 * another host with a fresh login, hiding both bars during a quiz, and the notification permission
 * flow. Every test starts logged in through startLoggedIn. Results are read from the Compose tree,
 * the shared state, the shadow application's started activities or the stub server's records.
 * Waits go through host.waitFor or host.idleFor because the effects appear after callPage returns.
 */
package com.zallato.geneva

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zallato.geneva.stubs.FcmRegistration
import com.zallato.geneva.stubs.FlagshipServer
import com.zallato.geneva.ui.TopBarItem
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageEventsTest : AppTestBase() {
    private val home = "$SITE/"
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Calls a method the app exposes to the page loaded at the home URL; arg defaults to empty for
     * methods that take no payload.
     */
    private fun page(method: String, arg: String = "") = host.callPage(home, method, arg)

    @Test
    fun playStreakUpdatesTheTopBarAndItsTriggerClosesTheOpenDrawerLater() {
        startLoggedIn()
        // The dailyStreak of 9 is what the top bar must then show as text.
        page("updatePlayStreak", """{"playsToday":4,"dailyStreak":9,"trigger":0}""")
        compose.onNodeWithText("9").assertExists()

        compose.onNodeWithContentDescription("Play streak").performClick()
        // Tapping the streak icon is expected to run a toggle script in the page instead of
        // opening native UI.
        host.waitFor("the streak popup") { host.scripts(home) == "ZallatoWeb.toggleStreakModal();" }

        compose.onNodeWithContentDescription("Profile").performClick()
        // trigger 800 schedules the drawer close from this call. After 700 ms the profile drawer
        // is still the current item, and at 800 ms in total it has become NONE.
        page("updatePlayStreak", """{"playsToday":5,"dailyStreak":10,"trigger":800}""")
        host.idleFor(Duration.ofMillis(700))
        assertEquals(TopBarItem.PROFILE, state.currentTopBarItem)
        host.idleFor(Duration.ofMillis(100))
        assertEquals(TopBarItem.NONE, state.currentTopBarItem)
        assertEquals(10, state.dailyStreak)
    }

    @Test
    fun userDataChangesOnlyWhatItCarries() {
        startLoggedIn()
        // The payload carries only unreadCount, yet the streak of 5 set at login must survive, so
        // the update changes only the fields it receives.
        page("userData", """{"unreadCount":7}""")
        compose.onNodeWithText("7").assertExists()
        compose.onNodeWithText("5").assertExists() // the streak from login stays
    }

    @Test
    fun shareAndExternalLinksLeaveTheAppThroughTheSystem() {
        startLoggedIn()
        // share must open a system chooser that wraps an intent whose text is the URL and whose
        // title is the title; the text value "Try it" is not checked.
        page("share", """{"title":"World capitals","url":"$SITE/games/world-capitals","text":"Try it"}""")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("$SITE/games/world-capitals" to "World capitals", shared.getStringExtra(Intent.EXTRA_TEXT) to shared.getStringExtra(Intent.EXTRA_TITLE))

        // openExternalLink takes a bare URL instead of JSON and must leave the app as an
        // ACTION_VIEW intent for that URL.
        page("openExternalLink", "https://example.org/about")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/about", view.action to view.dataString)
    }

    @Test
    fun setHostMovesTheAppToTheNewHostAndLogsInThere() {
        startLoggedIn()
        val sporid = FlagshipServer.issueSporid()
        // The new host is the subdomain followed by the domain, so "dev." plus
        // "trivia-host.example" gives dev.trivia-host.example; the sporid comes from the stub so
        // that the login there can succeed.
        page("setHostname", """{"subdomain":"dev.","domain":"trivia-host.example","sporid":"$sporid"}""")
        host.waitFor("the new host's home page") { host.loadedUrls().contains("https://dev.trivia-host.example/") }
        val login = requests("login").last()
        // The last login request must go to the new host and carry the page's sporid as its
        // cookie.
        assertEquals("dev.trivia-host.example" to sporid, login.headers["Host"] to login.cookies["sporid"])
    }

    @Test
    fun aQuizHidesBothBarsUntilItEnds() {
        startLoggedIn()
        page("startQuiz")
        // The bars count as gone once no node labelled Home remains; the Profile check below
        // covers the other bar.
        host.waitFor("the bars to go") { compose.onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Profile").assertDoesNotExist()
        page("endQuiz")
        host.waitFor("the bars to come back") { compose.onAllNodesWithText("Home").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun notificationsAuthorizationAsksTheSystemThenRegistersTheTokenAndMakesTheChannels() {
        // startLoggedIn returns a sporid whose part before the colon is the player id, for example
        // "100001:abcdef" gives "100001"; the stub server keys its registrations by that id.
        val playerID = startLoggedIn().substringBefore(':')
        page("requestNotificationsAuthorization")
        lateinit var asked: Array<String>
        // Robolectric shows no permission dialog. The test reads the last request from the
        // activity's shadow, grants the permission, then passes the grant back through
        // onRequestPermissionsResult the way the system would.
        host.scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            asked = request.requestedPermissions
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        host.waitFor("the token registration") { FlagshipServer.fcmRegistrations[playerID] != null }
        // After the grant the token registration reaches the stub with status authorized and an
        // empty first field.
        assertEquals(FcmRegistration("", "authorized"), FlagshipServer.fcmRegistrations[playerID])

        // A second request, with the permission now held, must create the alerts and info
        // channels; sorting the ids keeps the check independent of creation order.
        page("requestNotificationsAuthorization")
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(listOf("alerts", "info"), channels.sorted())
    }
}
