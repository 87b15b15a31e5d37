/*
 * Covers its area with a 50% black overlay that takes taps and tells the view model that no top
 * bar item is selected.
 */
package com.zallato.geneva

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.ui.TopBarItem

@Composable
fun AnimatedVisibilityScope.DimmedClickableOverlay(
    modifier: Modifier,
    interactionSource: MutableInteractionSource,
    genevaViewModel: GenevaViewModel
){

    // Using the caller's interactionSource with indication = null means no ripple is drawn on tap.
    // The caller can still observe presses through that same source, and taps on the overlay are
    // handled here rather than by the content it covers.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)) // dim the background
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { genevaViewModel.topBarClicked(TopBarItem.NONE) } // reset the top bar selection on tap
            )
    )

}
