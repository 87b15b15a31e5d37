/*
 * Content for the "more" route that draws nothing and only writes a debug log when composed.
 */
package com.zallato.geneva.ui

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal val moreRouteContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { Log.d("MainScaffold", "More route") }
