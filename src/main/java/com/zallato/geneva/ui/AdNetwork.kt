/*
 * Keeps one Prebid interstitial unit and one Prebid rewarded unit in file-level fields, each
 * served through a Google Ad Manager event handler. A create function must run before its show
 * function, since the show calls do nothing while the field is null. Each listener logs an
 * analytics impression when the ad is displayed. On close or on a failed load, it notifies the
 * caller through onAdDismissed and immediately loads the next ad, so a later show call has
 * something to display. The rewarded path also tells the caller whether the reward was earned.
 */
package com.zallato.geneva.ui

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.zallato.geneva.R
import com.zallato.geneva.common.AppConfig
import java.util.EnumSet
import org.prebid.mobile.AdSize
import org.prebid.mobile.api.data.AdUnitFormat
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.InterstitialAdUnit
import org.prebid.mobile.api.rendering.RewardedAdUnit
import org.prebid.mobile.api.rendering.listeners.InterstitialAdUnitListener
import org.prebid.mobile.api.rendering.listeners.RewardedAdUnitListener
import org.prebid.mobile.eventhandlers.GamInterstitialEventHandler
import org.prebid.mobile.eventhandlers.GamRewardedEventHandler

private const val TAG = "AdNetwork"

private const val INTERSTITIAL_AD_PLACEMENT = "interstitial"
private const val FLORIN_REWARD_PLACEMENT = "florin_reward"

private const val MEDIATION_REWARD_CONFIG_ID = "<prebid-reward-config-id>"
private const val MEDIATION_INTERSTITIAL_CONFIG_ID = "<prebid-interstitial-config-id>"

/**
 * There is one unit of each kind per process. Each create call destroys and replaces the previous
 * unit, and both stay null until their create function has run.
 */
private var mInterstitialAdUnit: InterstitialAdUnit? = null
private var mRewardedAdUnit: RewardedAdUnit? = null

/**
 * Replaces the interstitial unit and starts its first load. onAdDismissed is kept by the listener
 * and called after every close and every failed load, so the caller can resume its flow either
 * way.
 */
fun createInterstitialPrebid(
    activity: Activity,
    onAdDismissed: () -> Unit
) {
    val gamInterstitialEventHandler = GamInterstitialEventHandler(
        activity, activity.getString(R.string.ad_id_interstitial_prod)
    )
    // These two values are only handed to setMinSizePercentage below, as width then height.
    val adSize = AdSize(
        60,
        70
    )

    //Setup an interstitial ad using the Prebid API
    mInterstitialAdUnit?.destroy()
    // The unit is created for the banner format only, and the event handler takes its ad unit id
    // from the production string resource.
    mInterstitialAdUnit = InterstitialAdUnit(
        activity, MEDIATION_INTERSTITIAL_CONFIG_ID, EnumSet.of(
            AdUnitFormat.BANNER
        ), gamInterstitialEventHandler
    ).apply {
        setMinSizePercentage(adSize)
    }

    //Event listeners for an interstitial ad
    mInterstitialAdUnit?.setInterstitialAdUnitListener(object : InterstitialAdUnitListener {
        override fun onAdLoaded(interstitialAdUnit: InterstitialAdUnit?) {
            Log.d(TAG, "Interstitial ad is loaded: $interstitialAdUnit")
        }

        override fun onAdDisplayed(interstitialAdUnit: InterstitialAdUnit?) {
            Log.d(TAG, "Interstitial ad recorded an impression.")

            // Impressions from both units share the event name "ad_impression" and are told apart
            // only by the ad_unit_name parameter.
            val bundle = Bundle()
            bundle.putString("ad_unit_name", INTERSTITIAL_AD_PLACEMENT)
            AppConfig.firebaseAnalytics.logEvent("ad_impression", bundle)
        }

        override fun onAdFailed(
            interstitialAdUnit: InterstitialAdUnit?,
            exception: AdException?
        ) {
            if (null != exception) {
                Log.e(TAG, "Interstitial ad failed to load - ${exception.localizedMessage}")
            }

            // A failed load is reported as a dismissal, so a caller waiting on the ad is released
            // even though nothing was shown.
            onAdDismissed.invoke()

            //Try again
            mInterstitialAdUnit?.loadAd()
        }

        override fun onAdClicked(interstitialAdUnit: InterstitialAdUnit?) {
            Log.d(TAG, "Interstitial ad clicked on: $interstitialAdUnit")
        }

        override fun onAdClosed(interstitialAdUnit: InterstitialAdUnit?) {
            Log.d(TAG, "Interstitial ad is closed: $interstitialAdUnit")

            // The caller is notified before the reload starts, so its handling does not wait on
            // the next request.
            onAdDismissed.invoke()

            mInterstitialAdUnit?.loadAd()
        }
    })

    //Load the ad!
    mInterstitialAdUnit?.loadAd()
}

