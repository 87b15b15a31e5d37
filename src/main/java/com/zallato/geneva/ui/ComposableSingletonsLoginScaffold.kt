/*
 * Fixed composable lambdas for a login-failure message: a title text and an "OK" label for row
 * content.
 */
package com.zallato.geneva.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val loginOkButtonContent: @Composable RowScope.() -> Unit = { Text(text = "OK") }

internal val loginFailedTitle: @Composable () -> Unit = { Text(text = "Login Failed") }
