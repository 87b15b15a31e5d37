/*
 * Tests two private offer-selection methods of BillingHelper through reflection, feeding them
 * ProductDetails built from Play Billing product JSON via its private String constructor.
 * eligibleSubscriptionOffers drops offers tagged test and, when given a tag, keeps only the offers
 * carrying it. leastPricedOfferToken picks the offer whose cheapest phase is lowest, keeps the
 * earliest offer on a tie and returns an empty token for an empty list. Reflection binds the tests
 * to the method names and parameter types, so renaming either one breaks them at run time, not at
 * compile time.
 */
package com.zallato.geneva.billing

import android.app.Activity
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class BillingOffersTest {
    /**
     * The helper needs only an activity instance, so the activity is built but never started.
     */
    private val helper = BillingHelper(Robolectric.buildActivity(Activity::class.java).get())

    /** One offer as Play's product JSON describes it: its token, tags and phase prices in micros. */
    private fun offer(token: String, tags: List<String>, vararg micros: Long) = """
        {"basePlanId": "monthly", "offerId": "$token", "offerIdToken": "$token",
         "offerTags": [${tags.joinToString { "\"$it\"" }}],
         "pricingPhases": [${micros.joinToString { """{"priceAmountMicros": $it, "priceCurrencyCode": "USD",
             "formattedPrice": "${'$'}$it", "billingPeriod": "P1M", "recurrenceMode": 1, "billingCycleCount": 0}""" }}]}
    """

    private fun offers(vararg offers: String): List<SubscriptionOfferDetails> {
        val json = """{"productId": "com.zallato.geneva.orange.monthly", "type": "subs", "title": "Orange",
            "name": "Orange", "description": "", "subscriptionOfferDetails": [${offers.joinToString()}]}"""
        // ProductDetails has no public constructor, so the test opens the private String
        // constructor that parses the JSON.
        val constructor = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(json).subscriptionOfferDetails!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun eligible(offers: List<SubscriptionOfferDetails>, testTag: String): List<String> {
        val method = BillingHelper::class.java.getDeclaredMethod("eligibleSubscriptionOffers", List::class.java, String::class.java)
        method.isAccessible = true
        // Maps the result to offer tokens so that assertions compare plain strings.
        return (method.invoke(helper, offers, testTag) as List<SubscriptionOfferDetails>).map { it.offerToken }
    }

    private fun leastPriced(offers: List<SubscriptionOfferDetails>): String {
        val method = BillingHelper::class.java.getDeclaredMethod("leastPricedOfferToken", List::class.java)
        method.isAccessible = true
        return method.invoke(helper, offers) as String
    }

    @Test
    fun eligibleOffersSkipTestOffersAndKeepOnlyTheGivenTag() {
        val all = offers(
            offer("intro", listOf("intro"), 990_000),
            offer("testIntro", listOf("intro", "test"), 990_000),
            offer("plain", emptyList(), 4_990_000),
            offer("winback", listOf("winback"), 1_990_000),
        )
        // With an empty tag every offer not tagged test stays, including the untagged one;
        // testIntro is dropped even though it is also tagged intro.
        assertEquals(listOf("intro", "plain", "winback"), eligible(all, ""))
        assertEquals(listOf("intro"), eligible(all, "intro"))
    }

    @Test
    fun leastPricedOfferIsTheCheapestPhaseWithTiesKeepingTheEarliest() {
        assertEquals("", leastPriced(emptyList()))
        // full's cheapest phase is 4.99, while discount and sameDiscount both reach 0.99, and
        // discount wins as the earlier of the two.
        assertEquals("discount", leastPriced(offers(
            offer("full", emptyList(), 4_990_000),
            offer("discount", emptyList(), 990_000, 4_990_000),
            offer("sameDiscount", emptyList(), 990_000),
        )))
        // A free phase of 0 beats 0.99 even though trial's later phase costs 4.99.
        assertEquals("trial", leastPriced(offers(
            offer("discount", emptyList(), 990_000),
            offer("trial", emptyList(), 0, 4_990_000),
        )))
    }
}
