/*
 * Waits closeDelay milliseconds, then sets the UI state's current top bar item to item and keeps
 * all other state fields unchanged.
 */
package com.zallato.geneva.common

import com.zallato.geneva.ui.TopBarItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun GenevaViewModel.topBarClickedReset(closeDelay: Long, item: TopBarItem) {

    delay(closeDelay)

    _uiState.update { currentState ->
        currentState.copy(
            currentTopBarItem = item
        )
    }
}
