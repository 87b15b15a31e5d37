/*
 * Checks that the billing helper refreshes products once the app is ready and that purchase and
 * restore states reach the page as scripts. It also checks that the interstitial and rewarded ads
 * show, close and award through the view model. Progress is read from Robolectric's captured logs
 * per tag, from the page's scripts and from the shared state. Each step is awaited because it
 * finishes after the triggering call returns.
 */
package com.zallato.geneva

import com.zallato.geneva.stubs.FlagshipServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.prebid.mobile.api.rendering.RewardedAdUnit
import org.robolectric.shadows.ShadowLog

class PurchasesAndAdsTest : AppTestBase() {
    private val home = "$SITE/"

    private fun page(method: String, arg: String = "") = host.callPage(home, method, arg)

    /**
     * Returns the messages logged under one tag, in order, from Robolectric's captured log.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun productsAreRefreshedAtReadyAndPurchaseStatesReachThePage() {
        startLoggedIn()
        // The log line naming the first catalog product as active shows that the product refresh
        // ran after login.
        host.waitFor("the product refresh") { "Have active product - ${FlagshipServer.catalog[0]}" in logs("BillingHelper") }

        page("purchase", "com.zallato.geneva.hints.pack10")
        host.waitFor("the purchasing state in the page") {
            // purchasing is the first state sent back to the page for a started purchase of this
            // product id.
            host.scripts(home) == """ZallatoWeb.purchaseResponse({"transactionState":"purchasing","productIdentifier":"com.zallato.geneva.hints.pack10"});"""
        }
        page("restorePurchases")
        host.waitFor("the restored state in the page") {
            host.scripts(home) == """ZallatoWeb.purchaseResponse({"transactionState":"restored","productIdentifier":""});"""
        }
        // Neither the purchase nor the restore was paid, so the stub server must hold no
        // deliveries.
        assertTrue(FlagshipServer.deliveries.isEmpty()) // nothing was paid
    }

    @Test
    fun anAdShowsAndClosesAndARewardedAdAwardsFlorins() {
        startLoggedIn()
        host.idleFor(Duration.ofSeconds(10)) // the first resume loads both ads after 7 and 10 seconds

        page("showAd")
        host.waitFor("the ad to close") { "Interstitial ad is closed" in logs("AdNetwork").joinToString() }
        assertTrue("Interstitial ad recorded an impression." in logs("AdNetwork"))
        // Both ad flags read false once the interstitial has closed.
        assertEquals(false to false, state.interstitialAd to state.rewardedAd)

        // Makes the stubbed rewarded ad unit grant a reward on its next show only, so the third
        // show below gets none.
        RewardedAdUnit.rewardNextShow()
        page("showRewardAd")
        host.waitFor("the reward in the page") { host.scripts(home) == "ZallatoWeb.adDidRewardUser();" }
        // An empty florinResponse together with rewardedAd false marks that the reward was passed
        // on and the ad has been used.
        host.waitFor("the florins to be handed on") { state.florinResponse == "" && !state.rewardedAd }

        page("showRewardAd") // closed at once, without a reward this time
        val closes = { logs("GenevaViewModel").filter { it.startsWith("close AppLovin rewarded ad") } }
        host.waitFor("the second close") { closes().size == 2 }
        // The second close, from the unrewarded show, logs false and nothing after the comma.
        assertEquals("close AppLovin rewarded ad - false, ", closes().last())
    }
}
