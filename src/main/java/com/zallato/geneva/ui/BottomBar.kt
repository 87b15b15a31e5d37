/*
 * Draws a five-entry bottom navigation bar whose highlighted entry follows the NavController's
 * current destination. Taps are not handled here; each tapped item is handed to the caller's
 * onClick. The dark-theme flag switches the container between black and white and swaps the orange
 * shades for the icon and indicator.
 */
package com.zallato.geneva.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.zallato.geneva.ui.theme.Orange10
import com.zallato.geneva.ui.theme.Orange50
import com.zallato.geneva.ui.theme.SecondaryLight

@Composable
fun BottomBar(
    navController: NavController,
    isSiteInDarkTheme: Boolean,
    onClick: (NavItems) -> Unit
) {
    // The order of this list sets the left-to-right order of the entries.
    val bottomItems = listOf(NavItems.Home, NavItems.Search, NavItems.Random, NavItems.Events, NavItems.More)

    // Observing the back stack entry as state recomposes the bar after each navigation, so the
    // highlight stays in step.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val destinationRoute = backStackEntry?.destination?.route

    NavigationBar(containerColor = if (isSiteInDarkTheme) Color.Black else Color.White) {
        // An item counts as selected when the current route starts with its route, so a route that
        // extends an item's route with more text still highlights it; a null route selects
        // nothing.
        bottomItems.forEach {item ->
            val selected = destinationRoute != null && destinationRoute.startsWith(item.route)

            // The icon and indicator swap shades by theme so the icon keeps contrast against the
            // indicator, while the selected text stays Orange50.
            val itemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = if (isSiteInDarkTheme) Orange10 else Orange50,
                selectedTextColor = Orange50,
                indicatorColor = if (isSiteInDarkTheme) Orange50 else Orange10,
                unselectedIconColor = SecondaryLight,
                unselectedTextColor = SecondaryLight
            )

            // The description resource serves as both the visible label and the icon's content
            // description.
            NavigationBarItem(
                selected = selected,
                icon = {
                    Icon(
                        painter = painterResource(item.icon),
                        contentDescription = stringResource(item.description)
                    )
                },
                label = {
                    Text(text = stringResource(item.description))
                },
                onClick = {
                    onClick(item)
                },
                colors =  itemColors
            )
        }
    }
}
