/*
 * Shows the drawer's web page in an Accompanist WebView and connects it to the app in three
 * directions. Link taps go through DrawerWebViewClient. Messages from the page arrive through the
 * bridge registered in onCreated. Changes in drawer visibility are pushed into the page as script
 * calls. The native view is captured in onCreated and held in remembered state so the visibility
 * effect can reach it, and before that capture the effect's calls do nothing.
 */
package com.zallato.geneva.drawers

import android.util.Log
import android.view.View
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.accompanist.web.WebView
import com.google.accompanist.web.WebViewState
import com.zallato.geneva.common.WebEventType
import com.zallato.geneva.common.customUserAgent

private const val TAG = "DrawerWebView"

@Composable
fun DrawerWebView(
    webState: WebViewState,
    isVisible: Boolean,
    onEventCallback: (WebEventType,String) -> Unit,
    onItemSelected: (String) -> Unit){

    // Holds null until the factory below runs, so scripts triggered by visibility before creation
    // are silently skipped.
    var webView by remember {
        mutableStateOf<android.webkit.WebView?>(null)
    }
    // Remembered without keys, so the client keeps the first onItemSelected and onEventCallback it
    // was built with, even across recompositions that pass new lambdas.
    val client = remember {
        DrawerWebViewClient(onItemSelected) { uri ->
            Log.d(TAG,"External link to open: $uri")
            onEventCallback(WebEventType.EXTERNAL_LINK_EVENT, uri.toString())
        }
    }

    // Set only inside the evaluateJavascript callback, so if the view is missing it keeps its old
    // value and the next change still compares against it.
    var lastVisible by remember {
        mutableStateOf(false)
    }
    // Restarts on each change of isVisible. For example, a change from false to true calls
    // didOpenMenu once and, after the script finishes, sets lastVisible to true.
    LaunchedEffect(isVisible){
        if(isVisible != lastVisible){
            val script = if (isVisible) "ZallatoWeb.didOpenMenu()" else "ZallatoWeb.didCloseMenu()"
            webView?.evaluateJavascript(script) {
                Log.d(TAG, "Did menu script: $script")
                lastVisible = isVisible
            }

            if (!isVisible ) {
                // If the view is null, url.toString() yields the text "null", so no reload
                // happens.
                if(webView?.url.toString().endsWith("notifications.php")) {
                    Log.d(TAG, "Will reload drawer on close: ${webView?.url}")
                    webView?.reload()
                }
            }
        }
    }


    val modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars)

    // Keyed on onEventCallback, so a new callback produces a new onCreated lambda.
    val factory = remember(onEventCallback) {
        { view: android.webkit.WebView ->
            webView = view
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            view.settings.databaseEnabled = true
            view.settings.userAgentString =  view.customUserAgent()
            // Exposes the bridge to page scripts as ZallatoAppMessage, so a page call such as
            // ZallatoAppMessage.login(data) reaches onEventCallback.
            view.addJavascriptInterface(DrawerCallbacksWeb{ eventType, data ->
                onEventCallback(eventType, data)
            }, "ZallatoAppMessage")
        }
    }

    // With captureBackPresses set, the back button navigates the page history. The empty onDispose
    // does nothing when the composable leaves.
    WebView(
        state = webState,
        modifier = modifier,
        captureBackPresses = true,
        onCreated = factory,
        onDispose = {},
        client = client
    )
}
