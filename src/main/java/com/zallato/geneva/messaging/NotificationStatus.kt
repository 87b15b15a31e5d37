package com.zallato.geneva.messaging

/**
 * Each state carries a fixed status string, such as "denied" for Rejected.
 */
sealed class NotificationStatus(val status: String) {
    object Allowed : NotificationStatus("authorized")
    object Rejected : NotificationStatus("denied")
    object Pending : NotificationStatus("notDetermined")
}
