/*
 * Pairs a product identifier with its transaction state, both held as strings.
 */
package com.zallato.geneva.data

data class PurchaseResponse(
    val transactionState: String,
    val productIdentifier: String
)
