/*
 * Holds a single immutable snapshot of app-wide UI and session state, where every property has a
 * default so an instance can be built with no arguments and changed through copy.
 */
package com.zallato.geneva.common

import com.zallato.geneva.ui.TopBarItem

/**
 * A fresh instance starts at CHECKING_NETWORK with hostAvailable false, all counters at zero,
 * empty strings and lists, and lastPaused set to Long.MAX_VALUE rather than zero.
 */
data class GenevaUIState(
    val currentHost: String = "www.trivia-host.example",
    val currentTopBarItem: TopBarItem = TopBarItem.NONE,
    val interstitialAd: Boolean = false,
    val rewardedAd: Boolean = false,
    val quizActive: Boolean = false,
    val searchTerm: String = "",
    val hostAvailable: Boolean = false,
    val networkMessage: String = "",
    val webCookie: String = "",
    val playerID: String = "",
    val firebaseID: String = "",
    val startupStage: StartupStages = StartupStages.CHECKING_NETWORK,
    val lastPaused: Long = Long.MAX_VALUE,
    val appLinkPath: String = "",
    val ratedVersion: String = "",
    val launchCount: Int = 0,
    val dailyStreak: Int = 0,
    val playsToday: Int = 0,
    val userFlairURL: String = "",
    val userIconURL: String = "",
    val unreadMessageCount: Int = 0,
    val isSiteInDarkTheme: Boolean = false,
    val orangeMembership: Boolean = false,
    val appStoreProductIDs: List<String> = listOf(),
    val transactionState: String = "",
    val florinResponse: String = "",
    val streakModalToggle: Boolean = false
)
