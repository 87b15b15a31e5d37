/*
 * Checks two notification paths under Robolectric. The manifest must route Firebase messaging
 * intents to the app's messaging service, and that service logs incoming messages and token
 * refreshes under one tag. Launching the app must also remove any notification it had already
 * posted. Both tests use the application context, and the second uses the host from AppTestBase to
 * launch.
 */
package com.zallato.geneva

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.zallato.geneva.messaging.GenevaFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class NotificationsTest : AppTestBase() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun theMessagingServiceReceivesMessagesAndNewTokens() {
        // Queries by the messaging event action limited to this package, so single() fails if no
        // service is declared for it or if several are.
        val registered = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(GenevaFirebaseMessagingService::class.java.name, registered.single().serviceInfo.name)

        val service = Robolectric.buildService(GenevaFirebaseMessagingService::class.java).create().get()
        // handleIntent runs the service's normal dispatch, so the receive action reaches the
        // message handler and the token action reaches the token handler; the expected log keeps
        // this call order.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "100000000000").putExtra("quiz", "world-capitals"))
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"))
        val logged = ShadowLog.getLogsForTag("GenevaFCM").map { it.msg }
        assertEquals(listOf("onMessageReceived: 100000000000, {quiz=world-capitals}, 0", "Refreshed token"), logged)
    }

    @Test
    fun startClearsTheAppsPostedNotifications() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT))
        // Posts one notification before launch so the test can show that launch clears it. The
        // channel has to exist first, because on API 26 and later a notification is posted to a
        // channel.
        notifications.notify(1, Notification.Builder(app, "alerts").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("New quiz").build())
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        host.launch()
        assertEquals(0, shadowOf(notifications).allNotifications.size)
    }
}
