/*
 * Immutable record of one store product: price, title, subscription period and offer details,
 * every field kept as a plain string.
 */
package com.zallato.geneva.data

data class PlayStoreProduct(
    val localizedDescription: String,
    val subscriptionPeriod: String,
    val price: String,
    val productIdentifier: String,
    val localizedTitle: String,
    val localizedPrice: String,
    val offerId: String,
    val offerTags: String
)
