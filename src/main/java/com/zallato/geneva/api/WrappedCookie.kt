/*
 * Gives OkHttp cookies an identity made from name, domain, path, secure and hostOnly, ignoring
 * value and expiry, so a set of wrappers holds one entry per cookie slot.
 */
package com.zallato.geneva.api

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Helper so we can make mutable sets of cookies for the simplest cookie cache.
 */
class WrappedCookie private constructor(val cookie: Cookie) {
    fun unwrap() = cookie

    /**
     * expiresAt is in epoch milliseconds, and a cookie expiring in this exact millisecond still
     * counts as live.
     */
    fun isExpired() = cookie.expiresAt < System.currentTimeMillis()

    fun matches(url: HttpUrl) = cookie.matches(url)

    override fun equals(other: Any?): Boolean {
        if (other !is WrappedCookie) {
            return false
        }
        return other.cookie.name == this.cookie.name &&
            other.cookie.domain == this.cookie.domain &&
            other.cookie.path == this.cookie.path &&
            other.cookie.secure == this.cookie.secure &&
            other.cookie.hostOnly == this.cookie.hostOnly
    }

    /**
     * Hashes the same five fields that equals compares, so equal wrappers always share a hash
     * code.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + cookie.name.hashCode()
        result = 31 * result + cookie.domain.hashCode()
        result = 31 * result + cookie.path.hashCode()
        result = 31 * result + if (!cookie.secure) 1 else 0
        result = 31 * result + if (!cookie.hostOnly) 1 else 0
        return result
    }

    companion object {
        /**
         * The constructor is private, so wrap is the only way to build one.
         */
        fun wrap(cookie: Cookie) = WrappedCookie(cookie)
    }
}
