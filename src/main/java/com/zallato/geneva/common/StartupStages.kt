/*
 * Four startup stages in declaration order: CHECKING_NETWORK first, READY last.
 */
package com.zallato.geneva.common

enum class StartupStages {
    CHECKING_NETWORK,
    VALIDATING_USER,
    LOGIN_USER,
    READY
}
