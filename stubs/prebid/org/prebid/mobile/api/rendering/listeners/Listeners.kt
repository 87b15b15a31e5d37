// Stand-in for Prebid's mobile SDK listeners (org.prebid.mobile), which no registry here serves:
// the callbacks that the app's ui/AdNetwork.kt overrides.
package org.prebid.mobile.api.rendering.listeners

import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.InterstitialAdUnit
import org.prebid.mobile.api.rendering.RewardedAdUnit

/**
 * Declares the load, display, failure, click and close callbacks for interstitial and rewarded ad
 * units; only the rewarded listener also reports an earned reward.
 */
interface InterstitialAdUnitListener {
    fun onAdLoaded(interstitialAdUnit: InterstitialAdUnit?)
    fun onAdDisplayed(interstitialAdUnit: InterstitialAdUnit?)
    fun onAdFailed(interstitialAdUnit: InterstitialAdUnit?, exception: AdException?)
    fun onAdClicked(interstitialAdUnit: InterstitialAdUnit?)
    fun onAdClosed(interstitialAdUnit: InterstitialAdUnit?)
}

interface RewardedAdUnitListener {
    fun onAdLoaded(rewardedAdUnit: RewardedAdUnit?)
    fun onAdDisplayed(rewardedAdUnit: RewardedAdUnit?)
    fun onAdFailed(rewardedAdUnit: RewardedAdUnit?, exception: AdException?)
    fun onAdClicked(rewardedAdUnit: RewardedAdUnit?)
    fun onAdClosed(rewardedAdUnit: RewardedAdUnit?)
    fun onUserEarnedReward(rewardedAdUnit: RewardedAdUnit?)
}
