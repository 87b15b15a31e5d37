/*
 * Immutable value grouping title, url and text strings, compared by content.
 */
package com.zallato.geneva.common

data class ShareTextJS(
    val title: String,
    val url: String,
    val text: String
)
