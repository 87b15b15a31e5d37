/*
 * Registers the notification token as Allowed when allow is true, otherwise as Rejected.
 */
package com.zallato.geneva.common

import com.zallato.geneva.messaging.NotificationStatus

internal suspend fun GenevaViewModel.notificationsAllowedUpdate(allow: Boolean) {
    registerNotificationToken(if (allow) NotificationStatus.Allowed else NotificationStatus.Rejected)
}
