/*
 * Holds three fixed composable lambdas that each show static text; the OK label has a RowScope
 * receiver, so it fits row-scoped content slots such as a Button's.
 */
package com.zallato.geneva.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val connectOkButtonContent: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val connectFailedTitle: @Composable () -> Unit = {
    Text("Connect Failed")
}

internal val connectFailedText: @Composable () -> Unit = {
    Text("Something went wrong during the connect process.  If this problem persists, please contact support")
}
