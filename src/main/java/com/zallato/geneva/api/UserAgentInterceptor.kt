/*
 * Stamps every request passing through this OkHttp interceptor with a User-Agent built from the
 * build config and the device.
 */
package com.zallato.geneva.api

import android.os.Build

import com.zallato.geneva.BuildConfig

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // Locale.US keeps the %d digits in ASCII whatever the device locale is, while the last
        // field is the default language code, such as en.
        val userAgent = java.lang.String.format (
            Locale.US,
            "Zallato/%s.%d %s (Android %s; %s; %s %s; %s)",
            BuildConfig.VERSION_NAME,
            95,
            BuildConfig.BUILD_TYPE,
            Build.VERSION.RELEASE, Build.MODEL,
            Build.BRAND,
            Build.DEVICE,
            Locale.getDefault().language)
        // header() replaces any User-Agent already set rather than adding a second one.
        val added = request.newBuilder().header("User-Agent", userAgent).build()
        return chain.proceed(added)
    }
}
