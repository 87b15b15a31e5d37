/*
 * Groups PlayStoreProduct records in a single list, keeping their given order.
 */
package com.zallato.geneva.data

data class PlayStoreProducts(
    val products: List<PlayStoreProduct>
)
