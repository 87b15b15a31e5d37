/*
 * Immutable value holding subdomain, domain and sporid strings, compared by content.
 */
package com.zallato.geneva.common

data class SetHostJS(
    val subdomain: String,
    val domain: String,
    val sporid: String
)
