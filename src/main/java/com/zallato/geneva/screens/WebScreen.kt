/*
 * Builds an https address from a host and a path and shows it in the shared CommonWebView. It
 * passes the theme, launch, rating, transaction, florin and streak values through unchanged, and
 * logs every web event before forwarding it to the caller.
 */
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
    hostUrl: String,
    endpointPath: String,
    debounceLoading: Boolean = false,
    isSiteInDarkTheme: Boolean,
    launchCount: Int,
    ratedVersion: String,
    currentTransactionState: String,
    florinResponse: String,
    streakModalToggle: Boolean,
    webEventListener: (event: WebEventType, data: String) -> Unit,
) {
    // Nothing is inserted between the two parts, so hostUrl must carry no scheme and endpointPath
    // must bring its own leading slash; a path without one would be glued onto the host name.
    val useUrl = "https://${hostUrl}${endpointPath}"

    val state = rememberWebViewState(useUrl, webHeaders())

    CommonWebView(
        state,
        debounceLoading,
        isSiteInDarkTheme,
        launchCount,
        ratedVersion,
        currentTransactionState,
        florinResponse,
        streakModalToggle,
        onWebEvent = { event: WebEventType, data: String ->
            Log.d(TAG, "WebScreen event callback - $event - $data")
            webEventListener.invoke(event, data)
        }
    )
}
