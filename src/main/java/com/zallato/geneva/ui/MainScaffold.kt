/*
 * Builds the app's main screen: a Material3 Scaffold whose top and bottom bars slide in and out
 * with the quiz state, around a NavHost that maps each route to a WebScreen loading an endpoint
 * path on the current host. Bar clicks go to caller callbacks. Logo and bottom-bar clicks also
 * navigate, popping back to the graph's start destination with launchSingleTop. Every WebScreen
 * reads the same GenevaUIState fields and forwards its web events unchanged to onWebEvent.
 */
package com.zallato.geneva.ui

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.zallato.geneva.common.GenevaUIState
import com.zallato.geneva.common.WebEventType
import com.zallato.geneva.screens.WebScreen
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Log tag used only by the bottom-bar navigation debug message.
 */
private const val TAG = "MainScaffold"

/**
 * Renders the scaffold from genevaUIState. It reports top-bar taps as TopBarItem values,
 * bottom-bar taps as NavItems, and web events from any WebScreen through onWebEvent.
 */
@Composable
fun ZallatoScaffold(genevaUIState: GenevaUIState,
                    navController: NavHostController,
                    onTopBarClicked: (TopBarItem) -> Unit,
                    onBottomNavigation: (NavItems) -> Unit,
                    onWebEvent: (webEventType: WebEventType, data: String) -> Unit) {
    // Held as Compose state, so the bottom-bar click lambda sees the entry current at the last
    // recomposition.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Zero insets are passed as contentWindowInsets, so the Scaffold adds no system-bar padding of
    // its own. innerPadding then covers only the top and bottom bars.
    val insets = WindowInsets(0.dp)

    // The site's theme drives the background, not the device theme. The same colour is repeated on
    // the content modifier.
    Scaffold(modifier = Modifier.background(if (genevaUIState.isSiteInDarkTheme) Color.Black else Color.White),
        topBar = {
            AnimatedVisibility(visible = !genevaUIState.quizActive, enter = expandVertically(), exit = shrinkVertically()) {
                // Hidden, together with the bottom bar, whenever quizActive is true. The shrink
                // and expand animations run on each change.
                ZallatoTopBar(notificationCount = genevaUIState.unreadMessageCount,
                    playstreakCount = genevaUIState.dailyStreak,
                    playstreakActive = genevaUIState.playsToday,
                    profileImageURL = genevaUIState.userIconURL,
                    profileFlairURL = genevaUIState.userFlairURL,
                    isSiteInDarkTheme = genevaUIState.isSiteInDarkTheme,
                    onPlaystreakClicked = {
                        onTopBarClicked(TopBarItem.PLAYSTREAK)
                    },
                    onNotificationsClicked = {
                        onTopBarClicked(TopBarItem.NOTIFICATIONS)
                    },
                    onProfileClicked = {
                        onTopBarClicked(TopBarItem.PROFILE)
                    },
                    onLogoClicked = {
                        val ts = System.currentTimeMillis()
                        val endpoint = "/?ts=" + ts
                        val encodedEndpoint = URLEncoder.encode(endpoint, "utf-8")
                        val route = NavItems.Home.route + "?endpoint=" + encodedEndpoint
                        navController.navigate(route) {
                            // The logo adds a fresh millisecond timestamp to the Home endpoint.
                            // For example, ts 12345 gives "/?ts=12345", which is encoded to
                            // "%2F%3Fts%3D12345" and appended as the endpoint query argument.
                            // Popping to the start destination keeps the back stack from growing
                            // with repeated logo taps.
                            popUpTo(navController.graph.findStartDestination().id)
                            // Reuses the top entry when it already has the same destination
                            // instead of stacking a copy.
                            launchSingleTop = true
                        }
                    }
                )
            }
        },
        bottomBar = {
            AnimatedVisibility(visible = !genevaUIState.quizActive, enter = expandVertically(), exit = shrinkVertically()) {
                // onBottomNavigation is always called first, whichever item was tapped. The branch
                // below then decides whether navigation happens.
                BottomBar(navController, genevaUIState.isSiteInDarkTheme) {  bottomItem: NavItems ->
                    onBottomNavigation(bottomItem)

                    // The More item never navigates from here. It is reported again as
                    // TopBarItem.MORE through the top-bar callback.
                    if (bottomItem.route == NavItems.More.route) {
                        onTopBarClicked(TopBarItem.MORE)
                    } else {
                        // The current route is read only for the log message. It becomes an empty
                        // string when there is no back stack entry or no route.
                        val routeEntry = navBackStackEntry
                        var routeString = routeEntry?.destination?.route ?: ""
                        var clickedRoute = bottomItem.route
                        val ts = System.currentTimeMillis()

                        // Only Home routes get the encoded timestamp endpoint, built the same way
                        // as the logo's. Other items navigate to their bare route, so they use the
                        // default endpoint of their own WebScreen.
                        if (clickedRoute.startsWith(NavItems.Home.route)) {
                            val endpoint = "/?ts=$ts"
                            val encodedEndpoint = URLEncoder.encode(endpoint, "utf-8")
                            clickedRoute = "$clickedRoute?endpoint=$encodedEndpoint"
                        }

                        // Debug output comparing the route being left with the route being
                        // requested.
                        Log.d(TAG, "Navigate have route - $routeString, use route - $clickedRoute")

                        // Uses the same pop-to-start and single-top options as the logo tap, so
                        // switching tabs does not pile up history.
                        navController.navigate(clickedRoute) {
                            popUpTo(navController.graph.findStartDestination().id)
                            launchSingleTop = true
                        }
                    }
                }
            }
        },
        contentWindowInsets = insets
    ) { innerPadding ->
        val modifier = Modifier
            .background(if (genevaUIState.isSiteInDarkTheme) Color.Black else Color.White)
            .padding(innerPadding)

        // Bars are hidden during a quiz, so the content pads itself by the safe-drawing insets to
        // stay clear of system bars. Otherwise it takes no inset padding.
        val windowInsets = if (genevaUIState.quizActive) WindowInsets.safeDrawing else WindowInsets(0.dp)

        // The start destination string must match the Home composable's route pattern exactly,
        // including the optional endpoint placeholder.
        NavHost(navController = navController,
            startDestination = NavItems.Home.route + "?endpoint={endpoint}",
            modifier = modifier.windowInsetsPadding(windowInsets),
            builder = {
                composable(
                    route = NavItems.Home.route + "?endpoint={endpoint}",
                    arguments = listOf(navArgument("endpoint") { type = NavType.StringType; defaultValue = NavItems.Home.defaultEndpoint }),
                ) {
                    // When the route carries no endpoint, the argument falls back to
                    // NavItems.Home.defaultEndpoint.
                    var endPoint: String? = it.arguments?.getString("endpoint")

                    // A leading slash is added when one is missing, so "quizzes" becomes
                    // "/quizzes". Paths that already start with "/" pass through unchanged.
                    if (endPoint != null && !endPoint.startsWith("/")) {
                        endPoint = "/$endPoint"
                    }

                    // The Home screen is the only destination whose path comes from the route
                    // rather than from a fixed default.
                    WebScreen(hostUrl = genevaUIState.currentHost,
                        endpointPath = endPoint!!,
                        isSiteInDarkTheme = genevaUIState.isSiteInDarkTheme,
                        launchCount = genevaUIState.launchCount,
                        ratedVersion = genevaUIState.ratedVersion,
                        currentTransactionState = genevaUIState.transactionState,
                        florinResponse = genevaUIState.florinResponse,
                        streakModalToggle = genevaUIState.streakModalToggle,
                        webEventListener = { type, data -> onWebEvent(type, data) })
                }

                composable(NavItems.Search.route) {
                    // Search always loads its fixed default endpoint.
                    WebScreen(hostUrl = genevaUIState.currentHost,
                        endpointPath = NavItems.Search.defaultEndpoint,
                        isSiteInDarkTheme = genevaUIState.isSiteInDarkTheme,
                        launchCount = genevaUIState.launchCount,
                        ratedVersion = genevaUIState.ratedVersion,
                        currentTransactionState = genevaUIState.transactionState,
                        florinResponse = genevaUIState.florinResponse,
                        streakModalToggle = genevaUIState.streakModalToggle,
                        webEventListener = { type, data -> onWebEvent(type, data) })
                }

                composable(NavItems.Random.route) {
                    // Random is the only screen that passes debounceLoading = true. All other
                    // arguments match the other screens.
                    WebScreen(hostUrl = genevaUIState.currentHost,
                        endpointPath = NavItems.Random.defaultEndpoint,
                        debounceLoading = true,
                        isSiteInDarkTheme = genevaUIState.isSiteInDarkTheme,
                        launchCount = genevaUIState.launchCount,
                        ratedVersion = genevaUIState.ratedVersion,
                        currentTransactionState = genevaUIState.transactionState,
                        florinResponse = genevaUIState.florinResponse,
                        streakModalToggle = genevaUIState.streakModalToggle,
                        webEventListener = { type, data -> onWebEvent(type, data) })
                }

                composable(NavItems.Events.route) {
                    // Events loads its fixed default endpoint. Apart from the path, it is built
                    // the same way as Search.
                    WebScreen(hostUrl = genevaUIState.currentHost,
                        endpointPath = NavItems.Events.defaultEndpoint,
                        isSiteInDarkTheme = genevaUIState.isSiteInDarkTheme,
                        launchCount = genevaUIState.launchCount,
                        ratedVersion = genevaUIState.ratedVersion,
                        currentTransactionState = genevaUIState.transactionState,
                        florinResponse = genevaUIState.florinResponse,
                        streakModalToggle = genevaUIState.streakModalToggle,
                        webEventListener = { type, data -> onWebEvent(type, data) })
                }

                composable(NavItems.More.route, content = moreRouteContent)

                composable(
                    route = NavItems.Other.route + "?endpoint={endpoint}",
                    arguments = listOf(
                        navArgument("endpoint") {
                            // Callers pass the endpoint as an optional query argument on the Other
                            // route.
                            type = NavType.StringType
                            // Used when the Other route is opened without an endpoint query.
                            defaultValue = "/quizzes/"
                        }
                    ),
                ) {
                    // Unlike Home, this argument is URL-decoded explicitly before use.
                    val argEndPoint = it.arguments?.getString("endpoint")

                    // A null argument leaves this destination empty, with no WebScreen.
                    argEndPoint?.let {
                        // Reverses the encoding applied by the caller. For example,
                        // "%2Fquizzes%2F" becomes "/quizzes/".
                        val endPoint = URLDecoder.decode(it, "utf-8")

                        // Loads the decoded path as given. No leading slash is added here, unlike
                        // on Home.
                        WebScreen(hostUrl = genevaUIState.currentHost,
                            endpointPath = endPoint,
                            isSiteInDarkTheme = genevaUIState.isSiteInDarkTheme,
                            launchCount = genevaUIState.launchCount,
                            ratedVersion = genevaUIState.ratedVersion,
                            currentTransactionState = genevaUIState.transactionState,
                            florinResponse = genevaUIState.florinResponse,
                            streakModalToggle = genevaUIState.streakModalToggle,
                            webEventListener = { type, data -> onWebEvent(type, data) })
                    }
                }
            })
    }
}
