/*
 * Holds cookies in an in-memory list used both by OkHttp, through saveFromResponse and
 * loadForRequest, and by app code that adds, clears or prunes entries; each access locks on the
 * jar instance.
 */
package com.zallato.geneva.api

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

private const val TAG = "FlagshipCookieJar"

class FlagshipCookieJar : CookieJar {
    private val storage = mutableListOf<Cookie>()

    // Expiry OkHttp assigns to session cookies (no explicit expiry)
    private val sessionCookieTime = 253402300799999L

    /**
     * Replaces any stored cookie with this name, whatever its domain or path.
     */
    fun addCookie(cookie: Cookie) {
        synchronized(this) {
            storage.removeAll { it.name == cookie.name }
            storage.add(cookie)
        }
    }

    fun clearCookie(name: String) {
        synchronized(this) {
            storage.removeAll { it.name == name }
        }
    }

    /**
     * Only cookies whose expiry equals the session value are dropped.
     */
    fun removeSessionCookies() {
        synchronized(this) {
            storage.removeAll {
                it.expiresAt == sessionCookieTime
            }
        }
    }

    fun removeExpiredCookies() {
        synchronized(this) {
            storage.removeAll {
                it.expiresAt < System.currentTimeMillis()
            }
        }
    }

    /**
     * The URL has the root path and https, so only root-path cookies for this host or a parent
     * domain match, secure ones included.
     */
    fun getDomainCookies(domain: String): List<Cookie> {
        val url = HttpUrl.Builder()
            .host(domain)
            .scheme("https")
            .build()
        return synchronized(this) {
            storage.filter {
                it.matches(url)
            }
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this) {
            // A cookie replaces the stored one with its name, domain and path; an expired one only
            // deletes it.
            storage.removeAll { old -> cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path } }
            storage.addAll(cookies.filter { it.expiresAt >= System.currentTimeMillis() })
        }
    }

    /**
     * Returns a copy, not the locked list itself.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return synchronized(this) {
            storage.filter { cookie ->
                cookie.matches(url)
            }.toMutableList()
        }
    }
}
