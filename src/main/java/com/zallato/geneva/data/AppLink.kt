/*
 * Holds an optional action string, data Uri and extras Bundle together as one value.
 */
package com.zallato.geneva.data

import android.net.Uri
import android.os.Bundle

data class AppLink(
    val linkAction: String?,
    val linkData: Uri?,
    val linkExtras: Bundle?,
)
