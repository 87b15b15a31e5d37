/*
 * Tests view-model behaviour through the running app. A malformed host change changes nothing, and
 * a resume within the hour skips the login. On a resume the stored notification status is synced
 * to the server, but only when it is not Pending. A token registration is stored only when the
 * server answers 200. Results come from the view model's state, the stub server's records and the
 * persisted preferences.
 */
package com.zallato.geneva.common

import android.Manifest
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.zallato.geneva.AppTestBase
import com.zallato.geneva.SITE
import com.zallato.geneva.messaging.NotificationStatus
import com.zallato.geneva.stubs.FlagshipServer
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GenevaViewModelTest : AppTestBase() {
    /**
     * A getter, so every use creates a new PreferenceStore.
     */
    private val store get() = PreferenceStore()

    @Test
    fun setHostWithBadJsonKeepsTheHostAndTheStage() {
        startLoggedIn()
        // The JSON stops mid-object and cannot parse, so the host, the stage and the single login
        // must all stay as they were.
        host.callPage("$SITE/", "setHostname", """{"subdomain":"dev.","domain":""")
        assertEquals("www.trivia-host.example" to StartupStages.READY, state.currentHost to state.startupStage)
        assertEquals(1, requests("login").size)
    }

    @Test
    fun resumingWithinTheHourDoesNotLogInAgain() {
        startLoggedIn()
        // 59 minutes stays under the hour, so there is no second login and the launch count
        // remains 1.
        pauseFor(Duration.ofMinutes(59))
        host.idleFor(Duration.ofSeconds(2))
        assertEquals(1 to StartupStages.READY, requests("login").size to state.startupStage)
        assertEquals(1, runBlocking { store.launchCount() })
    }

    @Test
    fun aResumeSyncsAStoredStatusUnlikeTheSystemsButNeverAPendingOne() {
        startLoggedIn()
        pauseFor(Duration.ofMinutes(61))
        host.waitFor("the second login") { requests("login").size == 2 && state.startupStage == StartupStages.READY }
        assertEquals(0, requests("fcm").size) // Pending is never synced

        // Stores Rejected while the system now holds the permission, so the stored status and the
        // system's answer differ.
        runBlocking { store.setNotificationStatus(NotificationStatus.Rejected) }
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.scenario.recreate() // the app sees the system's answer when its screen is made again
        pauseFor(Duration.ofMinutes(61))
        // The next resume past the hour syncs the status: it becomes Allowed and the server
        // records authorized.
        host.waitFor("the sync") { runBlocking { store.notificationStatus() } == NotificationStatus.Allowed }
        assertEquals("authorized", FlagshipServer.fcmRegistrations.values.single().status)
    }

    @Test
    fun aTokenRegistrationIsStoredOnlyWhenTheServerAnswers200() {
        val sporid = startLoggedIn()
        fun register(status: NotificationStatus) {
            // Runs the call in the view model's scope, and waitFor drives the app until the job
            // completes.
            val call = viewModel.viewModelScope.launch { viewModel.registerNotificationToken(status) }
            host.waitFor("the registration") { call.isCompleted }
        }

        // Without cookies the server answers 401, and once it is stopped there is no answer at
        // all; neither call stores Allowed, so the status stays Pending.
        clearUserCookies("www.trivia-host.example")
        register(NotificationStatus.Allowed) // answered 401
        FlagshipServer.stop()
        try { register(NotificationStatus.Allowed) } finally { FlagshipServer.start() } // not answered
        assertEquals(NotificationStatus.Pending, runBlocking { store.notificationStatus() })

        // Restoring the web cookie lets the next call succeed, and only then is Rejected stored.
        setWebCookie("www.trivia-host.example", sporid)
        register(NotificationStatus.Rejected)
        assertEquals(NotificationStatus.Rejected, runBlocking { store.notificationStatus() })
    }
}
