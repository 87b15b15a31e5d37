/*
 * Wraps content in MaterialTheme with a color scheme chosen by darkTheme plus the shared AppShapes
 * and AppTypography; composables placed in GenevaTheme's content lambda read these values.
 */
package com.zallato.geneva.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed, such as background and surface, keep darkColorScheme's defaults; both palettes
 * share secondary and tertiary and differ only in primary.
 */
private val DarkColorPalette = darkColorScheme(
    primary = md1_primary_light,
    secondary = md1_primary_dark,
    tertiary = md1_accent,
)

private val LightColorPalette = lightColorScheme(
    primary = md1_primary,
    secondary = md1_primary_dark,
    tertiary = md1_accent,
)

@Composable
fun GenevaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) {
        DarkColorPalette
    } else {
        LightColorPalette
    }

    MaterialTheme(
        colorScheme = colors,
        shapes = AppShapes,
        typography = AppTypography,
        content = content
    )
}
