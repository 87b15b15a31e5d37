// What Android does around the app on a device, done here under Robolectric for the starter and the
// tests: it starts the Flagship stub server, creates the app's content providers as a process start
// would (Robolectric leaves them out), launches MainActivity, runs the main thread while the app
// waits on the network, acts as a page calling the app's JavaScript bridge, and reads the screen.
package com.zallato.geneva.start

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.zallato.geneva.MainActivity
import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.stubs.FlagshipServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppHost(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
        private set
    private val answeredScripts = mutableSetOf<ValueCallback<String>>()

    fun launch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)): AppHost {
        FlagshipServer.start()
        // A new process: App Startup and Firebase begin again, and the process-wide cookie jar is
        // empty, even when an earlier test ran in this JVM.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        AppConfig.cookieJar.removeSessionCookies()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.zallato.geneva.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zallato.geneva.androidx-startup")
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
        return this
    }

    /** Runs the main thread until [condition] holds, while the app's network calls come back. */
    fun waitFor(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            answerScripts()
            Thread.sleep(10)
        }
    }

    /** Lets [duration] of the app's own delays pass on the main thread and in compose. */
    fun idleFor(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.mainClock.advanceTimeBy(duration.toMillis())
        compose.waitForIdle()
    }

    /** Each page answers the app's last script, as a page whose function returns nothing would. */
    private fun answerScripts() = webViews().forEach { page ->
        shadowOf(page).lastEvaluatedJavascriptCallback?.takeIf { answeredScripts.add(it) }?.onReceiveValue("null")
    }

    fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(view: View) {
            if (view is WebView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        scenario.onActivity { walk(it.window.decorView) }
        return found
    }

    fun loadedUrls(): List<String> = webViews().mapNotNull { shadowOf(it).lastLoadedUrl }

    fun webView(urlEnd: String): WebView =
        webViews().lastOrNull { shadowOf(it).lastLoadedUrl?.endsWith(urlEnd) == true } ?: error("No page ending $urlEnd in ${loadedUrls()}")

    /** Calls the page's `ZallatoAppMessage.<method>(arg)`, as the page's script would. */
    fun callPage(urlEnd: String, method: String, arg: String = "") {
        val bridge = shadowOf(webView(urlEnd)).getJavascriptInterface("ZallatoAppMessage") ?: error("No bridge on $urlEnd")
        val call = bridge.javaClass.getMethod(method, String::class.java)
        check(call.isAnnotationPresent(JavascriptInterface::class.java)) { "$method is not open to the page" }
        call.invoke(bridge, arg)
        compose.waitForIdle()
    }

    /** The scripts the app has run in the page that loaded a URL ending [urlEnd]. */
    fun scripts(urlEnd: String): String = shadowOf(webView(urlEnd)).lastEvaluatedJavascript.orEmpty()

    /** The texts and content descriptions on screen, and the URL each WebView loaded. */
    fun screen(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += "text: $it" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "description: $it" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return lines + loadedUrls().map { "web page: $it" }
    }
}
