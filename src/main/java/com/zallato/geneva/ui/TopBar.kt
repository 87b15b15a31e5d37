/*
 * Draws the app's top bar: a logo on the left, then, on the right, a play streak count with a
 * flame, a notification bell with an optional count badge, and a profile picture with an optional
 * flair. ZallatoTopBar keeps no state of its own apart from two animated tint colors. It takes
 * everything else as parameters and reports taps through its callbacks. Each tappable item sits in
 * NoRippleIconButton, which gives it a click area with no ripple, and BadgedBoxLeft places the
 * unread count to the left of the bell.
 */
package com.zallato.geneva.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.zallato.geneva.R
import com.zallato.geneva.ui.theme.Orange50

@Composable
fun ZallatoTopBar(
    notificationCount: Int,
    playstreakCount: Int,
    playstreakActive: Int,
    profileImageURL: String,
    profileFlairURL: String,
    isSiteInDarkTheme: Boolean,
    onPlaystreakClicked: () -> Unit,
    onNotificationsClicked: () -> Unit,
    onProfileClicked: () -> Unit,
    onLogoClicked: () -> Unit,
) {
    // The bell tint fades linearly to orange when the count becomes positive and back to gray at
    // zero or below. No duration is given, so tween uses the library's default length.
    val notificationColor = animateColorAsState(
        targetValue = if (notificationCount > 0) Orange50 else Color.Gray,
        animationSpec = tween(
            easing = LinearEasing,
        ),
    )
    // This tint follows playstreakActive, not playstreakCount, so a count of 5 with
    // playstreakActive 0 shows a gray "5" and a gray flame.
    val playstreakColor = animateColorAsState(
        targetValue = if (playstreakActive > 0) Orange50 else Color.Gray,
        animationSpec = tween(
            easing = LinearEasing,
        ),
    )

    // Only the background depends on the theme. Every Text and Icon in the bar sets its own color
    // or tint, so the transparent content colors here do not hide them.
    val colors = TopAppBarColors(
        containerColor = if (isSiteInDarkTheme) {
            Color.Black
        } else {
            Color.White
        },
        scrolledContainerColor = Color.Transparent,
        navigationIconContentColor = Color.Transparent,
        titleContentColor = Color.Transparent,
        actionIconContentColor = Color.Transparent,
    )

    // The actions are laid out left to right: streak number, flame, bell, profile. The streak
    // number is scaled to 75% and shifted 20 dp right so it sits closer to the flame.
    TopAppBar(
        title = {
            NoRippleIconButton(
                onClick = onLogoClicked,
                modifier = Modifier.width(100.dp),
            ) {
                // The white logo is used on the dark background. The image is 23 dp tall and
                // scaled with Fit inside the 100 dp wide button.
                Image(
                    painter = if (isSiteInDarkTheme) {
                        painterResource(R.drawable.zallato_logo_white)
                    } else {
                        painterResource(R.drawable.zallato_logo)
                    },
                    contentDescription = "Zallato",
                    modifier = Modifier.height(23.dp),
                    contentScale = ContentScale.Fit
                )
            }
        },
        modifier = Modifier.shadow(4.dp),
        actions = {
            Text(
                text = playstreakCount.toString(),
                modifier = Modifier
                    .scale(0.75f)
                    .offset(x = 20.dp),
                color = playstreakColor.value,
            )
            NoRippleIconButton(onClick = onPlaystreakClicked) {
                Icon(
                    painter = painterResource(R.drawable.streak_flame_fill),
                    contentDescription = stringResource(R.string.play_streak),
                    tint = playstreakColor.value,
                )
            }
            NoRippleIconButton(
                onClick = onNotificationsClicked,
                modifier = Modifier.defaultMinSize(70.dp, 70.dp)
            ) {
                // A badge is drawn only for a positive count. Otherwise the bare bell is shown,
                // tinted gray by notificationColor.
                if (notificationCount > 0) {
                    // The count sits beside the bell in a row rather than over it, so it takes up
                    // width inside the 70 dp button.
                    BadgedBoxLeft(
                        badge = {
                            Badge {
                                Text(
                                    text = notificationCount.toString(),
                                    color = Color.White,
                                )
                            }
                        },
                        content = {
                            Icon(
                                painter = painterResource(R.drawable.header_bell),
                                contentDescription = stringResource(R.string.notifications),
                                tint = notificationColor.value,
                            )
                        }
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.header_bell),
                        contentDescription = stringResource(R.string.notifications),
                        tint = notificationColor.value,
                    )
                }
            }
            NoRippleIconButton(onClick = onProfileClicked) {
                // An empty URL shows a gray placeholder person icon. In that case the flair is not
                // drawn even if profileFlairURL is set.
                if (profileImageURL == "") {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = stringResource(R.string.profile),
                        tint = Color.Gray,
                    )
                } else {
                    // The flair is aligned to the bottom-right corner and shifted 3 dp right and 3
                    // dp down, so it overhangs the corner of the 23 dp circular picture.
                    Box(contentAlignment = Alignment.TopStart) {
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(profileImageURL)
                                .crossfade(true)
                                .build(),
                            contentDescription = stringResource(R.string.profile),
                            modifier = Modifier
                                .size(23.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )


                        if (profileFlairURL != "") {
                            // The flair is loaded with an SVG decoder, unlike the profile picture.
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(profileFlairURL)
                                    .decoderFactory(SvgDecoder.Factory())
                                    .crossfade(true)
                                    .build(),
                                contentDescription = stringResource(R.string.flair),
                                modifier = Modifier
                                    .size(11.dp)
                                    .align(Alignment.BottomEnd)
                                    .offset(x = 3.dp, y = 3.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
            }
        },
        colors = colors,
    )
}

@Composable
fun NoRippleIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // The 48 dp size comes after the caller's modifier, and a size set earlier in the chain takes
    // precedence. So width(100.dp) gives a box 100 dp wide and 48 dp tall, and
    // defaultMinSize(70.dp, 70.dp) gives a box 70 by 70 dp.
    Box(
        modifier = modifier
            .size(48.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * A badge beside its content, on the left: the unread count before the bell.
 */
@Composable
fun BadgedBoxLeft(
    badge: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // The badge comes first and the content second, both centred vertically in the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        badge()
        content()
    }
}
