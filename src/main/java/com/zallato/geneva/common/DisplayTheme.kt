/*
 * Pairs an id with a class name, compared by value as a data class.
 */
package com.zallato.geneva.common

data class DisplayTheme(
        val id: String,
        val className: String
)
