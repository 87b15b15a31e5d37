/*
 * Wraps a list of product identifier strings in one value object.
 */
package com.zallato.geneva.data

data class PlayStoreProductIDs(
    val productIDs: List<String>
)
