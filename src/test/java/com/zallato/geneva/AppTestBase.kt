/*
 * Base for end-to-end tests. Before each test, the Flagship test server is started and reset.
 * AppHost launches MainActivity under an empty compose rule, and app state is read by fetching
 * GenevaViewModel from the live activity. startLoggedIn takes a new player through the login page
 * to the READY stage, which most tests need first.
 */
package com.zallato.geneva

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallato.geneva.common.GenevaUIState
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.common.StartupStages
import com.zallato.geneva.start.AppHost
import com.zallato.geneva.stubs.FlagshipServer
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

const val SITE = "https://www.trivia-host.example"
const val LOGIN_PAGE = "/app/splash.php"

/**
 * Runs the app from MainActivity against the Flagship stand-in, acting only as the host would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    /**
     * createEmptyComposeRule sets no content of its own. The activity that AppHost launches
     * supplies the Compose UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val host = AppHost(compose)

    @Before
    fun resetServer() {
        // start runs before reset, so every test begins against a running server in its reset
        // state.
        FlagshipServer.start()
        FlagshipServer.reset()
    }

    val viewModel: GenevaViewModel
        get() {
            // onActivity runs against the current activity, so ViewModelProvider returns the
            // instance that activity owns. The getter fetches it again on every access.
            lateinit var viewModel: GenevaViewModel
            host.scenario.onActivity { viewModel = ViewModelProvider(it)[GenevaViewModel::class.java] }
            return viewModel
        }

    /**
     * This is a snapshot, so waitFor lambdas read it anew on each check.
     */
    val state: GenevaUIState get() = viewModel.uiState.value

    fun launchIntent(): Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    fun waitForStage(stage: StartupStages) = host.waitFor("stage $stage") { state.startupStage == stage }

    /** Launches the app and logs a new player in through the login page; returns its login cookie. */
    fun startLoggedIn(intent: Intent = launchIntent(), themeName: String = "theme-light"): String {
        host.launch(intent)
        host.waitFor("the login page") { host.loadedUrls().any { it.endsWith(LOGIN_PAGE) } }
        // The streak of 5 and unread count of 3 are the numbers that later tests look for on
        // screen.
        val sporid = FlagshipServer.issueSporid(dailyStreak = 5, playsToday = 2, unreadCount = 3, themeName = themeName)
        // Calling the page's login function with the new cookie acts as the site logging the
        // player in.
        host.callPage(LOGIN_PAGE, "login", sporid)
        waitForStage(StartupStages.READY)
        host.waitFor("the main screen") { host.loadedUrls().any { it.endsWith("/app/more.php") } }
        return sporid
    }

    /** Leaves the app in the background for [duration], then brings it back. */
    fun pauseFor(duration: Duration) {
        // Moving from RESUMED down to STARTED pauses the activity without stopping it.
        host.scenario.moveToState(Lifecycle.State.STARTED)
        compose.waitForIdle()
        host.idleFor(duration)
        host.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    /**
     * The match is on the exact path, so "login" matches no other endpoint.
     */
    fun requests(endpoint: String) = FlagshipServer.requests.filter { it.path == "/api/flagship/$endpoint" }
}

/** A page's navigation to [url], as a WebView hands it to its client. */
fun webRequest(url: String) = object : WebResourceRequest {
    // Reports a main-frame GET made by a user gesture with no redirect, the form a tapped
    // top-level link takes.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