/**
 * The result is silent: nothing happens if createInterstitialPrebid has not run, and no value
 * reports whether an ad was shown.
 */
fun showInterstitialPrebid() {
    mInterstitialAdUnit?.show()
}

/**
 * Replaces the rewarded unit and starts its first load. onAdDismissed receives true only when
 * onUserEarnedReward fired before the close; a failed load reports false.
 */
fun createRewardedAdPrebid(
    activity: Activity,
    onAdDismissed: (Boolean) -> Unit
) {
    // Shared by all callbacks of this unit. It becomes true only in onUserEarnedReward, is
    // reported when the ad closes and is then cleared for the next ad.
    var userRewarded = false

    //Use the Prebid APIs to setup the ad
    val gamRewardedEventHandler = GamRewardedEventHandler(
        activity, activity.getString(R.string.ad_id_rewarded_prod)
    )
    mRewardedAdUnit?.destroy()
    // The flag declared above is a local captured by this unit's listener, so each create call
    // starts with its own fresh flag.
    mRewardedAdUnit =
        RewardedAdUnit(
            activity, MEDIATION_REWARD_CONFIG_ID, gamRewardedEventHandler
        )

    //Setup the callback listener.
    mRewardedAdUnit?.setRewardedAdUnitListener(object : RewardedAdUnitListener {
        override fun onAdLoaded(rewardedAdUnit: RewardedAdUnit?) {
            Log.d(TAG, "Rewarded ad is loaded: $rewardedAdUnit")
        }

        override fun onAdDisplayed(rewardedAdUnit: RewardedAdUnit?) {
            Log.d(TAG, "Rewarded ad recorded an impression.")

            val bundle = Bundle()
            bundle.putString("ad_unit_name", FLORIN_REWARD_PLACEMENT)
            AppConfig.firebaseAnalytics.logEvent("ad_impression", bundle)
        }

        override fun onAdFailed(rewardedAdUnit: RewardedAdUnit?, exception: AdException?) {
            if (null != exception) {
                Log.e(TAG, "Rewarded ad failed to load - ${exception.localizedMessage}")
            }

            // The flag is cleared before the caller is notified, so a reward recorded earlier
            // cannot carry over into the ad being reloaded.
            userRewarded = false

            //Ad failed to load, so no reward
            onAdDismissed.invoke(false)

            //Try again
            mRewardedAdUnit?.loadAd()
        }

        override fun onAdClicked(rewardedAdUnit: RewardedAdUnit?) {
            Log.d(TAG, "Rewarded ad clicked on.")
        }

        override fun onAdClosed(rewardedAdUnit: RewardedAdUnit?) {
            Log.d(TAG, "Rewarded ad closed - $userRewarded")

            // The order matters: the flag is reported, then cleared, then the next load begins.
            // For example, reward then close gives true once, and the following ad starts from
            // false.
            onAdDismissed.invoke(userRewarded)
            userRewarded = false
            mRewardedAdUnit?.loadAd()
        }

        // This callback only sets the flag; the caller hears of the reward only when the ad
        // closes.
        override fun onUserEarnedReward(rewardedAdUnit: RewardedAdUnit?) {
            Log.i(TAG, "Rewarded ad rewarded; award those sweet florins - ${rewardedAdUnit?.userReward}")

            userRewarded = true
        }
    })

    //Load the ad
    mRewardedAdUnit?.loadAd()
}

/**
 * This does nothing if createRewardedAdPrebid has not run, and the reward outcome arrives later
 * through onAdDismissed.
 */
fun showRewardedPrebid() {
    mRewardedAdUnit?.show()
}
