package com.zallato.geneva

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallato.geneva.common.PreferenceStore
import com.zallato.geneva.start.AppHost
import com.zallato.geneva.stubs.FlagshipServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    @Before
    fun resetServer() = FlagshipServer.reset()

    @Test
    fun startStoresLaunchCountAsksProductsAndShowsTheLoginPage() {
        host.launch()
        host.waitFor("the login page") { host.loadedUrls().any { it == "https://www.trivia-host.example/app/splash.php" } }
        assertTrue(FlagshipServer.requests.any { it.method == "GET" && it.path == "/api/flagship/activeProductIDs" })
        assertEquals(1, runBlocking { PreferenceStore().launchCount() })
    }
}
