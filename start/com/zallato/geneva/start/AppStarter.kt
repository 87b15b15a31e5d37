// The app's start on these machines: MainActivity under Robolectric with the Flagship stub server.
// It prints the login stage, does the login page's part (its ZallatoAppMessage.login call with a
// login cookie that the stub issued) and prints the main screen.
package com.zallato.geneva.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallato.geneva.stubs.FlagshipServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStarter {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val host = AppHost(compose).launch()
        host.waitFor("the login page") { host.loadedUrls().any { it.endsWith("/app/splash.php") } }
        println("== Login stage\n" + host.screen().joinToString("\n"))

        host.callPage("/app/splash.php", "login", FlagshipServer.issueSporid())
        host.waitFor("the main screen") { host.loadedUrls().any { it.endsWith("/app/more.php") } }
        println("== Main screen\n" + host.screen().joinToString("\n"))
    }
}
