/*
 * Routes WebView navigations. A request for the URL already loaded triggers a reload. Links with
 * no host, on a host outside the allowed domains, or with a /blog path go to the onExternal
 * lambda, and returning true stops them loading in the WebView. Everything else falls through to
 * the base client. Page starts emit a ROCKET_EVENT with empty data through onEvent, while page
 * finishes and HTTP errors are only logged before delegating.
 */
package com.zallato.geneva.common

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.google.accompanist.web.AccompanistWebViewClient

class ZallatoWebViewClient(onWebEvent: (type: WebEventType,data: String) -> Unit,
                           onExternalLink: (uri: Uri) -> Unit) : AccompanistWebViewClient() {

    val onEvent = onWebEvent
    val onExternal = onExternalLink

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {

        // if the current loaded URL is the same as the one it's trying to reload - request reload
        if (view?.url == request?.url.toString()) {
            Log.d("ZallatoWebView", "Reload request for ${request?.url}")
            view?.reload()
            return super.shouldOverrideUrlLoading(view, request)
        }

        // A null request skips all routing and falls through to the base client.
        if (request != null) {
            val url = request.url
            val host = request.url.host
            val path = request.url.path

            Log.d("ZallatoWebView", "ZallatoWebViewClient - shouldOverrideUrlLoading - $url, $host, $path")

            // Hostless URIs, such as mailto:a@b or tel: links, never load inside the WebView.
            if (request.url.host == null) {
                onExternal(request.url)
                return true
            }
            if (!isZallatoHost(request.url.host)) {
                onExternal(request.url)
                return true
            }
            // Blog pages open externally even on a Zallato host.
            if (request.url.path?.startsWith("/blog") == true) {
                onExternal(request.url)
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    private fun isZallatoHost(host: String?): Boolean {
        if (host == null) return false
        return listOf("zallato.com", "zallato.net", "trivia-host.example").any { host == it || host.endsWith(".$it") }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Fires on every page start, reloads included, before the base client handles the event.
        onEvent(WebEventType.ROCKET_EVENT,"")
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        Log.d("ZallatoWebView", "ZallatoWebViewClient - onPageFinished $url")
        super.onPageFinished(view, url)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // Only logs, and the error is never passed to onEvent.
        Log.e("ZallatoWebView", "ZallatoWebViewClient - onReceivedHttpError ${errorResponse?.statusCode}, ${errorResponse?.reasonPhrase}, ${request?.url}")
        super.onReceivedHttpError(view, request, errorResponse)
    }
}
