/*
 * Intercepts every navigation in the drawer WebView and handles it in app code, never letting the
 * WebView load the URL itself. A request for the URL already shown becomes a reload. Links with no
 * host, links to other domains and /blog links on listed domains go to onExternalLink. Any other
 * link on a listed domain is reduced to its path plus fragment and passed to onItemSelected.
 */
package com.zallato.geneva.drawers

import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.accompanist.web.AccompanistWebViewClient

class DrawerWebViewClient(onItemSelected: (String) -> Unit, onExternalLink: (Uri) -> Unit) : AccompanistWebViewClient() {

    private val itemSelected: (String) -> Unit = onItemSelected
    private val onExternal: (Uri) -> Unit = onExternalLink

    /**
     * Returns true on every path, including a null request.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        //Checking for refresh request
        if (view?.url == request?.url.toString()) {
            Log.d("DrawerWebView", "Reload request for ${request?.url}")
            view?.reload()
            return true
        }

        request?.let {
            Log.d("DrawerWebView", "DrawerWebViewClient - shouldOverrideUrlLoading - url: ${it.url}, host: ${it.url.host}, path: ${it.url.path}, fragment: ${it.url.fragment}")

            val hostString = it.url.host
            // A URI without a host cannot be matched against the domain list, so it is treated as
            // external.
            if (hostString == null) {
                onExternal(it.url)
            } else if (isZallatoHost(hostString)) {
                // Blog pages open externally even when they are on a listed domain.
                if (it.url.path?.startsWith("/blog") == true) {
                    onExternal(it.url)
                } else {
                    val path = it.url.path ?: ""
                    val suffix = it.url.fragment?.let { if (it.isNotEmpty()) "#" + it else "" } ?: ""
                    val finalTrimmedUrl = path + suffix
                    itemSelected(finalTrimmedUrl)
                }
            } else {
                onExternal(it.url)
            }
        }
        return true
    }

    /**
     * Matches the exact domain or a subdomain, e.g. "m.zallato.net" matches but "notsporcle.com"
     * does not, because of the leading dot.
     */
    private fun isZallatoHost(host: String): Boolean {
        // Lowercasing lets a host such as "M.TRIVIA-HOST.EXAMPLE" match its listed domain.
        val lowerHost = host.lowercase()
        return listOf("zallato.com", "zallato.net", "trivia-host.example").any { domain ->
            lowerHost == domain || lowerHost.endsWith(".$domain")
        }
    }
}
