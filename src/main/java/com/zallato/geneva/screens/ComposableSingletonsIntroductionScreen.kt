/*
 * Holds two button bodies as composable RowScope lambdas, each drawing one fixed Text label. As
 * object vals, they are created once and reused.
 */
package com.zallato.geneva.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the introduction screen
object IntroductionScreenSingletons {
    internal val nextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    internal val startButtonContent: @Composable RowScope.() -> Unit = {
        Text("Let's Zallato!")
    }
}
