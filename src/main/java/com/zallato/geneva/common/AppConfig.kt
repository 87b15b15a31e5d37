package com.zallato.geneva.common

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.zallato.geneva.api.FlagshipCookieJar
import com.zallato.geneva.api.RemoteLogger
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "AppConfig"

/**
 * The Firebase installation id, empty until setFirebaseID has stored it.
 */
class FirebaseID {
    @Volatile
    var id = ""
}

/**
 * App-wide services. ConfigInitializer makes them through App Startup, before MainActivity and
 * GenevaViewModel exist. The cookie jar and remote logger live as long as the process.
 */
object AppConfig {
    lateinit var dataStorePrefs: DataStore<Preferences>
        private set
    lateinit var firebaseAnalytics: FirebaseAnalytics
        private set
    val remoteLogger = RemoteLogger()
    val cookieJar = FlagshipCookieJar()
    val firebaseID = FirebaseID()
    var googleAccount = ""
        private set
    private lateinit var connectivityManager: ConnectivityManager

    fun initialize(context: Context): AppConfig {
        dataStorePrefs = PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("geneva") }
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return this
    }

    /**
     * The signed-in Google account's name, or "" once signed out.
     */
    fun updateGoogleAccount(name: String) {
        googleAccount = name
    }

    fun registerNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    /**
     * The FCM token, or "" when Play services can't give one within 10 seconds.
     */
    suspend fun getFirebaseMessageToken(): String = try {
        withTimeoutOrNull(10_000) { FirebaseMessaging.getInstance().token.await() } ?: ""
    } catch (e: Exception) {
        Log.w(TAG, "No FCM token - ${e.localizedMessage}")
        ""
    }
}
