package com.zallato.geneva.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Top-level value, created once and reused wherever the OK button content is needed.
 */
internal val loginOkButtonContent = composableLambdaInstance(-249548287, false) @Composable { _: RowScope -> Text(text = "OK") }

/**
 * Takes no scope parameter, unlike the button content.
 */
internal val loginFailedTitle = composableLambdaInstance(1801659272, false) @Composable { Text(text = "Login Failed") }
