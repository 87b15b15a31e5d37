// Stand-in for Prebid's mobile SDK ad units (org.prebid.mobile.api.rendering), which no registry here
// serves. A unit loads at once and tells its listener on the main thread; show() reports the ad
// displayed and then closed, as a user who closes it at once. A rewarded unit reports a reward only
// when a test has asked for one with RewardedAdUnit.rewardNextShow().
package org.prebid.mobile.api.rendering

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.EnumSet
import org.prebid.mobile.AdSize
import org.prebid.mobile.api.data.AdUnitFormat
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.listeners.InterstitialAdUnitListener
import org.prebid.mobile.api.rendering.listeners.RewardedAdUnitListener
import org.prebid.mobile.eventhandlers.GamInterstitialEventHandler
import org.prebid.mobile.eventhandlers.GamRewardedEventHandler

/** What both units share: one ad loaded at a time, each shown once. */
abstract class AdUnit internal constructor() {
    private val mainThread = Handler(Looper.getMainLooper())
    private var loaded = false
    private var destroyed = false

    internal abstract fun onLoaded()
    internal abstract fun onFailed(exception: AdException)
    internal abstract fun onShown()

    fun loadAd() {
        mainThread.post { if (!destroyed) { loaded = true; onLoaded() } }
    }

    fun show() {
        mainThread.post {
            if (destroyed) return@post
            if (loaded) { loaded = false; onShown() } else onFailed(AdException("no ad loaded"))
        }
    }

    /** A destroyed unit loads and shows nothing more and tells its listener nothing. */
    fun destroy() { destroyed = true; loaded = false }
}

class InterstitialAdUnit(
    context: Context,
    configId: String,
    formats: EnumSet<AdUnitFormat>,
    eventHandler: GamInterstitialEventHandler,
) : AdUnit() {
    private var listener: InterstitialAdUnitListener? = null

    /** The stand-in's ads fill whatever room they get. */
    fun setMinSizePercentage(size: AdSize) {}

    fun setInterstitialAdUnitListener(listener: InterstitialAdUnitListener) { this.listener = listener }

    override fun onLoaded() { listener?.onAdLoaded(this) }
    override fun onFailed(exception: AdException) { listener?.onAdFailed(this, exception) }
    override fun onShown() {
        listener?.onAdDisplayed(this)
        listener?.onAdClosed(this)
    }
}

class RewardedAdUnit(
    context: Context,
    configId: String,
    eventHandler: GamRewardedEventHandler,
) : AdUnit() {
    private var listener: RewardedAdUnitListener? = null

    /** The reward of the ad shown last, null when it gave none. */
    var userReward: String? = null
        private set

    fun setRewardedAdUnitListener(listener: RewardedAdUnitListener) { this.listener = listener }

    override fun onLoaded() { listener?.onAdLoaded(this) }
    override fun onFailed(exception: AdException) { listener?.onAdFailed(this, exception) }
    override fun onShown() {
        listener?.onAdDisplayed(this)
        userReward = if (rewardNext) "florins" else null
        rewardNext = false
        if (userReward != null) listener?.onUserEarnedReward(this)
        listener?.onAdClosed(this)
    }

    companion object {
        private var rewardNext = false

        /** A test's own call: the user watches the next rewarded ad to its end. */
        fun rewardNextShow() { rewardNext = true }
    }
}
