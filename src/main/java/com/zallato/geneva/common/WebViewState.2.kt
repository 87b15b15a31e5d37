package com.zallato.geneva.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Keyed on url and extraHeaders, so a new WebViewState is created only when either changes by
 * equality.
 */
@Composable
fun rememberWebViewState(url: String, extraHeaders: Map<String, String> = emptyMap()): WebViewState =
    remember(url, extraHeaders) {
        WebViewState(url, extraHeaders)
    }
