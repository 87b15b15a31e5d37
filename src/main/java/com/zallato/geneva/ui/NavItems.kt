/*
 * Defines a closed set of navigation destinations, each pairing a route key with a default
 * endpoint path and the string and drawable resources for its label and icon, so a when over
 * NavItems can be exhaustive.
 */
package com.zallato.geneva.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zallato.geneva.R

sealed class NavItems(
    val route: String,
    val defaultEndpoint: String,
    @param:StringRes val description: Int,
    @param:DrawableRes val icon: Int
) {
    object Home : NavItems("home_screen","/", R.string.home, R.drawable.home_tab_v2)
    object Search : NavItems("search_screen","/search/", R.string.search, R.drawable.search_tab_v2)
    object Random : NavItems("random_screen","/games/random.php", R.string.random, R.drawable.random_tab_v2)
    object Events : NavItems("events_screen","/events/?af=app_zallato_tab", R.string.events, R.drawable.events_tab_v2)
    object More : NavItems("more_items","", R.string.more, R.drawable.hamburger_tab_v2)
    /**
     * Other reuses the Home drawable, so the two show the same icon.
     */
    object Other : NavItems("other_screen","/games/g/rickastleywillnever", R.string.other, R.drawable.home_tab_v2)
}
