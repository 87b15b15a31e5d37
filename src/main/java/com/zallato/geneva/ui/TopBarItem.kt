package com.zallato.geneva.ui

/**
 * List of possible elements on page top bar
 */
enum class TopBarItem {
    MORE,

    PLAYSTREAK,

    NOTIFICATIONS,

    PROFILE,

    /**
     * NONE stands for a top bar showing no element.
     */
    NONE
}
