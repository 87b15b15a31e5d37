/*
 * Declares the app's top-level color constants as ARGB values for Compose; Theme.kt builds its
 * light and dark schemes only from the md1_ group.
 */
package com.zallato.geneva.ui.theme

import androidx.compose.ui.graphics.Color

val Orange50 = Color(0XFFFF9900)
val Orange45 = Color(0XFFFFA800)
val Orange10 = Color(0XFFFFEBCC)
val GrayLight = Color(0XFFF1F1F2)
val GrayDark = Color(0XFF252526)
val GrayLighter = Color(0XFFFBFBFB)
val GrayDarker = Color(0XFF18191A)
var PurpleSplashBackground = Color(0XFF523478)

val Primary = Color(0XFFFAFAFA)
val PrimaryLight = Color(0XFFFFFFFF)
val PrimaryDark = Color(0XFFC7C7C7)

val Secondary = Color(0XFF616161)
val SecondaryLight = Color(0XFF8E8E8E)
val SecondaryDark = Color(0XFF373737)

val DT_Primary = Color(0XFF212121)
val DT_PrimaryLight = Color(0XFF484848)
val DT_PrimaryDark = Color(0XFF000000)
val ErrorColor = Color(0XFFB00020)


/**
 * The md1_ colors feed the light and dark schemes in Theme.kt.
 */
val md1_primary_dark = Color(0xFFF57C00)

/**
 * Serves as primary in the dark scheme, where this lighter tint takes the place of md1_primary.
 */
val md1_primary_light = Color(0xFFFFE0B2)

/**
 * Same value as Orange50, so the light scheme's primary matches that constant.
 */
val md1_primary = Color(0xFFFF9900)

val md1_accent = Color(0xFFFFC107)

val md1_primary_text = Color(0xFF212121)

val md1_secondary_text = Color(0xFF757575)

val md1_divider = Color(0xFFBDBDBD)
