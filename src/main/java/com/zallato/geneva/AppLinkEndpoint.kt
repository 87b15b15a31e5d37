/*
 * URL-encodes the state's app link path as UTF-8, so a space becomes a plus sign.
 */
package com.zallato.geneva

import androidx.compose.runtime.State
import com.zallato.geneva.common.GenevaUIState
import java.net.URLEncoder

suspend fun appLinkEndpoint(genevaUIState: State<GenevaUIState>): String =
        URLEncoder.encode(genevaUIState.value.appLinkPath, "utf-8")
