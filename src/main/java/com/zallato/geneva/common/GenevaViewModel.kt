/*
 * Holds the screen's whole state as one immutable GenevaUIState in a StateFlow and moves it
 * through startup stages as login, product and notification calls to FlagshipNetwork return.
 * Construction sets the service host, registers a connectivity callback and starts userDataInit.
 * onPause stamps lastPaused, and onResume reads it to decide whether to run the login flow again
 * after more than an hour away. Setters called with JSON strings parse them with Gson and merge
 * the result into state. The ad, top bar, theme and link methods only change fields that the UI
 * observes. Lasting values go through PreferenceStore, and cookies for currentHost are kept in
 * step with the stored player ID and web cookie.
 */
package com.zallato.geneva.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zallato.geneva.BuildConfig
import com.zallato.geneva.api.FlagshipNetwork
import com.zallato.geneva.data.AppLink
import com.zallato.geneva.data.NetworkResult
import com.zallato.geneva.data.PurchaseResponse
import com.zallato.geneva.data.RemoteLog
import com.zallato.geneva.findActivity
import com.zallato.geneva.messaging.NotificationStatus
import com.zallato.geneva.ui.TopBarItem
import com.zallato.geneva.ui.createInterstitialPrebid
import com.zallato.geneva.ui.createRewardedAdPrebid
import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val TAG = "GenevaViewModel"

class GenevaViewModel: ViewModel() {

    private val preferenceStore = PreferenceStore()

    /**
     * Every change goes through update with copy. MutableStateFlow.update retries until its
     * compare-and-set succeeds, so writes from callbacks and coroutines that overlap are not lost.
     */
    internal val _uiState = MutableStateFlow(GenevaUIState())
    val uiState: StateFlow<GenevaUIState> = _uiState.asStateFlow()

