/*
 * Shows a modal dialog offering two ways to get a photo, the camera or an existing library image,
 * and reports the choice through onPicked as a MediaPicked value. Dismissing the dialog without
 * pressing a button reports NONE, so every way the dialog closes through its own controls produces
 * a callback. The dialog keeps no visibility state of its own, so the caller must stop composing
 * it after the callback.
 */
package com.zallato.geneva.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun MediaPickerPopup(isSiteInDarkTheme: Boolean,
                     onPicked: (MediaPicked) -> Unit) {
    Dialog(onDismissRequest = { onPicked(MediaPicked.NONE) }) {
        Column(modifier = Modifier
            .background(
                color = if (isSiteInDarkTheme) Color.DarkGray else Color.White,
                shape = RoundedCornerShape(15.dp)
            )
            .width(IntrinsicSize.Max)
            .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Button(onClick = { onPicked(MediaPicked.CAMERA) }) { Text("Take a Photo") }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp),
                thickness = 1.dp,
                color = Color.LightGray)
            Button(onClick = { onPicked(MediaPicked.PHOTO_LIBRARY) }) { Text("Select Existing Photo") }
        }
    }
}
