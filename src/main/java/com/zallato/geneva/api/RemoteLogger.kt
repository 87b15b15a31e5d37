package com.zallato.geneva.api

import android.util.Log

import com.zallato.geneva.data.NetworkResult
import com.zallato.geneva.data.RemoteLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val TAG = "RemoteLogging"

/**
 * Centralize the sending of remote logs to the Flagship API.
 *  - allows us to collect log messages from various locations and send
 *    the collected ones when [send] is called.
 */
 class RemoteLogger {
    /**
     * Guarded by this object's monitor; an add during send waits until the list is cleared.
     */
    private val messages = mutableListOf<RemoteLog>()

    @Synchronized
    fun add(remoteLog: RemoteLog) {
        messages.add(remoteLog)
    }

    @Synchronized
    fun count() = messages.size

    @Synchronized
    fun send(coroutineScope: CoroutineScope) {
        // Each message gets its own coroutine, and the list is cleared before they finish, so a
        // failed send is only logged and never retried.
        messages.forEach {
            Log.d(TAG, "Have remote log message: $it")
            coroutineScope.launch {
                when (val result = FlagshipNetwork.remoteLogMessage(it)) {
                    is NetworkResult.Success -> Log.d(TAG, "sent remote log message: ${result.data}")
                    is NetworkResult.Error -> Log.d(TAG, "remote log - Got a network exception: ${result.exception.localizedMessage}")
                    is NetworkResult.ErrorCode -> Log.d(TAG, "remote log - Got error code response: ${result.code}")
                }
            }
        }
        messages.clear()
    }
}
