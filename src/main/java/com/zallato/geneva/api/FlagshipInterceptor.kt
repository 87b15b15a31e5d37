/*
 * Stamps every outgoing request with fixed API, app-build, device and time-zone headers before
 * passing it down the OkHttp chain.
 */
package com.zallato.geneva.api

import com.zallato.geneva.BuildConfig
import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.common.BUILD_NUMBER
import com.zallato.geneva.common.webTZOffset
import okhttp3.Interceptor
import okhttp3.Response

class FlagshipInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value already set under the same name, so a caller's own value for
        // these headers is overwritten.
        val request = chain.request().newBuilder()
            .header("X-Zallato-Api-Key", "YOUR_ZALLATO_API_KEY")
            .header("X-Zallato-Api-Version", "1")
            .header("X-Zallato-Bundle", BuildConfig.APPLICATION_ID)
            .header("X-Zallato-Bundle-Version", BuildConfig.VERSION_NAME)
            .header("X-Zallato-Bundle-Build", BUILD_NUMBER)
            .header("X-UDID", AppConfig.firebaseID.id)
            .header("X-TZO", webTZOffset())
            .header("X-PLATFORM", "android")
            .build()
        // The response is returned unchanged.
        return chain.proceed(request)
    }
}
