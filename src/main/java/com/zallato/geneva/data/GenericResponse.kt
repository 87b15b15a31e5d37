/*
 * Carries a success flag plus an error string that is declared non-null.
 */
package com.zallato.geneva.data

data class GenericResponse(val success: Boolean, val error: String)
