/*
 * Builds the right drawer, laid out the opposite way from LeftDrawer: an empty first third, then a
 * web pane in the right two-thirds that loads a page chosen by the caller under /app/ on the given
 * host. The background shade depends on the dark flag and on whether the endpoint is the
 * notifications page. The expanded flag and both callbacks go straight through to DrawerWebView.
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
import com.zallato.geneva.ui.theme.GrayDarker
import com.zallato.geneva.ui.theme.GrayLight
import com.zallato.geneva.ui.theme.GrayLighter

private const val TAG = "RightDrawer"

@Composable
fun RightDrawer(
    modifier: Modifier,
    useHost: String,
    expanded: Boolean,
    endpoint: String,
    dark: Boolean,
    onEventCallback: (WebEventType, content: String) -> Unit,
    onItemSelected: (String) -> Unit
) {

    val url = "https://$useHost/app/$endpoint"
    val state = rememberWebViewState(url, webHeaders())

    // Only the notifications page gets the GrayDarker or GrayLighter shade; every other endpoint
    // uses the same background as LeftDrawer.
    val bgColor = if (endpoint == "notifications.php") {
        // The match must be exact, so "notifications.php?x=1" falls to the else branch. With dark
        // true, this branch picks GrayDarker.
        if (dark) GrayDarker else GrayLighter
    } else {
        if (dark) GrayDark else GrayLight
    }

    Row(modifier) {
        // Empty spacer taking the first third of the row
        Box(modifier = Modifier.weight(1f))
        // A weight of 2 against the spacer's 1 puts this pane across the right two-thirds of the
        // row.
        Box(modifier = Modifier
            .weight(2f)
            .background(bgColor)
        ) {
            DrawerWebView(state, expanded, onEventCallback, onItemSelected)
        }
    }

}
