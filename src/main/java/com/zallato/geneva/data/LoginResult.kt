/*
 * Groups daily counters, image URL strings, a theme name and a membership flag into one value.
 */
package com.zallato.geneva.data

data class LoginResult(
    val dailyStreak: Int,
    val playsToday: Int,
    val userFlairURL: String,
    val userIconURL: String,
    val unreadCount: Int,
    val themeName: String,
    val hasActiveMembership: Boolean
)
