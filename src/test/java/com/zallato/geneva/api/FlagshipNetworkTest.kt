/*
 * Calls the FlagshipNetwork client against a local stub server and checks how responses become
 * NetworkResult values: Success for parsed bodies, ErrorCode for HTTP statuses, and Error carrying
 * an IOException when the server is down. Before each test, setUp starts and resets the stub,
 * clears the user cookies and points the client at the stub's host. Calls that need a login rely
 * on the player and web cookies that logIn sets; without them the stub answers 401.
 */
package com.zallato.geneva.api

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallato.geneva.common.clearUserCookies
import com.zallato.geneva.common.extractPlayerID
import com.zallato.geneva.common.setPlayerCookie
import com.zallato.geneva.common.setWebCookie
import com.zallato.geneva.data.DevServers
import com.zallato.geneva.data.GenericResponse
import com.zallato.geneva.data.NetworkResult
import com.zallato.geneva.data.PingResult
import com.zallato.geneva.data.PlayStoreProduct
import com.zallato.geneva.data.PlayStoreProducts
import com.zallato.geneva.data.ProductPurchase
import com.zallato.geneva.stubs.Delivery
import com.zallato.geneva.stubs.FlagshipServer
import com.zallato.geneva.stubs.PostedProduct
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FlagshipNetworkTest {
    private val host = FlagshipServer.HOST
    private val monthly = FlagshipServer.catalog.first()
    /**
     * A purchase of the first catalog product; its fields are later compared with the delivery the
     * stub records.
     */
    private val purchase = ProductPurchase("GPA.1234-5678", listOf(monthly), "token-1", 1_700_000_000_000L)
    private val products = PlayStoreProducts(listOf(
        PlayStoreProduct("Monthly orange", "P1M", "4990", monthly, "Orange", "$4.99", "intro", "intro,new"),
    ))

    @Before
    fun setUp() {
        FlagshipServer.start()
        // The stub is started before reset, and reset empties the records that earlier tests left.
        FlagshipServer.reset()
        // Clearing the cookies makes each test begin logged out.
        clearUserCookies(host)
        FlagshipNetwork.setServiceHost(host)
    }

    /** Logs a new player in as the app does and returns the player's id. */
    private fun logIn(): String {
        val sporid = FlagshipServer.issueSporid()
        // The player cookie gets the id taken from the sporid, and the web cookie gets the whole
        // sporid.
        setPlayerCookie(host, extractPlayerID(sporid))
        setWebCookie(host, sporid)
        return extractPlayerID(sporid)
    }

    @Test
    fun openCallsMapTheServersDataAndErrorStatus() = runBlocking {
        assertEquals(NetworkResult.Success(PingResult(true)), FlagshipNetwork.pingHost())
        assertEquals(NetworkResult.Success(DevServers(FlagshipServer.devServers)), FlagshipNetwork.devServerList())

        val quizzes = FlagshipNetwork.randomQuizList(3)
        val urls = (quizzes as NetworkResult.Success).data!!.game_urls
        // Three distinct URLs are expected, and all must come from the stub's quizUrls.
        assertEquals(3, urls.toSet().size)
        assertTrue(urls.toString(), FlagshipServer.quizUrls.containsAll(urls))

        // The stub rejects a count of 0 with 400, which comes back as ErrorCode rather than as a
        // Success with empty data.
        assertEquals(NetworkResult.ErrorCode(400), FlagshipNetwork.randomQuizList(0))
    }

    @Test
    fun deliverPurchaseNeedsTheLoginAndReturnsTheServersAnswer() = runBlocking {
        // Without the login cookies the delivery fails with 401 and the stub records nothing.
        assertEquals(NetworkResult.ErrorCode(401), FlagshipNetwork.deliverPurchase(purchase))
        assertEquals(emptyMap<String, List<Delivery>>(), FlagshipServer.deliveries)

        val player = logIn()
        assertEquals(NetworkResult.Success(GenericResponse(true, "")), FlagshipNetwork.deliverPurchase(purchase))
        assertEquals(
            mapOf(player to listOf(Delivery(purchase.orderId, purchase.productIds, purchase.purchaseToken, purchase.purchaseTime, true))),
            FlagshipServer.deliveries,
        )
    }

    @Test
    fun appStorePricingAnswersEveryStatusAsErrorCode() = runBlocking {
        assertEquals(NetworkResult.ErrorCode(401), FlagshipNetwork.appStorePricing(products))

        val player = logIn()
        // Even a 200 answer comes back as ErrorCode(200), because appStorePricing reports every
        // status this way; the stub still stores the posted product under the player.
        assertEquals(NetworkResult.ErrorCode(200), FlagshipNetwork.appStorePricing(products))
        assertEquals(
            mapOf(player to listOf(PostedProduct(monthly, "4990", "$4.99", "Orange", "Monthly orange", "P1M", "intro", "intro,new"))),
            FlagshipServer.pricing,
        )
    }

    @Test
    fun unreachableServerGivesError() = runBlocking {
        FlagshipServer.stop()
        try {
            val result = FlagshipNetwork.pingHost()
            // A refused connection surfaces as Error carrying the IOException, not as an
            // ErrorCode.
            assertTrue(result.toString(), result is NetworkResult.Error && result.exception is IOException)
        } finally {
            FlagshipServer.start()
        }
    }
}
