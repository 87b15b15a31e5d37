package com.zallato.geneva.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zallato.geneva.common.GenevaUIState
import com.zallato.geneva.screens.AppLogin

/**
 * The login page for the current host and theme. A failed login (Google sign-in failure or no Play
 * services) opens LoginScaffold's error dialog with its message.
 */
@Composable
fun LoginModal(
    modifier: Modifier,
    backgroundColor: Color,
    genevaUIState: GenevaUIState,
    onLoginComplete: (String) -> Unit,
    errorDialogMessage: MutableState<String>,
    openDialog: MutableState<Boolean>
) {
    Box(modifier = modifier.background(backgroundColor)) {
        AppLogin(
            useHost = genevaUIState.currentHost,
            isDark = genevaUIState.isSiteInDarkTheme,
            onLoginComplete = onLoginComplete,
            onLoginFailed = { message ->
                errorDialogMessage.value = message
                openDialog.value = true
            },
            onWebEvent = { eventType, data -> Log.d("LoginScaffold", "Login page event - $eventType, $data") }
        )
    }
}
