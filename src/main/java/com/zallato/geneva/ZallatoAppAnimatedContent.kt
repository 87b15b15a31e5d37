/*
 * Draws an offline screen whose colors follow the site's dark-theme flag in the shared UI state,
 * reading that state during composition so a change to it redraws the screen. Tapping anywhere on
 * the backdrop tells the view model that no top-bar item is selected, and the retry button asks it
 * to check the network again; all decisions about connectivity stay in the view model.
 */
package com.zallato.geneva

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallato.geneva.common.GenevaUIState
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.ui.TopBarItem
import com.zallato.geneva.ui.theme.ErrorColor

/**
 * Takes its dependencies once at construction so the caller can invoke the instance like a
 * composable function, passing only the animation scope.
 */
internal class ZallatoAppAnimatedContent(
	private val modifier: Modifier,
	private val interactionSource: MutableInteractionSource,
	private val genevaUIState: State<GenevaUIState>,
	private val genevaViewModel: GenevaViewModel,
) {
	@Composable
	operator fun invoke(
		animatedVisibilityScope: AnimatedVisibilityScope,
	) {
		// Full-screen offline notice with a retry button
		Box(
			modifier = modifier
				.fillMaxSize()
				.background(
					if (genevaUIState.value.isSiteInDarkTheme)
						Color.Black
					else
						Color.White
				)
				.clickable(interactionSource = interactionSource, indication = null) {
					// The null indication above means this tap shows no ripple; it only resets the
					// top-bar selection through the view model.
					genevaViewModel.topBarClicked(TopBarItem.NONE)
				},
			contentAlignment = Alignment.Center
		) {
			Column(
				modifier = modifier
					.background(Color.Transparent),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.CenterHorizontally
			) {
				Icon(
					imageVector = Icons.Rounded.CloudOff,
					contentDescription = "Offline",
					modifier = modifier.scale(2.0f),
					tint = ErrorColor
				)
				// Vertical padding on an empty Spacer gives a 40 dp gap, 20 dp above and 20 dp
				// below.
				Spacer(modifier = modifier.padding(vertical = 20.dp))
				Text(
					text = "Your network is unavailable. Check your data or wifi connection.",
					color = if (genevaUIState.value.isSiteInDarkTheme)
						Color.LightGray
					else
						Color.DarkGray,
					textAlign = TextAlign.Center
				)
				// The same padding approach gives 10 dp on each side, a 20 dp gap before the
				// button.
				Spacer(modifier = modifier.padding(vertical = 10.dp))
				Button(
					onClick = {
						genevaViewModel.checkNetwork()
					},
					content = {
						Text(
							text = stringResource(R.string.retry_action),
							color = Color.White
						)
					}
				)
			}
		}
	}
}
