/*
 * Describes one log entry by line, function, file and message; level defaults to release, but it
 * precedes message and filename, so a caller that omits it must name those later arguments.
 */
package com.zallato.geneva.data

data class RemoteLog(
    val line: Int,
    val function: String,
    val level: String = "release",
    val message: String,
    val filename: String
)
