package com.zallato.geneva.api

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * our implementation of a cookie jar to manually track cookies from/to our servers.
 */
class MemoryCookieJar : CookieJar {
    private val cache = mutableSetOf<WrappedCookie>()

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val invalidCookies = mutableSetOf<WrappedCookie>()
        val validCookies = mutableSetOf<WrappedCookie>()
        // Expired cookies are pruned only here, whether or not they match this url; an expired
        // matching cookie is dropped, never sent.
        cache.forEach { cookie ->
            when {
                cookie.isExpired() -> invalidCookies.add(cookie)
                cookie.matches(url) -> validCookies.add(cookie)
            }
        }
        cache.removeAll(invalidCookies)
        return validCookies.toList().map { it.cookie }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val wrapped = cookies.map { WrappedCookie.wrap(it) }
        // Remove first because a set keeps its existing equal element, so a newer value or expiry
        // would otherwise be ignored.
        cache.removeAll(wrapped)
        cache.addAll(wrapped)
    }

    @Synchronized
    fun clear() {
        cache.clear()
    }

    @Synchronized
    fun add(cookie: Cookie) {
        // Removed first, as in saveFromResponse, so a newer value or expiry replaces the old one.
        cache.remove(WrappedCookie.wrap(cookie))
        cache.add(WrappedCookie.wrap(cookie))
    }
}
