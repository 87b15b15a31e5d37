/*
 * Holds game_urls, a list of strings, as one value object.
 */
package com.zallato.geneva.data

data class RandomQuizList(
    val game_urls: List<String>
)
