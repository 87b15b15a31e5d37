/*
 * Two helpers register the app's two notification channels and log what the system holds. The init
 * helper builds an alerts channel at default importance and an info channel at low importance,
 * taking ids, names and descriptions from string resources. The status helper reads every
 * registered channel back.
 */
package com.zallato.geneva.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.zallato.geneva.R

private const val TAG = "Notifications"

fun notificationChannelInit(context: Context) {
    Log.d(TAG, "notificationChannelInit")
    val alertsChannel = NotificationChannel(
        context.getString(R.string.alerts_channel_id),
        context.getString(R.string.alerts_channel_name),
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        description = context.getString(R.string.alerts_channel_description)
    }

    val infoChannel = NotificationChannel(
        context.getString(R.string.info_channel_id),
        context.getString(R.string.info_channel_name),
        NotificationManager.IMPORTANCE_LOW
    ).apply {
        description = context.getString(R.string.info_channel_description)
    }
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Re-creating a channel with an existing id keeps any importance the user has changed and only
    // updates name and description, so repeated calls just refresh the text.
    notificationManager.createNotificationChannels(listOf(alertsChannel, infoChannel))
}

fun notificationChannelStatus(context: Context) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Importance logged here includes the user's changes in system settings.
    notificationManager.notificationChannels.forEach { channel ->
        Log.d(TAG, "Info about notification channel ${channel.id} - ${channel.importance}")
    }
}
