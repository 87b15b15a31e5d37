/*
 * Holds the contents of two media-picker buttons. Each one is a black text label followed by a
 * black icon. The RowScope arrives as a plain parameter rather than a receiver, so each lambda
 * enters it with `with` to reach weight.
 */
package com.zallato.geneva.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * weight(1f) gives the label all the width left beside the icon, which pushes the icon to the end.
 * The 12 dp end padding keeps the two apart.
 */
internal val takePhotoButtonContent: @Composable (RowScope) -> Unit = { buttonScope: RowScope ->
    Text(text = "Take Photo", modifier = with(buttonScope) { Modifier.padding(end = 12.dp).weight(1f) }, color = Color.Black)
    Icon(imageVector = Icons.Rounded.PhotoCamera, contentDescription = "Camera", tint = Color.Black)
}

/**
 * Same layout as the camera button, and the icon's content description repeats the label text.
 */
internal val photoLibraryButtonContent: @Composable (RowScope) -> Unit = { buttonScope: RowScope ->
    Text(text = "Photo Library", modifier = with(buttonScope) { Modifier.padding(end = 12.dp).weight(1f) }, color = Color.Black)
    Icon(imageVector = Icons.Rounded.PhotoLibrary, contentDescription = "Photo Library", tint = Color.Black)
}