    companion object {
        const val NETWORK_AVAILABLE = "available"
        const val NETWORK_CHANGING = "changing"
        const val NETWORK_LOST = "lost"
    }

    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {

        // Only networkMessage changes here. startupStage is read for the log and left as it is.
        override fun onAvailable(network: Network) {
            val stage = _uiState.value.startupStage
            Log.d(TAG, "Have network $network, startup stage - $stage")
            _uiState.update { it.copy(networkMessage = NETWORK_AVAILABLE) }
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "network callback: onLost - $network")
            // A lost network is reported as "changing", not NETWORK_LOST. What follows is left to
            // networkLostReset.
            _uiState.update { it.copy(networkMessage = NETWORK_CHANGING) }
            // Launched in viewModelScope because networkLostReset suspends, so the work is
            // cancelled when the view model is cleared.
            viewModelScope.launch {
                networkLostReset()
            }
        }

    }

    init {
        // Must run before userDataInit so that its product and login requests, and the cookies it
        // sets, use currentHost.
        FlagshipNetwork.setServiceHost(_uiState.value.currentHost)

        AppConfig.registerNetworkCallback(networkCallback)
        userDataInit()
    }

    fun onResume(notificationPermission: Boolean, context: Context) {
        fun computeTimePaused(): Long {
            // This only works in onResume, in onPause time paused is zero!
            val now = System.currentTimeMillis()
            val currentState = uiState.value
            // Integer division truncates, so 999 ms reads as 0 s. Example: lastPaused 1,000,000
            // and now 4,601,000 give 3601, which is over 3600 and triggers the login flow again.
            // If lastPaused is later than now, the result is negative, and that is the only case
            // that reaches the ad preload branch.
            return (now - currentState.lastPaused) / 1000
        }

        val timePaused = computeTimePaused()
        Log.d(TAG, "onResume prebid ********************** ${_uiState.value.startupStage}, notifications allowed: $notificationPermission, time paused $timePaused")


        val currentState = uiState.value
        if(currentState.playerID != "" && timePaused > 3600) {
            Log.d(TAG, "onResume, time paused - $timePaused")
            AppConfig.firebaseAnalytics.logEvent("app_open", null)
            // Dismisses any interstitial and drops back to CHECKING_NETWORK before logging in
            // again, and counts the resume as a new launch.
            _uiState.update { it.copy(interstitialAd = false, startupStage = StartupStages.CHECKING_NETWORK, launchCount = _uiState.value.launchCount + 1) }

            viewModelScope.launch {
                preferenceStore.setLaunchCount(_uiState.value.launchCount)
                Log.d(TAG, "onResume - Launch count: ${_uiState.value.launchCount}, rated version: ${_uiState.value.ratedVersion}")

                // On failure userDataUpdate has already set LOGIN_USER. On success it leaves the
                // stage alone, so the stage stays at CHECKING_NETWORK until READY is set after the
                // product, notification and 1.5 s delay steps.
                if (userDataUpdate()) {
                    // We have successfully logged in, get FCM token and products
                    availableProducts()
                    syncNotificationStatus(notificationPermission)
                    delay(1500)
                    _uiState.update { it.copy(startupStage = StartupStages.READY) }
                }

            }
        } else if(timePaused < 0) {
            // Preloads the interstitial 7 s after resume and the rewarded ad 3 s after that. Each
            // callback clears its own flag through the close methods.
            viewModelScope.launch {
                delay(7000)
                val playerID = _uiState.value.playerID
                Log.d(TAG, "prebid ready to preload interstitial ad - $playerID")
                val activity = context.findActivity()
                createInterstitialPrebid(activity) {
                    Log.d(TAG, "Prebid callback to close interstitial ad")
                    closeInterstitialAd()
                }

                delay(3000)
                Log.d(TAG, "Ready to preload rewarded ad - $playerID")
                createRewardedAdPrebid(activity) { amount ->
                    Log.d(TAG, "Prebid callback to close rewarded ad - $amount")
                    closeRewardedAd(amount)
                }
            }
        }
    }

    fun onPause() {
        // Epoch milliseconds. Only the next onResume reads it.
        _uiState.update { it.copy(lastPaused = System.currentTimeMillis()) }
        Log.d(TAG, "onPause **********************  time paused - ${_uiState.value.lastPaused}")
    }

    fun getObfuscatedHost(): String {
        // MessageDigest.getInstance returns a new digest for each call, so calls share no state.
        // The same currentHost always gives the same 20-byte SHA-1 result, taken over the UTF-8
        // bytes of the host.
        val digest = MessageDigest.getInstance("SHA-1")
        return digest.digest(_uiState.value.currentHost.toByteArray()).toHex()
    }

    fun showInterstitialAd() {
        Log.d(TAG, "show interstitial ad")
        _uiState.update { it.copy(interstitialAd = true) }
    }

    fun closeInterstitialAd() {
        // Clearing sets both flags to false, so this also dismisses a rewarded ad. When neither is
        // shown, the call does nothing.
        if(uiState.value.interstitialAd || uiState.value.rewardedAd) {
            Log.d(TAG, "close interstitial ad")
            _uiState.update { it.copy(interstitialAd = false, rewardedAd = false) }
        }
    }

    fun showRewardedAd() {
        Log.d(TAG, "show AppLovin rewarded ad")
        _uiState.update { it.copy(rewardedAd = true) }
    }

    fun closeRewardedAd(userRewarded: Boolean) {
        // florinResponse is "award" only when the user earned the reward. awardedFlorins resets it
        // to empty once it has been handled.
        val rewardMsg = if(userRewarded) "award" else ""
        Log.d(TAG, "close AppLovin rewarded ad - $userRewarded, $rewardMsg")
        _uiState.update { it.copy(rewardedAd = false, florinResponse = rewardMsg) }
    }

    fun awardedFlorins() {
        Log.d(TAG, "AppLovin awardedFlorins complete")
        _uiState.update { it.copy(florinResponse = "") }
    }

    fun checkNetwork() {
        viewModelScope.launch {
            val currentState = _uiState.value
            // Already available means there is nothing to probe.
            if(currentState.networkMessage == NETWORK_AVAILABLE) return@launch

            // The product request serves as the connectivity probe. On failure networkMessage
            // keeps its value, and startupStage is never changed here.
            if(availableProducts()) {
                _uiState.update { it.copy(networkMessage = NETWORK_AVAILABLE) }
            }
        }
    }

    private suspend fun clearUserLogin() {
        preferenceStore.clearUserLogin()
        clearUserCookies(_uiState.value.currentHost)
    }

    /**
     * Success copies the profile fields, stores the theme, logs a login event with success 1 and
     * returns true without touching startupStage. Error clears the login, sets LOGIN_USER and
     * returns false without an analytics event. ErrorCode clears the login and falls through to
     * the shared tail below, which sets LOGIN_USER and logs success 0.
     */
    private suspend fun userDataUpdate(): Boolean {
        val loginResult = FlagshipNetwork.loginUser()
        when(loginResult) {
            is NetworkResult.Success -> {
                Log.d(TAG, "login success: ${loginResult.data}")
                val data = loginResult.data
                _uiState.update {
                    it.copy(
                        dailyStreak = data.dailyStreak,
                        playsToday = data.playsToday,
                        userFlairURL = data.userFlairURL,
                        userIconURL = data.userIconURL,
                        unreadMessageCount = data.unreadCount,
                        isSiteInDarkTheme = (data.themeName == "theme-dark"),
                        orangeMembership = data.hasActiveMembership
                    )
                }
                preferenceStore.setSiteTheme(data.themeName)
                val bundle = Bundle()
                bundle.putString("method", "email")
                bundle.putLong("success", 1)
                AppConfig.firebaseAnalytics.logEvent("login", bundle)
                return true
            }
            is NetworkResult.Error -> {
                Log.d(TAG, "login network exception ${loginResult.exception.localizedMessage}")
                clearUserLogin()
                _uiState.update { it.copy(startupStage = StartupStages.LOGIN_USER) }
                return false
            }
            is NetworkResult.ErrorCode -> {
                Log.d(TAG, "login error code ${loginResult.code}")
                clearUserLogin()
            }
        }

        _uiState.update { it.copy(startupStage = StartupStages.LOGIN_USER) }
        val bundle = Bundle()
        bundle.putLong("success", 0)
        AppConfig.firebaseAnalytics.logEvent("login", bundle)
        return false
    }

    /**
     * True only on Success. On failure appStoreProductIDs keeps its previous list.
     */
    private suspend fun availableProducts(): Boolean {
        var result = true
        val productIDs = FlagshipNetwork.appStoreProducts()
        when (productIDs) {
            is NetworkResult.Success -> {
                Log.d(TAG, "app store products response: ${productIDs.data.productIDs}")
                _uiState.update { it.copy(appStoreProductIDs = productIDs.data.productIDs) }
            }
            is NetworkResult.Error -> {
                result= false
                Log.d(TAG, "Got a network exception: ${productIDs.exception.localizedMessage}")
            }
            is NetworkResult.ErrorCode -> {
                result = false
                Log.d(TAG, "Got error code response: ${productIDs.code}")
            }
        }
        return result
    }

    /**
     * A token is sent only when the OS permission disagrees with the stored status, so repeated
     * resumes make no request. Example: stored Rejected with isAllowed true registers Allowed.
     * Stored Allowed with isAllowed true does nothing.
     */
    private suspend fun syncNotificationStatus(isAllowed: Boolean) {
        val status = preferenceStore.notificationStatus()
        Log.d(TAG, "syncNotificationStatus: ${status.status}, $isAllowed")

        if(status==NotificationStatus.Pending) {

            // Status is still pending, nothing to sync.

        } else if(isAllowed) {

            if(status!=NotificationStatus.Allowed)
                registerNotificationToken(NotificationStatus.Allowed)

        } else {

            if(status!=NotificationStatus.Rejected)
                registerNotificationToken(NotificationStatus.Rejected)
        }
    }

    /**
     * The token is fetched first, then sent with the status string. The stored status changes only
     * in the branches that write it, so after a network exception the old status remains and the
     * next sync tries again.
     */
    internal suspend fun registerNotificationToken(status: NotificationStatus) {
        Log.d(TAG, "registerNotificationToken: ${status.status}")

        val token =  AppConfig.getFirebaseMessageToken()
        val result = FlagshipNetwork.fcmToken(token, status.status)
        when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "FCM token registered: ${result.data}")
                preferenceStore.setNotificationStatus(status)
            }
            is NetworkResult.Error -> {
                Log.d(TAG, "FCM - Got a network exception: ${result.exception.localizedMessage}")
            }
            is NetworkResult.ErrorCode -> {
                Log.d(TAG, "FCM - Got error code response: ${result.code}")
                if(result.code==200) {
                    // Whether token is registered or actually unregistered, update status locally.
                    preferenceStore.setNotificationStatus(status)
                }
            }
        }
    }

    // Called on init
    private fun userDataInit() {
        viewModelScope.launch {
            // The count is increased and saved before any network work, so it counts launches even
            // when login later fails.
            val launchCount = preferenceStore.launchCount() + 1
            val ratedVersion = preferenceStore.ratedVersion()
            Log.d(TAG, "userDataInit - Launch count: $launchCount, rated version: $ratedVersion")
            preferenceStore.setLaunchCount(launchCount)
            var siteTheme = preferenceStore.siteTheme()
            _uiState.update { it.copy(ratedVersion = ratedVersion, launchCount = launchCount, isSiteInDarkTheme = (siteTheme=="theme-dark")) }

            var firebaseID = preferenceStore.firebaseID()
            // Each stored value that is not empty is pushed into cookies for currentHost and into
            // state, one at a time.
            if(firebaseID != "") {
                Log.d(TAG, "Have firebase id: $firebaseID")
                setSpuidCookie(_uiState.value.currentHost, firebaseID)
                _uiState.update { it.copy(firebaseID = firebaseID) }
            }

            val playerID = preferenceStore.playerID()
            if(playerID != "") {
                Log.d(TAG, "Have player id: $playerID")
                setPlayerCookie(_uiState.value.currentHost, playerID)
                _uiState.update { it.copy(playerID = playerID) }
            }

            val webCookie = preferenceStore.webCookie()
            if(webCookie != "") {
                Log.d(TAG, "Have web cookie")
                setWebCookie(_uiState.value.currentHost, webCookie)
                _uiState.update { it.copy(webCookie = webCookie) }
            }

            // Missing either the player ID or the web cookie clears both from storage and cookies,
            // so a half-stored login is never kept.
            if(playerID == "" || webCookie == "") {
                clearUserLogin() // Make sure cookie and player ID are cleared
            }

            // Check for network connection, if we have products then init startup stage to validate network
            if(availableProducts()) {

                // A stored player ID leads to VALIDATING_USER while the login request runs.
                // Without one, the user is sent straight to LOGIN_USER.
                _uiState.update { it.copy(startupStage = if(playerID != "") StartupStages.VALIDATING_USER else StartupStages.LOGIN_USER) }

                if(playerID != "") {
                    if(userDataUpdate()) {
                        // We have successfully logged in, get FCM token.
                        var notificationStatus = preferenceStore.notificationStatus()
                        // Sends the stored status as it is, even Pending, which
                        // syncNotificationStatus would skip.
                        registerNotificationToken(notificationStatus)
                        _uiState.update { it.copy(startupStage = StartupStages.READY) }
                    }
                }

            } else {
                // Product request failed, stay in the network check stage.
                _uiState.update { it.copy(startupStage = StartupStages.CHECKING_NETWORK) }
            }
        }
    }

    /**
     * Writes launchCount + 1 to the store only. uiState.launchCount keeps its value.
     */
    fun incrementLaunchCount() {
        viewModelScope.launch {
            val launchCount = _uiState.value.launchCount + 1
            preferenceStore.setLaunchCount(launchCount)
        }
    }

    fun setRatedVersion() {
        viewModelScope.launch {
            preferenceStore.setRatedVersion()
            // Records the running build's VERSION_NAME as the rated version once the store write
            // has finished.
            _uiState.update { it.copy(ratedVersion = BuildConfig.VERSION_NAME) }
        }
    }

    fun notificationsAllowed(allow: Boolean) {
        viewModelScope.launch {
            notificationsAllowedUpdate(allow)
        }
    }

    fun updatePlayStreak(playsToday: Int, dailyStreak: Int, showTimeout: Int) {
        Log.d(TAG, "updatePlayStreak - playsToday: $playsToday, dailyStreak: $dailyStreak, showTimeout: $showTimeout")
        _uiState.update { it.copy(playsToday = playsToday, dailyStreak = dailyStreak) }

        // The analytics event fires only for a positive showTimeout. Zero or less updates the
        // counters silently.
        if(showTimeout > 0) {
            val params = Bundle().apply {
                putInt("level", dailyStreak)
                putString("character", uiState.value.playerID)
            }
            AppConfig.firebaseAnalytics.logEvent("level_up", params)
        }
    }

    fun updateMessageCount(count: Int) {
        _uiState.update { it.copy(unreadMessageCount = count) }
    }

    fun topBarClicked(item: TopBarItem, closeDelay: Long = 0) {
        // A NONE item with a positive delay is deferred. PLAYSTREAK toggles the streak modal
        // instead of setting currentTopBarItem.
        if(item == TopBarItem.NONE && closeDelay > 0) {
            // topBarClickedReset suspends, so the delay runs in a coroutine and the caller returns
            // at once.
            viewModelScope.launch {
                topBarClickedReset(closeDelay, item)
            }
        } else {
            if(item == TopBarItem.PLAYSTREAK) {
                togglePlayStreakModal()
            } else {
                _uiState.update { it.copy(currentTopBarItem = item) }
            }
        }
    }

    fun togglePlayStreakModal() {
        _uiState.update { it.copy(streakModalToggle = !it.streakModalToggle) }
    }

    fun setTheme(themeName: String) {
        viewModelScope.launch {
            preferenceStore.setSiteTheme(themeName)
            _uiState.update { it.copy(isSiteInDarkTheme = (themeName == "theme-dark")) }
        }
    }

    fun setPurchaseState(state: String, productID: String) {
        val purchaseObj = PurchaseResponse(state, productID)
        val purchaseJson = Gson().toJson(purchaseObj)

        // StateFlow skips values equal to the current one, so repeating the same state and
        // productID emits nothing new.
        _uiState.update { it.copy(transactionState = purchaseJson) }
    }

    fun setAppLink(appLink: AppLink) {
        // appLink.linkData?.path: path extracted from uri
        // appLink.linkExtras?.getString("open_url"): path from "open_url" in custom payload
        val path: String = appLink.linkData?.path ?: appLink.linkExtras?.getString("open_url") ?: ""
        _uiState.update { it.copy(appLinkPath = path) }
    }

    fun clearAppLink() {
        _uiState.update { it.copy(appLinkPath = "") }
    }

    fun setCurrentHost(data: String) {
        try {
            val setHostData = Gson().fromJson(data, SetHostJS::class.java)
            // subdomain and domain are joined as they are, with no separator added, so any dot
            // must already be in the data. The stage returns to CHECKING_NETWORK while the login
            // for the new host runs.
            _uiState.update { it.copy(currentHost = setHostData.subdomain + setHostData.domain, startupStage = StartupStages.CHECKING_NETWORK) }
            FlagshipNetwork.setServiceHost(_uiState.value.currentHost)
            // Runs after FlagshipNetwork has the new host, so the cookies and login request use
            // it.
            loggedInUser(setHostData.sporid)
        } catch(e: Exception) {
            Log.e(TAG, "Failed to parse set host data - ${e.localizedMessage}")
        }
    }

    fun setUserData(data: String) {
        try {
            var userData = Gson().fromJson(data, UserDataJS::class.java)
            Log.d(TAG, "Setting user data: $userData")

            // A field that is null after parsing keeps its current value, so a payload carrying
            // only unreadCount changes just unreadMessageCount.
            var userIconURL = userData.userIconURL ?: _uiState.value.userIconURL
            var userFlairURL = userData.userFlairURL ?: _uiState.value.userFlairURL
            var playsToday = userData.playsToday ?: _uiState.value.playsToday
            var dailyStreak = userData.dailyStreak ?: _uiState.value.dailyStreak
            var unreadCount = userData.unreadCount ?: _uiState.value.unreadMessageCount
            var orangeMembership = userData.hasActiveMembership ?: _uiState.value.orangeMembership

            _uiState.update { it.copy(dailyStreak = dailyStreak, playsToday = playsToday, userFlairURL = userFlairURL, userIconURL = userIconURL, unreadMessageCount = unreadCount, orangeMembership = orangeMembership) }

        } catch(e: Exception) {
            Log.e(TAG, "Failed to parse user data json - ${e.localizedMessage}")
            // A new Throwable's top frame supplies this method's line number and file name for the
            // remote log, along with the raw data that failed to parse.
            AppConfig.remoteLogger.add(RemoteLog(Throwable().stackTrace[0].lineNumber, "setUserData", message = "${e.localizedMessage} - $data", filename = Throwable().stackTrace[0].fileName))
        }
    }

    fun loggedInUser(sporid: String) {
        val playerID = extractPlayerID(sporid)
        viewModelScope.launch {
            // Storage and cookies are written before the login request so that the request carries
            // them. If login fails, userDataUpdate clears them again.
            preferenceStore.setPlayerID(playerID)
            preferenceStore.setWebCookie(sporid)

            setPlayerCookie(_uiState.value.currentHost, playerID)
            setWebCookie(_uiState.value.currentHost, sporid)

            if(userDataUpdate()) {
                // State gets the new identity only after a successful login.
                _uiState.update { it.copy(webCookie = sporid, playerID = playerID, startupStage = StartupStages.READY) }
            }
        }
    }

    fun logoutUser() {
        viewModelScope.launch {
            clearUserLogin()
            // State is reset after storage and cookies are cleared, so the UI shows LOGIN_USER
            // only once nothing of the old login remains.
            _uiState.update { it.copy(webCookie = "", playerID = "", startupStage = StartupStages.LOGIN_USER) }
        }
    }

    fun quizEvent(eventType: WebEventType) {
        // Only START_QUIZ sets quizActive; every other event clears it.
        val start = when(eventType) {
            WebEventType.START_QUIZ -> true
            else -> false
        }
        _uiState.update { it.copy(quizActive = start) }
    }
}
