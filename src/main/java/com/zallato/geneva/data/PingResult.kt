/*
 * Wraps a single boolean named pong as one result value.
 */
package com.zallato.geneva.data

data class PingResult(
    val pong: Boolean,
)
