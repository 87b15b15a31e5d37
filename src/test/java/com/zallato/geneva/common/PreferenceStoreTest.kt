/*
 * Tests the preference store backed by the app's DataStore. notificationStatus reads Pending when
 * nothing is stored or when the stored string is unknown, and it round-trips each known status.
 * clearUserLogin empties the web cookie, player id and site theme. It leaves the Firebase id,
 * notification status, rated version and launch count untouched. AppConfig must be initialized
 * with the application context before a store is created.
 */
package com.zallato.geneva.common

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallato.geneva.messaging.NotificationStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PreferenceStoreTest {
    private lateinit var store: PreferenceStore

    @Before
    fun setUp() {
        AppConfig.initialize(ApplicationProvider.getApplicationContext())
        store = PreferenceStore()
    }

    @Test
    fun notificationStatusFallsBackToPendingAndRoundTripsKnownStatuses() = runBlocking {
        assertEquals(NotificationStatus.Pending, store.notificationStatus())

        // Writes a raw string that matches no status, bypassing setNotificationStatus, to show
        // that unknown values fall back to Pending.
        AppConfig.dataStorePrefs.edit { it[PreferenceStore.PREFS_NOTIFICATION] = "granted" }
        assertEquals(NotificationStatus.Pending, store.notificationStatus())

        // Pending comes last, so the round trip also shows that a stored status can be set back to
        // the default.
        listOf(NotificationStatus.Allowed, NotificationStatus.Rejected, NotificationStatus.Pending).forEach {
            store.setNotificationStatus(it)
            assertEquals(it, store.notificationStatus())
        }
    }

    @Test
    fun clearUserLoginRemovesOnlyTheLoginKeys() = runBlocking {
        store.setWebCookie("100001:abcdef")
        store.setPlayerID("100001")
        store.setSiteTheme("theme-dark")
        store.setFirebaseID("fid-1")
        store.setNotificationStatus(NotificationStatus.Rejected)
        store.setRatedVersion()
        store.setLaunchCount(4)

        store.clearUserLogin()

        // Cleared login keys read back as empty strings.
        assertEquals(listOf("", "", ""), listOf(store.webCookie(), store.playerID(), store.siteTheme()))
        assertEquals("fid-1", store.firebaseID())
        assertEquals(NotificationStatus.Rejected, store.notificationStatus())
        assertEquals("1.0.31", store.ratedVersion())
        assertEquals(4, store.launchCount())
    }
}
