/*
 * Wraps the Play Billing client for one activity: it connects, loads product details, starts
 * purchases and reports each outcome to a GenevaViewModel and to two StateFlows. billingSetup must
 * run first, because it assigns the lateinit view model and client that every other method uses.
 * Once connected, it looks up existing subscriptions. refreshProducts fills availableProducts and
 * sends converted PlayStoreProduct lists to the backend, and a successful send enables buying.
 * purchaseProduct records activePurchase and launches the store flow. Results come back through
 * purchasesUpdatedListener into completePurchase, which delivers to the backend on an IO coroutine
 * and then acknowledges (subscriptions) or consumes (one-time products). Each terminal path
 * reports a state and clears activePurchase.
 */
package com.zallato.geneva.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import com.zallato.geneva.api.FlagshipNetwork
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.data.NetworkResult
import com.zallato.geneva.data.PlayStoreProduct
import com.zallato.geneva.data.PlayStoreProducts
import com.zallato.geneva.data.ProductPurchase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.internal.toImmutableList

/**
 * As a data class, equals, hashCode and copy look only at activity; the mutable state declared in
 * the body takes no part in them.
 */
data class BillingHelper(
    val activity: Activity,
) {
    /**
     * Assigned only in billingSetup; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var genevaViewModel: GenevaViewModel
    /**
     * Also assigned only in billingSetup, so refreshProducts, querySubscriptions and
     * purchaseProduct all depend on that call having run first.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Backend calls run in this scope on IO threads, so the flow updates and view model calls
     * inside those coroutines also happen off the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Becomes true only when setUserProducts' pricing post succeeds; connection failures, failed
     * product queries and failed posts set it back to false.
     */
    private val _buyEnabled = MutableStateFlow(false)
    val buyEnabled: StateFlow<Boolean> = _buyEnabled.asStateFlow()
    private val _statusText = MutableStateFlow<String>("Initializing...")
    val statusText: StateFlow<String> = _statusText.asStateFlow()
    /**
     * Keyed by product id and filled by refreshProducts; a later query for the same id replaces
     * the entry. purchaseProduct can only buy ids present here.
     */
    private val availableProducts: MutableMap<String, ProductDetails> = mutableMapOf()
    companion object {
        private const val TAG = "BillingHelper"
    }

    /**
     * Two empty strings mean no purchase is in flight. productId labels every setPurchaseState
     * report, and productType decides whether completePurchase acknowledges or consumes.
     */
    private var activePurchase = ActivePurchase("", "")

    fun billingSetup(viewModel: GenevaViewModel) {
        genevaViewModel = viewModel
        // Pending purchases are enabled, and all purchase results from launchBillingFlow are
        // delivered to purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // Connection is asynchronous; nothing else may use billingClient reliably until
        // onBillingSetupFinished reports OK.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing Client Connected: ${billingResult.responseCode} ${billingResult.debugMessage}")
                    _statusText.value = "Billing Client Connected"
                    // Existing subscriptions are checked only after a successful connection, so
                    // unfinished purchases from earlier sessions get delivered.
                    querySubscriptions()
                } else {
                    _statusText.value = "Billing Client Connection Failure"
                    Log.d(TAG, "Billing Client Failed: ${billingResult.responseCode}, ${billingResult.debugMessage}")
                    _buyEnabled.value = false
                }
            }

            // Only the status text changes here; buyEnabled keeps whatever value it had.
            override fun onBillingServiceDisconnected() {
                _statusText.value = "Billing Client Connection Lost"
                Log.d(TAG, "Billing Client Connection Lost")
            }
        })
    }

    /**
     * Resetting to empty strings also makes later reports carry an empty productId and makes
     * completePurchase skip both the acknowledge and consume branches.
     */
    private fun clearActivePurchase() {
        activePurchase = ActivePurchase("", "")
    }

    /**
     * Used for subscriptions after backend delivery succeeds; a null purchase does nothing at all.
     */
    private fun acknowledgePurchase(purchase: Purchase?) {
        purchase?.apply {
            if (!isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build()
                // Acknowledgement is asynchronous. "purchased" is reported only if the result is
                // OK, the purchase is in PURCHASED state and a productId is known. A non-OK result
                // reports nothing and leaves activePurchase in place.
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams) { billingResult: BillingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        if (purchaseState == Purchase.PurchaseState.PURCHASED)
                        {
                            if (activePurchase.productId.isNotEmpty())
                                genevaViewModel.setPurchaseState("purchased", activePurchase.productId)
                            clearActivePurchase()
                        }
                    }
                }
            } else {
                // An already acknowledged purchase is reported as "cancel" under the current
                // productId, and activePurchase is cleared.
                genevaViewModel.setPurchaseState("cancel", activePurchase.productId)
                clearActivePurchase()
            }
        }
    }

    /**
     * Used for one-time products after backend delivery. Consuming lets the same product be bought
     * again. Success reports "purchased", failure reports "error", and activePurchase is cleared
     * either way.
     */
    private fun consumePurchase(purchase: Purchase?) {
        purchase?.apply {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            billingClient.consumeAsync(consumeParams) { result, _ ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consumePurchase, order: ${purchase.orderId}, acknowledged: ${purchase.isAcknowledged}, purchase_state: ${purchase.purchaseState}")
                    genevaViewModel.setPurchaseState("purchased", activePurchase.productId)
                } else {
                    Log.d(TAG, "consumePurchase failed, ${result.responseCode}, ${result.debugMessage}")
                    genevaViewModel.setPurchaseState("error", activePurchase.productId)
                }
                clearActivePurchase()
            }
        }
    }


    private fun completePurchase(purchase: Purchase) {
        // Used only to make the purchase time readable in the log; purchaseTime is epoch
        // milliseconds.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        Log.d(TAG, "Have purchase: ${purchase.orderId}, state:${purchase.purchaseState}, ack:${purchase.isAcknowledged}, auto:${purchase.isAutoRenewing}, products:${purchase.products} ${purchase.purchaseToken}, time: ${sdf.format(Date(purchase.purchaseTime))}")

        // Acknowledged purchases are skipped entirely: nothing is delivered, reported or cleared.
        if (!purchase.isAcknowledged)
        {
            val networkPurchase = ProductPurchase(
                purchase.orderId.toString(),
                purchase.products,
                purchase.purchaseToken,
                purchase.purchaseTime
            )
            // Delivery runs in the background, so this method returns before the backend answers.
            // The try blocks in the listeners therefore only cover the synchronous part.
            coroutineScope.launch {
                val networkResult = FlagshipNetwork.deliverPurchase(networkPurchase)
                when (networkResult) {
                    is NetworkResult.Success -> {
                        Log.d(TAG, "deliver purchase response: ${networkResult.data?.success}")
                        // The branch follows activePurchase, not the purchase itself. When
                        // activePurchase is empty, as for purchases found at startup by
                        // querySubscriptions, neither branch runs and nothing is reported.
                        if (activePurchase.productType == BillingClient.ProductType.SUBS)
                        {
                            acknowledgePurchase(purchase)
                        } else if (activePurchase.productType == BillingClient.ProductType.INAPP)
                        {
                            consumePurchase(purchase)
                        }

                    }
                    is NetworkResult.Error -> {
                        // A thrown network exception ends the purchase as "error" without
                        // acknowledging or consuming it.
                        Log.d(TAG, "Got a network exception: ${networkResult.exception.localizedMessage}")
                        genevaViewModel.setPurchaseState("error", activePurchase.productId)
                        clearActivePurchase()
                    }
                    is NetworkResult.ErrorCode -> {
                        // A non-success HTTP code is handled the same way as an exception.
                        Log.d(TAG, "Got error code response: ${networkResult.code}")
                        genevaViewModel.setPurchaseState("error", activePurchase.productId)
                        clearActivePurchase()
                    }
                }
            }
        }
    }


    /**
     * The billingResult code is not checked; only a non-empty list is acted on. Each
     * unacknowledged purchase is passed to completePurchase.
     */
    private val purchasedListener = PurchasesResponseListener{ billingResult: BillingResult, purchases: List<Purchase> ->
        if (purchases.isNotEmpty()) {
            try {
                purchases.forEach { purchase ->
                    if (!purchase.isAcknowledged)
                        completePurchase(purchase)

                    Log.d(TAG, "Have purchase: ${purchase.orderId}, state:${purchase.purchaseState}, ack:${purchase.isAcknowledged}, auto:${purchase.isAutoRenewing}, products:${purchase.products} ${purchase.purchaseToken}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception trying to complete purchase - ${e.localizedMessage}")
            }
            // Set whenever the list is non-empty, even if every purchase in it was already
            // acknowledged.
            _statusText.value = "Previous Purchase Found"
        }
    }



    /**
     * Receives the outcome of every billing flow started by purchaseProduct.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener{ billingResult: BillingResult, purchases: List<Purchase>? ->

        when {
            // Every returned purchase goes to completePurchase; an OK result with a null list
            // falls through to the else branch and is reported as an error.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK  && purchases != null -> {
                try {
                    purchases.forEach { purchase ->
                        completePurchase(purchase)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception trying to complete purchase - ${e.localizedMessage}")
                }
            }

            // user canceled purchase, just eat it and bail
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                _statusText.value = "Purchase Canceled"
                Log.d(TAG, "Purchase canceled")
                genevaViewModel.setPurchaseState("cancel", activePurchase.productId)
                clearActivePurchase()
            }

            else -> {
                _statusText.value = "Purchase Error"
                Log.d(TAG, "Purchase error: ${billingResult.responseCode}, ${billingResult.debugMessage}")
                genevaViewModel.setPurchaseState("error", activePurchase.productId)
                clearActivePurchase()
            }
        }
    }



    /**
     * Turns one ProductDetails into backend entries. Subscriptions yield one entry per pricing
     * phase of each eligible offer, so two offers with two phases each give four entries. One-time
     * products yield at most one entry, and other types yield an empty list.
     */
    private fun createZallatoProduct(product: ProductDetails): List<PlayStoreProduct> {
        val result = mutableListOf<PlayStoreProduct>()
        when (product.productType) {
            BillingClient.ProductType.SUBS -> {
                product.subscriptionOfferDetails?.let { subDetails ->
                    val eligible = eligibleSubscriptionOffers(subDetails, "")
                    eligible.forEach { offer ->
                        val offerId = offer.offerId ?: ""
                        Log.d(TAG, "Have subscription offer: ${offerId}, ${offer.basePlanId}, ${offer.offerTags}")

                        val pph = offer.pricingPhases
                        pph.pricingPhaseList.forEach { pricingPhase ->
                            Log.d(
                                TAG,
                                "Price for offer: ${pricingPhase.billingPeriod}, ${pricingPhase.billingCycleCount}, ${pricingPhase.formattedPrice}, ${pricingPhase.priceCurrencyCode}, ${pricingPhase.recurrenceMode}, ${offer.offerToken}"
                            )

                            // Price is micros divided by 1000 with integer division: 4990000
                            // micros becomes "4990", and 1500 micros becomes "1".
                            result.add(
                                PlayStoreProduct(
                                    product.description,
                                    pricingPhase.billingPeriod,
                                    "${pricingPhase.priceAmountMicros / 1000}",
                                    product.productId,
                                    product.title,
                                    pricingPhase.formattedPrice,
                                    offerId,
                                    offer.offerTags.joinToString(",")
                                )
                            )
                        }
                    }
                }

                return result.toImmutableList()
            }

            // A null oneTimePurchaseOfferDetails yields an empty list. Billing period, offer id
            // and tags are sent as empty strings.
            BillingClient.ProductType.INAPP -> {
                product.oneTimePurchaseOfferDetails?.let { details ->
                    Log.d(TAG, "one time purchase offer:  ${details.formattedPrice}, ${details.priceCurrencyCode}, ${product.productId}, ${product.productType}.")
                    result.add(
                        PlayStoreProduct(
                            product.description,
                            "",
                            "${details.priceAmountMicros / 1000}",
                            product.productId,
                            product.title,
                            details.formattedPrice,
                            "",
                            ""
                        )
                    )
                }
                return result.toImmutableList()
            }
            else -> {
                // Unknown product types are only logged, and the empty list below is returned.
                Log.w(TAG, "Unsupported product type:  ${product.name}, ${product.productId}, ${product.productType}")
            }
        }
        return result.toImmutableList()
    }

    /**
     * Keeps the input order. Tag checks use List.contains, so they need an exact tag match: a tag
     * such as "test-1" is neither "test" nor skipped.
     */
    private fun eligibleSubscriptionOffers(offers:List<ProductDetails.SubscriptionOfferDetails>, testTag: String): List<ProductDetails.SubscriptionOfferDetails>
    {
        val eligibleOptions = emptyList<ProductDetails.SubscriptionOfferDetails>().toMutableList()
        for (offer in offers) {
            Log.d(TAG, "eligibleSubscriptionOffers ($testTag), ${offer.offerId ?: ""}, ${offer.offerTags}")
            val pph = offer.pricingPhases
            pph.pricingPhaseList.forEach { pricingPhase ->
                Log.d(TAG, "eligibleSubscriptionOffers - ${pricingPhase.formattedPrice}, ${pricingPhase.billingPeriod}, ${pricingPhase.billingCycleCount}, ${pricingPhase.recurrenceMode}")
            }

            // skip any offers that have test in the tag; otherwise keep all offers, or only those with testTag if given
            if (!offer.offerTags.contains("test")) {
                if (testTag.isEmpty() || offer.offerTags.contains(testTag)) {
                    eligibleOptions.add(offer)
                }
            } else {
                Log.d(TAG, "Skipping test offer ${offer.offerId ?: ""}, ${offer.offerTags}")
            }
        }
        return eligibleOptions
    }

    /**
     * Picks the offer owning the single cheapest pricing phase across all offers; on ties the
     * earlier phase wins. Example: offer A with phases [0, 9990000] and offer B with [4990000]
     * gives A, because its free phase is lowest. An empty list returns "".
     */
    private fun leastPricedOfferToken(offers:List<ProductDetails.SubscriptionOfferDetails>): String{
        var leastPrice = Int.MAX_VALUE
        var leastPricedOffer = ""
        if (offers.isNotEmpty()) {
            for (offer in offers) {
                val tag = offer.offerId ?: ""
                Log.d(TAG, "Have offer $tag - ${offer.offerTags} - ${offer.offerToken}")
                val pph = offer.pricingPhases
                pph.pricingPhaseList.forEach { pricingPhase ->
                    if (pricingPhase.priceAmountMicros < leastPrice) {
                        leastPrice = pricingPhase.priceAmountMicros.toInt()
                        leastPricedOffer = offer.offerToken
                    }
                }
            }
        }

        Log.d(TAG, "leastPricedOfferToken $leastPrice, $leastPricedOffer")
        return leastPricedOffer
    }

    /**
     * Needs a connected client. Each id becomes a product of one type, and the two resulting query
     * parameter sets are sent as separate queries.
     */
    fun refreshProducts(activeProducts:List<String>){
        val subscriptions =  mutableListOf<QueryProductDetailsParams.Product>()
        val inapp = mutableListOf<QueryProductDetailsParams.Product>()
        for (sku in activeProducts) {
            Log.d(TAG, "Have active product - $sku")
            // product ids containing "orange" are subscriptions, everything else is a one-time purchase
            if (sku.contains("orange")) {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
                subscriptions.add(product)
            } else {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                inapp.add(product)
            }
        }

        val productDetailSubscriptionParams = QueryProductDetailsParams.newBuilder()
            .setProductList(subscriptions)
            .build()

        val productDetailInAppParams = QueryProductDetailsParams.newBuilder()
            .setProductList(inapp)
            .build()

        // The two callbacks are independent and may finish in either order. Each one posts its own
        // product list, and a failed or empty query sets buyEnabled to false even if the other
        // query succeeds.
        listOf(productDetailSubscriptionParams, productDetailInAppParams).forEach { param ->
            billingClient.queryProductDetailsAsync(param) { billingResult, productDetailsList ->
                if (
                    billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                    productDetailsList.isNotEmpty()
                ) {
                    val productList = mutableListOf<PlayStoreProduct>()

                    productDetailsList.forEach { productDetail ->
                        Log.d(TAG, "Have product details: ${productDetail.name}, ${productDetail.productId}, ${productDetail.productType}")
                        // A product whose type gives no entries is still stored in
                        // availableProducts, so it can be looked up by purchaseProduct.
                        productList.addAll(createZallatoProduct(productDetail))

                        // stash for billing flow usage ...
                        availableProducts[productDetail.productId] = productDetail
                    }

                    val psp = PlayStoreProducts(
                        products = productList,
                    )
                    setUserProducts(psp)
                } else {
                    Log.d(TAG, "No matching product found ${billingResult.responseCode}")
                    _statusText.value = "No Matching Products Found, response code ${billingResult.responseCode}"
                    _buyEnabled.value = false
                }
            }
        }
    }

    /**
     * An empty list returns early without a network call, so buyEnabled keeps its previous value.
     */
    fun setUserProducts(psp: PlayStoreProducts) {
        if (psp.products.isEmpty()) {
            return
        }

        Log.d(TAG, "Product details stored, count: ${psp.products.size}")
        coroutineScope.launch {
            val networkResult = FlagshipNetwork.appStorePricing(psp)
            when (networkResult) {
                is NetworkResult.Success -> {
                    Log.d(TAG, "appStoreProducts success=: $networkResult")
                    // Success is the only path that enables buying.
                    _buyEnabled.value = true
                }
                is NetworkResult.Error -> {
                    Log.d(TAG, "appStoreProducts exception: ${networkResult.exception.localizedMessage}")
                    _buyEnabled.value = false
                }
                is NetworkResult.ErrorCode -> {
                    Log.d(TAG, "appStoreProducts error code: ${networkResult.code}")
                    _buyEnabled.value = false
                }
            }
        }
    }

    /**
     * Only subscriptions are queried, so purchasedListener never sees one-time products.
     */
    fun querySubscriptions() {
        Log.d(TAG, "Query for existing subscriptions")
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasedListener)
    }

    /**
     * Reports "purchasing" before looking up the product. An id missing from availableProducts
     * returns right away, leaving that state reported and activePurchase unchanged.
     */
    fun purchaseProduct(productId: String, playerId: String, tag: String = "") {
        genevaViewModel.setPurchaseState("purchasing", productId)
        val productDetails = availableProducts[productId] ?: return
        // Must be set before the flow launches, because every listener report and the
        // acknowledge/consume choice read it.
        activePurchase = ActivePurchase(productId, productDetails.productType)

        var productDetailsParamsList: ImmutableList<BillingFlowParams.ProductDetailsParams>? = null

        when (productDetails.productType) {
            BillingClient.ProductType.INAPP -> {
                productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            }
            BillingClient.ProductType.SUBS -> {

                // The caller's tag is passed as the test tag, so a non-empty tag limits the choice
                // to offers carrying exactly that tag.
                val offers = productDetails.subscriptionOfferDetails?.let { offers ->
                    eligibleSubscriptionOffers(offers, tag)
                }

                // If no offer is eligible, leastPricedOfferToken returns "" and that empty token
                // is still set.
                offers?.let { eligibleOffers ->
                    productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetails)
                            // for product details for which there are no offers, use empty string
                            .setOfferToken(leastPricedOfferToken(eligibleOffers))
                            .build()
                    )
                }
            }
            else -> {
                Log.w(TAG, "Unsupported product type: ${productDetails.productType}, ${productDetails.productId}")
            }
        }

        // The list stays null for unsupported types or subscriptions without offer details. In
        // that case no flow starts, while "purchasing" and activePurchase remain set.
        productDetailsParamsList?.let {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(it)
                .setObfuscatedAccountId(playerId)
                .setObfuscatedProfileId(genevaViewModel.getObfuscatedHost())
                .build()
            // Launch the billing flow
            billingClient.launchBillingFlow(activity, billingFlowParams)
        }
    }



    /**
     * Queries nothing from the store: it only reports "restored" with an empty productId and
     * clears activePurchase.
     */
    fun restorePurchases() {
        Log.d(TAG, "restore existing purchases")
        genevaViewModel.setPurchaseState("restored", "")
        clearActivePurchase()
    }


    /**
     * productType holds a BillingClient.ProductType value, or an empty string when no purchase is
     * active.
     */
    data class ActivePurchase(val productId:String, val productType:String)
}
