package com.zallato.geneva.messaging

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Only logs the sender, data payload and time-to-live. Incoming messages are not shown or stored
 * here.
 */
class GenevaFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: ${remoteMessage.from}, ${remoteMessage.data}, ${remoteMessage.ttl}")
    }

    override fun onNewToken(token: String) {
        // The token itself is a credential, so it is kept out of the log
        Log.d(TAG, "Refreshed token")
    }

    companion object {
        private const val TAG = "GenevaFCM"
    }
}
