/*
 * Dims its area with a 30% black full-size box and turns two boolean flags of the UI state into ad
 * displays. When a flag becomes true, the matching interstitial or rewarded ad is shown. When it
 * becomes false, the new value is only logged. Each flag drives its own effect, so the two ad
 * types are triggered independently.
 */
package com.zallato.geneva

import android.util.Log
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zallato.geneva.common.GenevaUIState
import com.zallato.geneva.ui.showInterstitialPrebid
import com.zallato.geneva.ui.showRewardedPrebid

@Composable
fun AnimatedVisibilityScope.AdStateEffects(
    modifier: Modifier,
    genevaUIState: State<GenevaUIState>,
){

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f)),
        contentAlignment = Alignment.TopStart
    ) {
        // Keyed on the flag, this runs once on first composition and again only when the value
        // changes. For example, false to true shows the ad, while true to false just logs. A
        // change to rewardedAd does not restart it.
        LaunchedEffect(genevaUIState.value.interstitialAd) {
            // Show the interstitial ad when it is requested
            if (genevaUIState.value.interstitialAd) { showInterstitialPrebid() }
            else { Log.d("MainActivity", "Interstitial ad state changed - ${genevaUIState.value.interstitialAd}") }
        }
        // Same keyed pattern as above, restarted only when rewardedAd changes.
        LaunchedEffect(genevaUIState.value.rewardedAd) {
            // Show the rewarded ad when it is requested
            if (genevaUIState.value.rewardedAd) { showRewardedPrebid() }
            else { Log.d("MainActivity", "Rewarded ad state changed - ${genevaUIState.value.rewardedAd}") }
        }
    }
}
