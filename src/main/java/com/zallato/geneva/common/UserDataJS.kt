/*
 * User fields that may each be null, so callers must null-check every one.
 */
package com.zallato.geneva.common

data class UserDataJS(
    val userIconURL: String?,
    val userFlairURL: String?,
    val playsToday: Int?,
    val dailyStreak: Int?,
    val unreadCount: Int?,
    val hasActiveMembership: Boolean?
)
