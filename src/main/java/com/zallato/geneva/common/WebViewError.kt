/*
 * Error record whose integer code is required, while description and failing URL may be null.
 */
package com.zallato.geneva.common

data class WebViewError(
    val errorCode: Int,
    val description: String?,
    val failingUrl: String?
)
