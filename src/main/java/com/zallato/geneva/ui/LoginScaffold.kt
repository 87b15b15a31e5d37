/*
 * Shows the startup and login screen, driven entirely by the stage and theme flags in a
 * GenevaUIState. A looping Lottie loader fades in while the stage is CHECKING_NETWORK or
 * VALIDATING_USER, a Crossfade brings in LoginModal only at LOGIN_USER, and an alert dialog sits
 * above both. The dialog's open flag and message are state objects created here and handed to
 * LoginModal as the same objects, while onLoginComplete passes straight through to it.
 */
package com.zallato.geneva.ui

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zallato.geneva.R
import com.zallato.geneva.common.GenevaUIState
import com.zallato.geneva.common.StartupStages

private const val TAG = "LoginScaffold"

@Composable
fun LoginScaffold(modifier: Modifier = Modifier,
                  genevaUIState: GenevaUIState,
                  onLoginComplete: (result: String) -> Unit) {

    // The composition loads asynchronously, so its value stays null until the raw resource is
    // parsed, and the loader draws nothing until then.
    val loaderLottieComposition = rememberLottieComposition(
        LottieCompositionSpec.RawRes(R.raw.zallato_rocket_loader_v3)
    )

    Scaffold {
        Box(modifier = modifier,
            contentAlignment = Alignment.Center) {

            val bgColor = if (genevaUIState.isSiteInDarkTheme)
                Color.White else Color.Black

            // Remembered inside the Box so the flag survives recomposition; this function only
            // sets it to false, and LoginModal receives the same state object.
            val errorDialogOpen = remember {
                mutableStateOf(false)
            }

            // Holds the default message; the dialog shows whatever this state contains when it
            // opens, and LoginModal gets this state too.
            val errorDialogText = remember {
                mutableStateOf("Something went wrong during the login process.  If this problem persists, please contact support.")
            }

            // On a move from VALIDATING_USER to LOGIN_USER, the loader fades out over 1000 ms
            // while Crossfade brings in the modal, so both overlap in the centred Box for that
            // time.
            AnimatedVisibility(
                (genevaUIState.startupStage == StartupStages.CHECKING_NETWORK ||
                        genevaUIState.startupStage == StartupStages.VALIDATING_USER),
                enter = fadeIn(),
                exit = fadeOut(tween(1000))
            ) {
                LottieAnimation(
                    composition = loaderLottieComposition.value,
                    iterations = LottieConstants.IterateForever
                )
            }

            if (errorDialogOpen.value) {
                // Tapping outside the dialog and pressing OK both only clear the flag; neither
                // calls back into the login flow.
                AlertDialog(
                    onDismissRequest = {
                        errorDialogOpen.value = false
                    },
                    confirmButton = {
                        Button(onClick = {
                            errorDialogOpen.value = false
                        }) {
                            Text("OK")
                        }
                    },
                    title = {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Equal-weight spacers on both sides centre the title in the
                            // full-width row.
                            Spacer(modifier = Modifier.weight(1f))
                            Text("Session Login Error")
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    },
                    text = {
                        Row {
                            Text(errorDialogText.value)
                        }
                    }
                )
            }
            // Only LOGIN_USER draws content; every other stage crossfades to an empty frame,
            // leaving just the loader or dialog.
            Crossfade(targetState = genevaUIState.startupStage) { stage ->
                when (stage) {
                    StartupStages.LOGIN_USER -> {
                        // Runs on every recomposition of this branch, not once per stage; the
                        // logged copy has webCookie replaced with asterisks so the cookie value
                        // stays out of the log.
                        Log.i(TAG, "LOGIN_USER: ${genevaUIState.copy(webCookie = "****")}")
                        LoginModal(
                            modifier = modifier,
                            backgroundColor = bgColor,
                            genevaUIState = genevaUIState,
                            onLoginComplete = onLoginComplete,
                            errorDialogMessage = errorDialogText,
                            openDialog = errorDialogOpen
                        )
                    }
                    else -> {}
                }
            }
        }
    }
}
