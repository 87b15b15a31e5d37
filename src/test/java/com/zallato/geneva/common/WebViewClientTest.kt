/*
 * Checks under Robolectric how the two WebView clients route a requested URL. Each case goes
 * through shouldOverrideUrlLoading on one shared WebView. A URL with no host, a foreign host or a
 * blog path must reach the external callback and return true. ZallatoWebViewClient returns false
 * for site pages so they load in place. DrawerWebViewClient returns true for site pages and passes
 * their path to its item callback. Both clients write to the same external list, so a test clears
 * it before checking that nothing more went out.
 */
package com.zallato.geneva.common

import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallato.geneva.drawers.DrawerWebViewClient
import com.zallato.geneva.webRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WebViewClientTest {
    private val webView = WebView(ApplicationProvider.getApplicationContext())
    private val external = mutableListOf<String>()
    private val items = mutableListOf<String>()
    private val events = mutableListOf<Pair<WebEventType, String>>()

    /**
     * Each callback only records what it receives, so the assertions can compare the lists and
     * their order directly.
     */
    private val zallato = ZallatoWebViewClient({ type, data -> events += type to data }, { external += it.toString() })
    private val drawer = DrawerWebViewClient({ items += it }, { external += it.toString() })

    private val externalUrls = listOf(
        "mailto:help@zallato.com",
        "https://www.example.com/games/quiz",
        "https://notzallato.com/games/quiz",
        "https://www.zallato.com/blog/2024/new-quizzes",
    )

    @Test
    fun zallatoClientSendsHostlessForeignAndBlogUrlsOutAndKeepsZallatoPages() {
        externalUrls.forEach { assertTrue(it, zallato.shouldOverrideUrlLoading(webView, webRequest(it))) }
        // The list must equal externalUrls in order, which shows that each URL goes out exactly
        // once, in the order it was requested.
        assertEquals(externalUrls, external)

        external.clear()
        // The asserted site hosts include FlagshipServer.HOST and its dev server along with the
        // zallato domains and a subdomain.
        listOf("https://www.zallato.com/games/quiz", "https://zallato.net/play", "https://m.zallato.net/", "https://www.trivia-host.example/games/quiz", "https://dev.trivia-host.example/").forEach {
            assertFalse(it, zallato.shouldOverrideUrlLoading(webView, webRequest(it)))
        }
        assertEquals(emptyList<String>(), external)
    }

    @Test
    fun drawerClientSendsHostlessForeignAndBlogUrlsOutAndReportsZallatoPathsWithFragment() {
        externalUrls.forEach { assertTrue(it, drawer.shouldOverrideUrlLoading(webView, webRequest(it))) }
        assertEquals(externalUrls, external)
        assertEquals(emptyList<String>(), items)

        external.clear()
        listOf(
            "https://www.zallato.com/games/quiz#top",
            "https://WWW.Zallato.NET/user/stats#",
            "https://zallato.com/settings",
            "https://www.trivia-host.example/app/settings.php#email",
            "https://dev.trivia-host.example/games/quiz",
        ).forEach { assertTrue(it, drawer.shouldOverrideUrlLoading(webView, webRequest(it))) }
        // Only a non-empty fragment is kept, so "/user/stats#" becomes "/user/stats". The
        // upper-case host still counts as a site host.
        assertEquals(listOf("/games/quiz#top", "/user/stats", "/settings", "/app/settings.php#email", "/games/quiz"), items)
        assertEquals(emptyList<String>(), external)
    }

    @Test
    fun bothClientsReloadWhenAskedForTheLoadedUrl() {
        val url = "https://www.example.com/games/quiz"
        // example.com is otherwise sent out, so an empty external list shows that matching the
        // loaded URL takes precedence over host routing.
        webView.loadUrl(url)

        assertFalse(zallato.shouldOverrideUrlLoading(webView, webRequest(url)))
        assertTrue(drawer.shouldOverrideUrlLoading(webView, webRequest(url)))

        // One reload per client: the zallato client still returns false and the drawer client
        // returns true, yet both reload.
        assertEquals(2, shadowOf(webView).reloadInvocations)
        assertEquals(emptyList<String>(), external)
    }

    @Test
    fun pageStartReportsTheRocketEvent() {
        // super needs the state the WebView composable gives the client; the event comes first.
        runCatching { zallato.onPageStarted(webView, "https://www.zallato.com/", null) }
        // The event carries an empty string as its data.
        assertEquals(listOf(WebEventType.ROCKET_EVENT to ""), events)
    }
}
