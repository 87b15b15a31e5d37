package com.zallato.geneva.screens

import android.util.Log
import androidx.compose.runtime.Composable
import com.google.accompanist.web.rememberWebViewState
import com.zallato.geneva.common.CommonWebView
import com.zallato.geneva.common.WebEventType
import com.zallato.geneva.common.webHeaders

private const val TAG = "WebScreen"

@Composable
fun WebScreen(
    useHost: String,
    endpoint: String,
    isFullscreen: Boolean = false,
    isLoading: Boolean,
    topPadding: Int,
    ratedVersion: String,
    purchaseResponse: String,
    florinResponse: String,
    showBack: Boolean,
    onWebEvent: (event: WebEventType, data: String) -> Unit,
) {
    val useUrl = "https://${useHost}${endpoint}"

    val state = rememberWebViewState(useUrl, webHeaders())

    CommonWebView(
        state,
        isFullscreen,
        isLoading,
        topPadding,
        ratedVersion,
        purchaseResponse,
        florinResponse,
        showBack,
        onWebEvent = { event: WebEventType, data: String ->
            Log.d(TAG, "WebScreen event callback - $event - $data")
            onWebEvent.invoke(event, data)
        }
    )
}
