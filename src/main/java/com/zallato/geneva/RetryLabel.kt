/*
 * Draws the fixed word "Retry" in dark gray, callable only inside a Row's content.
 */
package com.zallato.geneva

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.RetryLabel() {
    Text("Retry", color = Color.DarkGray)
}
