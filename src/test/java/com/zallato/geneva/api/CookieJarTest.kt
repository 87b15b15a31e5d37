/*
 * Unit tests for two OkHttp CookieJar implementations and the cookie wrapper behind them.
 * FlagshipCookieJar keeps one cookie per name whatever its domain, clears by name, drops session
 * or expired cookies on request, and matches cookies to a URL or host by domain, host-only flag,
 * secure flag and path. MemoryCookieJar leaves expired cookies out of loads and replaces an equal
 * cookie on save. WrappedCookie defines equality by name, domain, path, secure and host-only flag,
 * but not by value or expiry. The cookie helper supplies defaults so that each case changes one
 * attribute at a time.
 */
package com.zallato.geneva.api

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CookieJarTest {
    /**
     * Read once per test instance, so during a test now - 1000 is already past and now + 3_600_000
     * is an hour ahead.
     */
    private val now = System.currentTimeMillis()

    private fun cookie(
        name: String,
        value: String = "v",
        domain: String = "zallato.com",
        path: String = "/",
        expiresAt: Long? = null,
        secure: Boolean = false,
        hostOnly: Boolean = false,
    ): Cookie = Cookie.Builder().name(name).value(value).path(path).apply {
        // hostOnlyDomain restricts the cookie to that exact host, while domain also lets
        // subdomains match.
        if (hostOnly) hostOnlyDomain(domain) else domain(domain)
        if (expiresAt != null) expiresAt(expiresAt)
        if (secure) secure()
    }.build()

    /**
     * Reduces cookies to sorted name=value strings so that assertions ignore the jar's order.
     */
    private fun names(cookies: List<Cookie>) = cookies.map { "${it.name}=${it.value}" }.sorted()

    @Test
    fun flagshipJarReplacesByNameAcrossDomainsAndClearsByName() {
        val jar = FlagshipCookieJar()
        jar.addCookie(cookie("sporid", "old", domain = "zallato.com"))
        jar.addCookie(cookie("player_id", "7", domain = "trivia-host.example"))
        // This sporid replaces the first one even though the domains differ, which shows the jar
        // is keyed by name alone.
        jar.addCookie(cookie("sporid", "new", domain = "trivia-host.example"))

        // Nothing is sent to the first domain, because its only cookie was replaced by the one for
        // the other domain.
        assertEquals(emptyList<String>(), names(jar.loadForRequest("https://www.zallato.com/".toHttpUrl())))
        assertEquals(listOf("player_id=7", "sporid=new"), names(jar.loadForRequest("https://www.trivia-host.example/".toHttpUrl())))

        jar.clearCookie("sporid")
        assertEquals(listOf("player_id=7"), names(jar.loadForRequest("https://www.trivia-host.example/".toHttpUrl())))

        val site = "https://www.trivia-host.example/".toHttpUrl()
        jar.saveFromResponse(site, listOf(cookie("player_id", "8", domain = "trivia-host.example")))
        assertEquals(listOf("player_id=8"), names(jar.loadForRequest(site)))
        // A response cookie that has already expired removes the stored player_id instead of being
        // stored itself.
        jar.saveFromResponse(site, listOf(cookie("player_id", "", domain = "trivia-host.example", expiresAt = now - 1000)))
        assertEquals(emptyList<String>(), names(jar.loadForRequest(site)))
    }

    @Test
    fun flagshipJarRemovesSessionCookiesApartFromExpiredOnes() {
        val jar = FlagshipCookieJar()
        val session = cookie("session")
        // OkHttp gives a cookie without an expiry this maximum date; checking it here fixes what a
        // session cookie looks like to the jar.
        assertEquals(253402300799999L, session.expiresAt)
        jar.saveFromResponse("https://zallato.com/".toHttpUrl(), listOf(session, cookie("future", expiresAt = now + 3_600_000)))
        // addCookie keeps the expired cookie, unlike the expired response cookie that
        // saveFromResponse dropped earlier.
        jar.addCookie(cookie("past", expiresAt = now - 3_600_000))
        val url = "https://zallato.com/".toHttpUrl()

        // removeSessionCookies removes only the cookie with the maximum expiry; the expired one
        // stays until removeExpiredCookies runs.
        jar.removeSessionCookies()
        assertEquals(listOf("future=v", "past=v"), names(jar.loadForRequest(url)))

        jar.removeExpiredCookies()
        assertEquals(listOf("future=v"), names(jar.loadForRequest(url)))
    }

    @Test
    fun flagshipJarMatchesDomainHostOnlyAndPath() {
        val jar = FlagshipCookieJar()
        jar.saveFromResponse("https://zallato.com/".toHttpUrl(), listOf(
            cookie("domainWide"),
            cookie("secureOne", secure = true),
            cookie("hostOnly", hostOnly = true),
            cookie("deep", path = "/deep"),
            cookie("elsewhere", domain = "zallato.net"),
        ))

        // getDomainCookies takes no path and leaves out the /deep cookie; the host-only cookie
        // matches only the exact host, so it is missing for the www subdomain.
        assertEquals(listOf("domainWide=v", "secureOne=v"), names(jar.getDomainCookies("www.zallato.com")))
        assertEquals(listOf("domainWide=v", "hostOnly=v", "secureOne=v"), names(jar.getDomainCookies("zallato.com")))
        // Over plain http the secure cookie is left out, the /deep path matches /deep/page, and
        // the host-only cookie does not match the www subdomain.
        assertEquals(listOf("deep=v", "domainWide=v"), names(jar.loadForRequest("http://www.zallato.com/deep/page".toHttpUrl())))
    }

    @Test
    fun memoryJarDropsExpiredAndReturnsOnlyMatchingCookies() {
        val jar = MemoryCookieJar()
        jar.add(cookie("valid", expiresAt = now + 3_600_000))
        jar.add(cookie("session"))
        jar.add(cookie("expired", expiresAt = now - 3_600_000))
        jar.add(cookie("otherSite", domain = "zallato.net"))

        // Both the expired cookie and the one for another domain are left out, while a cookie
        // without an expiry is kept.
        assertEquals(listOf("session=v", "valid=v"), names(jar.loadForRequest("https://zallato.com/".toHttpUrl())))
    }

    @Test
    fun memoryJarSaveReplacesAnEqualCookieWithTheNewValue() {
        val jar = MemoryCookieJar()
        val url = "https://zallato.com/".toHttpUrl()
        jar.saveFromResponse(url, listOf(cookie("sporid", "old")))
        // Same name, domain and path with a new value and expiry: the save replaces the stored
        // cookie instead of adding a second one, so the expiry read back is now + 3_600_000.
        jar.saveFromResponse(url, listOf(cookie("sporid", "new", expiresAt = now + 3_600_000)))

        val loaded = jar.loadForRequest(url)
        assertEquals(listOf("sporid=new"), names(loaded))
        assertEquals(now + 3_600_000, loaded.single().expiresAt)
    }

    @Test
    fun wrappedCookieIdentityIgnoresValueAndExpiryOnly() {
        val base = WrappedCookie.wrap(cookie("a", "1"))
        val refreshed = WrappedCookie.wrap(cookie("a", "2", expiresAt = now + 3_600_000))
        // Equal wrappers must also hash equally, or a hashed set of wrappers would keep both.
        assertEquals(base, refreshed)
        assertEquals(base.hashCode(), refreshed.hashCode())

        listOf(
            cookie("b"),
            cookie("a", domain = "zallato.net"),
            cookie("a", path = "/other"),
            cookie("a", secure = true),
            cookie("a", hostOnly = true),
        ).forEach { assertNotEquals(it.toString(), base, WrappedCookie.wrap(it)) }
    }
}
