/*
 * Records one purchase: a single order id and token can cover several product ids.
 */
package com.zallato.geneva.data

data class ProductPurchase(
    val orderId: String,
    val productIds: List<String>,
    val purchaseToken: String,
    val purchaseTime: Long
)
