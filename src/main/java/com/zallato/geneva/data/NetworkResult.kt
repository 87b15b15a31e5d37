/*
 * Represents an outcome as non-null success data, a caught exception, or an integer code.
 */
package com.zallato.geneva.data

sealed class NetworkResult<out T> {

    data class Success<out T : Any>(val data: T): NetworkResult<T>()
    data class Error(val exception: Exception) : NetworkResult<Nothing>()
    data class ErrorCode(val code: Int) : NetworkResult<Nothing>()

    /**
     * Sealed, so the when needs no else branch; ErrorCode prints with the "Error" label.
     */
    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Exception[exception=$exception]"
            is ErrorCode -> "Error[code=$code]"
        }
    }
}
