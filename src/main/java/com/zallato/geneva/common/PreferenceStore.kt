/*
 * Persists small app settings in a Preferences DataStore: Firebase and player IDs, a web cookie,
 * site theme, rated version, launch count and notification status. Each setter runs one edit
 * transaction that writes a single key. Each getter takes the first snapshot of the data flow and
 * returns a default when the key is absent, so callers never receive null. Every method suspends,
 * so it must be called from a coroutine.
 */
package com.zallato.geneva.common

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zallato.geneva.BuildConfig
import com.zallato.geneva.messaging.NotificationStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// DataStore preferences
class PreferenceStore {

    /**
     * Every read and write in this class goes through AppConfig.dataStorePrefs.
     */
    private val dataStored = AppConfig.dataStorePrefs

    /**
     * These key names are the strings saved on disk, so renaming one leaves any value stored under
     * the old name unreachable.
     */
    companion object {
        val PREFS_FIREBASE_ID = stringPreferencesKey("firebase_id")
        val PREFS_PLAYER_ID = stringPreferencesKey("player_id")
        val PREFS_SPOR_ID = stringPreferencesKey("spor_id")
        val PREFS_NOTIFICATION = stringPreferencesKey("notifications_status")
        val PREFS_THEME = stringPreferencesKey("site_theme")
        val PREFS_VERSION_RATED = stringPreferencesKey("last_version_reviewed")
        val PREFS_LAUNCH_COUNT = intPreferencesKey("launch_count")
    }

    suspend fun setFirebaseID(firebaseID: String) {
        dataStored.edit  { settings ->
            settings[PREFS_FIREBASE_ID] = firebaseID
        }
    }

    suspend fun setPlayerID(userID: String) {
        dataStored.edit  { settings ->
            settings[PREFS_PLAYER_ID] = userID
        }
    }

    suspend fun setWebCookie(sporid: String) {
        dataStored.edit  { settings ->
            settings[PREFS_SPOR_ID] = sporid
        }
    }

    /**
     * Stores the running build's VERSION_NAME instead of a caller value, so ratedVersion() later
     * returns the version that was current when this ran.
     */
    suspend fun setRatedVersion() {
        dataStored.edit  { settings ->
            settings[PREFS_VERSION_RATED] = BuildConfig.VERSION_NAME
        }
    }

    suspend fun setLaunchCount(count: Int) {
        dataStored.edit  { settings ->
            settings[PREFS_LAUNCH_COUNT] = count
        }
    }

    suspend fun setNotificationStatus(status: NotificationStatus) {
        Log.d("register", "setNotificationStatus ${status.status}")
        dataStored.edit  { settings ->
            settings[PREFS_NOTIFICATION] = status.status
        }
    }

    suspend fun setSiteTheme(themeName: String) {
        dataStored.edit  { settings ->
            settings[PREFS_THEME] = themeName
        }
    }

    /**
     * first() reads one snapshot and stops collecting; if the key is unset, this returns "" rather
     * than null.
     */
    suspend fun firebaseID() : String {
        val stored = dataStored.data
            .map {  it[PREFS_FIREBASE_ID] ?: "" }
        return stored.first()
    }

    suspend fun playerID() : String {
        val stored = dataStored.data
            .map {  it[PREFS_PLAYER_ID] ?: "" }
        return stored.first()
    }

    suspend fun webCookie() : String {
        val stored = dataStored.data
            .map {  it[PREFS_SPOR_ID] ?: "" }
        return stored.first()
    }

    suspend fun ratedVersion() : String {
        val stored = dataStored.data
            .map {  it[PREFS_VERSION_RATED] ?: "" }
        return stored.first()
    }

    /**
     * An unset count reads as 0, so a fresh install starts counting from zero.
     */
    suspend fun launchCount() : Int {
        val stored = dataStored.data
            .map {  it[PREFS_LAUNCH_COUNT] ?: 0 }
        return stored.first()
    }

    /**
     * An absent key defaults to Pending's string, and any stored string matching none of the three
     * statuses also maps to Pending.
     */
    suspend fun notificationStatus() : NotificationStatus {
        val stored = dataStored.data
            .map {  it[PREFS_NOTIFICATION] ?: NotificationStatus.Pending.status }.first()
        Log.d("register", "notificationStatus: ${stored}")
        return when (stored) {
            NotificationStatus.Pending.status -> NotificationStatus.Pending
            NotificationStatus.Allowed.status -> NotificationStatus.Allowed
            NotificationStatus.Rejected.status -> NotificationStatus.Rejected
            else -> NotificationStatus.Pending
        }
    }

    suspend fun siteTheme() : String {
        val stored = dataStored.data
            .map {  it[PREFS_THEME] ?: "" }
        return stored.first()
    }

    /**
     * Removes only the cookie, player ID and theme in one transaction; the Firebase ID,
     * notification status, rated version and launch count are kept.
     */
    suspend fun clearUserLogin() {
        dataStored.edit { settings ->
            settings.remove(PREFS_SPOR_ID)
            settings.remove(PREFS_PLAYER_ID)
            settings.remove(PREFS_THEME)
        }
    }

}
