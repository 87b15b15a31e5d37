package com.zallato.geneva.ui

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

/**
 * This route draws nothing. Entering it only writes a debug log under the MainScaffold tag.
 */
internal val moreRouteContent = composableLambdaInstance(-67279660, false) @Composable { _: AnimatedContentScope, _: NavBackStackEntry -> Log.d("MainScaffold", "More route") }
