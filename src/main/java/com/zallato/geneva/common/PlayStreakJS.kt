/*
 * Holds plays today, the daily streak and a trigger count as immutable values.
 */
package com.zallato.geneva.common

data class PlayStreakJS(
    val playsToday: Int,
    val dailyStreak: Int,
    val trigger: Int,
)
