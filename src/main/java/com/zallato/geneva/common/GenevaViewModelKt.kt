package com.zallato.geneva.common

/**
 * This tag is file-private, so networkLostReset writes the same text as a literal.
 */
private const val TAG = "GenevaViewModel"
