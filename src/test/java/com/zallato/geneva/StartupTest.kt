/*
 * Covers the startup stages. A first launch stores the launch count, asks for active products and
 * loads the login page. Without the stub server, startup stays at the network check. A lost
 * network shows the offline screen after a delay, until Retry reaches the server again. A resume
 * after more than an hour logs in again and counts a second launch. Results are read from the view
 * model's state, the persisted preferences and the host's loaded URLs.
 */
package com.zallato.geneva

import android.net.ConnectivityManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.common.PreferenceStore
import com.zallato.geneva.common.StartupStages
import com.zallato.geneva.stubs.FlagshipServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartupTest : AppTestBase() {

    @Test
    fun startStoresTheLaunchCountAsksForProductsAndShowsTheLoginPage() {
        host.launch()
        host.waitFor("the login page") { host.loadedUrls().any { it == SITE + LOGIN_PAGE } }
        assertEquals(1, requests("activeProductIDs").size)
        assertEquals(StartupStages.LOGIN_USER, state.startupStage)
        // The launch count is read back from the persisted preferences through a new store, not
        // from the view model.
        assertEquals(1, runBlocking { PreferenceStore().launchCount() })
    }

    @Test
    fun withoutTheServerStartupStaysAtTheNetworkCheck() {
        // With the server stopped the reachability check cannot succeed; the finally block
        // restarts it so later tests find it running.
        FlagshipServer.stop()
        try {
            host.launch()
            host.idleFor(Duration.ofSeconds(5))
            assertEquals(StartupStages.CHECKING_NETWORK, state.startupStage)
            assertFalse(host.loadedUrls().any { it.endsWith(LOGIN_PAGE) })
        } finally {
            FlagshipServer.start()
        }
    }

    @Test
    fun aLostNetworkShowsTheOfflineScreenUntilRetryFindsTheServer() {
        startLoggedIn()
        val connectivity = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)!!
        // Reports the active network as lost to every registered callback, as the system would.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        host.idleFor(Duration.ofSeconds(2))
        // After 2 s the offline text has not appeared, and after 3 s in total it has, so the app
        // waits between 2 and 3 s before showing it.
        assertEquals(0, compose.onAllNodesWithText(OFFLINE).fetchSemanticsNodes().size)
        host.idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText(OFFLINE).assertExists()

        compose.onNodeWithText("Retry").performClick()
        host.waitFor("the offline screen to go") { compose.onAllNodesWithText(OFFLINE).fetchSemanticsNodes().isEmpty() }
        assertEquals(GenevaViewModel.NETWORK_AVAILABLE, state.networkMessage)
    }

    @Test
    fun resumingAfterMoreThanAnHourLogsInAgain() {
        startLoggedIn()
        // 61 minutes is just past the hour, which must trigger a fresh login; GenevaViewModelTest
        // checks that 59 minutes does not.
        pauseFor(Duration.ofMinutes(61))
        host.waitFor("a second login") { requests("login").size == 2 }
        waitForStage(StartupStages.READY)
        // The relogin counts as a launch, so the stored count and the in-memory count both reach
        // 2.
        assertEquals(2, runBlocking { PreferenceStore().launchCount() })
        assertEquals(2, state.launchCount)
    }

    private companion object {
        const val OFFLINE = "Your network is unavailable. Check your data or wifi connection."
    }
}
