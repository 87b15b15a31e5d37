package com.zallato.geneva.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the introduction screen
object IntroductionScreenSingletons {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("Let's Zallato!")
    }
}
