/*
 * Builds the left drawer as a row whose left two-thirds show the web page at /app/more.php on the
 * given host over a gray background that follows the dark flag, with the right third left empty.
 * The expanded flag and both callbacks go unchanged to DrawerWebView, so this composable handles
 * no events itself.
 */
package com.zallato.geneva.drawers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.accompanist.web.rememberWebViewState
import com.zallato.geneva.common.WebEventType
import com.zallato.geneva.common.webHeaders
import com.zallato.geneva.ui.theme.GrayDark
import com.zallato.geneva.ui.theme.GrayLight

private const val TAG = "LeftDrawer"

@Composable
fun LeftDrawer(
    modifier: Modifier,
    useHost: String,
    expanded: Boolean,
    dark: Boolean,
    onEventCallback: (WebEventType, content: String) -> Unit,
    onItemSelected: (String) -> Unit
) {

    val endpoint = "/app/more.php"
    val url = "https://$useHost$endpoint"
    val state = rememberWebViewState(url, webHeaders())

    Row(modifier) {
        Box(modifier = Modifier
            .weight(2f)
            .background(if (dark) GrayDark else GrayLight)
        ) {
            DrawerWebView(state, expanded, onEventCallback, onItemSelected)
        }
        // Empty spacer taking the remaining third of the row
        Box(modifier = Modifier.weight(1f))
    }

}
