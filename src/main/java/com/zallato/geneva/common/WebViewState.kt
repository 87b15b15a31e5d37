package com.zallato.geneva.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Each property is Compose state, so writes recompose anything reading it.
 */
class WebViewState(
    initialUrl: String,
    val additionalHttpHeaders: Map<String, String> = emptyMap()
) {

    // whether the initial URL of the web view has been loaded
    var initialUrlLoaded by mutableStateOf(false)

    /**
     * Starts at `initialUrl`.
     */
    var currentUrl by mutableStateOf(initialUrl)

    // true when loading new page
    var isLoading by mutableStateOf(false)

    // True if there is a back history item
    var canGoBack by mutableStateOf(false)

    // True if there is a forward history item
    var canGoForward by mutableStateOf(false)

    var content by mutableStateOf("")

    var pageTitle by mutableStateOf<String?>(null)

    /**
     * Null means no error.
     */
    var pageError by mutableStateOf<WebViewError?>(null)
}

/**
 * Keyed on url and extraHeaders, so a new WebViewState is created only when either changes by
 * equality.
 */
@Composable
fun rememberWebViewState(url: String, extraHeaders: Map<String, String> = emptyMap()): WebViewState =
    remember(url, extraHeaders) {
        WebViewState(url, extraHeaders)
    }
