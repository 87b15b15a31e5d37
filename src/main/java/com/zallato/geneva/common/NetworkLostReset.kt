package com.zallato.geneva.common

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// wait 3 seconds, then mark the network as lost if it is still changing
internal suspend fun GenevaViewModel.networkLostReset() {
    // The 3000 ms delay gives the connection time to recover before the status is reported as
    // lost.
    delay(3000)

    // only reset the status if it hasn't changed
    if (_uiState.value.networkMessage == GenevaViewModel.NETWORK_CHANGING) {
        Log.d("GenevaViewModel", "Network lost")

        _uiState.update { currentState ->
            currentState.copy(
                networkMessage = GenevaViewModel.NETWORK_LOST
            )
        }
    }
}
