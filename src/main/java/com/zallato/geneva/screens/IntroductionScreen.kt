/*
 * Shows a three-page introduction in Compose that ends by calling a callback. AppIntroduction
 * keeps the current page number as remembered state, starting at 1. A Crossfade picks Onboard1,
 * Onboard2 or Onboard3 by that number, and a row of three dots shows which page is active. Tapping
 * a dot jumps straight to its page. The button moves forward one page at a time until page 3,
 * where it turns into "Get started" and calls onCompletedClick. Each page only draws text into the
 * modifier it is given.
 */
package com.zallato.geneva.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zallato.geneva.ui.theme.Orange50

@Composable
fun Onboard1(
    modifier: Modifier
) {
    // The caller's modifier goes on the Column, so both lines of text stack from the top of the
    // shared full-width area that is at least 100dp tall.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Welcome to Zallato!",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            textAlign = TextAlign.Center
        )
        Text(
            "This is just a placeholder until web views are available",
            modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun Onboard2(
    modifier: Modifier
) {
    Text(
        "If this were an actual on boarding, this would likely explain why accepting push notifications is a good thing",
        modifier = modifier,
        textAlign = TextAlign.Center
    )
}

@Composable
fun Onboard3(
    modifier: Modifier
) {
    Text(
        "Still just a placeholder for web view pages.  Now on to logging in!",
        modifier = modifier,
        textAlign = TextAlign.Center
    )
}

@Composable
fun AppIntroduction(
    onCompletedClick: () -> Unit
) {
    // Page numbers run from 1 to 3. The dots only set values in that range, and Next only
    // increments while the page is below 3, so nothing here moves the value outside it.
    var currentPage by remember {
        mutableStateOf(1)
    }
    // Each dot animates its size toward 18dp when its page is active and 10dp otherwise. For
    // example, going from page 1 to page 2 shrinks dot 1 from 18dp to 10dp while dot 2 grows from
    // 10dp to 18dp.
    val sizeOnboard1 by animateDpAsState(
        if (currentPage == 1) {
            18.dp
        } else {
            10.dp
        }
    )
    val sizeOnboard2 by animateDpAsState(
        if (currentPage == 2) {
            18.dp
        } else {
            10.dp
        }
    )
    val sizeOnboard3 by animateDpAsState(
        if (currentPage == 3) {
            18.dp
        } else {
            10.dp
        }
    )

    // All three pages share this modifier, so even a short page text fills the full width and at
    // least 100dp of height above the dots.
    val modifier = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = 100.dp)
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When currentPage changes, Crossfade fades from the old page to the new one and passes
        // the target value in as it. The else branch draws nothing, which would only happen for a
        // value outside 1 to 3.
        Crossfade(targetState = currentPage) {
            when (it) {
                1 -> {
                    Onboard1(modifier)
                }

                2 -> {
                    Onboard2(modifier)
                }

                3 -> {
                    Onboard3(modifier)
                }

                else -> {}
            }
        }
        Row(
            modifier = Modifier
                .padding(20.dp)
                .defaultMinSize(minHeight = 30.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip comes before background so the orange fill is drawn as a circle rather than
            // a square.
            Box(
                modifier = Modifier
                    .size(sizeOnboard1)
                    .clip(CircleShape)
                    .background(Orange50)
                    .clickable { currentPage = 1 }
            )
            // The 5dp horizontal padding on each side gives a 10dp gap between neighbouring dots.
            Spacer(modifier = Modifier.padding(horizontal = 5.dp))
            Box(
                modifier = Modifier
                    .size(sizeOnboard2)
                    .clip(CircleShape)
                    .background(Orange50)
                    .clickable { currentPage = 2 }
            )
            Spacer(modifier = Modifier.padding(horizontal = 5.dp))
            Box(
                modifier = Modifier
                    .size(sizeOnboard3)
                    .clip(CircleShape)
                    .background(Orange50)
                    .clickable { currentPage = 3 }
            )
        }
        // On pages 1 and 2 the button increments the page. Going from page 2 to page 3 swaps in
        // the "Get started" button, which hands control back through onCompletedClick.
        if (currentPage < 3) {
            Button(
                onClick = { currentPage++ },
                content = {
                    Text("Next")
                }
            )
        } else {
            Button(
                onClick = onCompletedClick,
                content = {
                    Text("Get started")
                }
            )
        }

    }
}

/**
 * Renders the flow in the IDE preview with a callback that does nothing.
 */
@Preview
@Composable
fun AppIntroductionPreview() {
    AppIntroduction(
        onCompletedClick = {}
    )
}
