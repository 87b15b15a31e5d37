/*
 * Hosts the app's single activity and its whole Compose interface. onCreate hands the launching
 * intent to GenevaViewModel as an AppLink, sets the content, fetches the Firebase installation ID,
 * and runs the consent check that gates ad setup. ZallatoApp reads the view model's uiState; in
 * the READY stage it stacks the main scaffold, ad layer, dimming layer, network layer and three
 * sliding drawers, and in every other stage it shows the login screen. Web and drawer events come
 * back through lambdas into the view model, BillingHelper, navigation, sharing and review calls,
 * while state-keyed effects do the follow-up work.
 */
package com.zallato.geneva

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.gson.Gson
import com.zallato.geneva.billing.BillingHelper
import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.common.buildVersion
import com.zallato.geneva.common.DisplayTheme
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.common.googleSignOut
import com.zallato.geneva.common.isPermissionGranted
import com.zallato.geneva.common.PlayStreakJS
import com.zallato.geneva.common.setFirebaseID
import com.zallato.geneva.common.ShareTextJS
import com.zallato.geneva.common.StartupStages
import com.zallato.geneva.common.WebEventType
import com.zallato.geneva.data.AppLink
import com.zallato.geneva.data.RemoteLog
import com.zallato.geneva.drawers.LeftDrawer
import com.zallato.geneva.drawers.RightDrawer
import com.zallato.geneva.messaging.notificationChannelInit
import com.zallato.geneva.ui.LoginScaffold
import com.zallato.geneva.ui.NavItems
import com.zallato.geneva.ui.theme.GenevaTheme
import com.zallato.geneva.ui.TopBarItem
import com.zallato.geneva.ui.ZallatoScaffold
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag shared by the activity and by every top-level function here.
 */
private const val TAG = "MainActivity"

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before requestConsentInfoUpdate is called, and read again inside its
     * callbacks to check canRequestAds.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Activity-scoped view model, so the same instance survives configuration changes and is
     * passed down to all composables.
     */
    private val viewModel: GenevaViewModel by viewModels()

    override fun onCreate(bundle: Bundle?) {

        // Called before super.onCreate so the window draws behind the system bars from the first
        // frame; ZallatoApp later recolours those bars to match the site theme.
        enableEdgeToEdge()

        super.onCreate(bundle)

        // The ID arrives asynchronously, so the UI is not held back waiting for it.
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("Installations", "Installation ID: " + task.result)
                // Runs on the IO dispatcher inside lifecycleScope, so the work is cancelled if the
                // activity is destroyed before it ends.
                lifecycleScope.launch(Dispatchers.IO) {
                    setFirebaseID(task.result)
                }
            } else {
                Log.e("Installations", "Unable to get Installation ID")
            }
        }

        // The action, URI and extras of the launching intent are bundled into an AppLink;
        // ZallatoApp navigates to the resulting appLinkPath once startup reaches READY.
        val action = intent.action
        val data = intent.data
        val extras = getIntent().extras
        viewModel.setAppLink(AppLink(action, data, extras))

        setContent {

            GenevaTheme {

                Surface(
                    color = MaterialTheme.colorScheme.background
                ) {

                    // The BillingHelper is built and set up inside the content lambda, and the
                    // same instance is given to ZallatoApp for purchase, restore and product
                    // refresh calls.
                    val billingHelper = BillingHelper(this@MainActivity)
                    billingHelper.billingSetup(viewModel)

                    ZallatoApp(
                        billingHelper = billingHelper,
                        genevaViewModel = viewModel
                    )
                }
            }
        }

        // Debug settings are built with no test device or geography, so they leave the real
        // consent flow unchanged.
        val params = ConsentDebugSettings.Builder(this)
            .build()

        val consentRequestParameters = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(params)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // First refreshes consent status; only on success does the form load, and only after the
        // form closes is ad setup tried.
        consentInformation.requestConsentInfoUpdate(
            this,
            consentRequestParameters,
            {
                // Shows the consent form only when the platform says one is needed; the lambda
                // runs either way, with a non-null error only on failure.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError ->
                    // Consent gathering failed.
                    if (loadAndShowError != null) {
                        Log.d(TAG, loadAndShowError.message)
                    }
                    // Ads start only when consent allows ad requests, so a refused or failed
                    // consent leaves MobileAds uninitialised.
                    if (consentInformation.canRequestAds()) {
                        try {
                            // Initialisation reports its status asynchronously; the app is muted
                            // straight after so ads play without sound.
                            MobileAds.initialize(this) { initializationStatus ->
                                Log.d(TAG, "Google Mobile ads initialize complete - $initializationStatus")
                            }

                            // set the app to be muted
                            MobileAds.setAppMuted(true)
                        } catch (e: Exception) {
                            // The failure is reported three ways: logcat, an analytics event whose
                            // message is cut to 100 characters, and a remote log entry.
                            Log.e(TAG, "Exception initializing ads: ${e.localizedMessage}")
                            val bundle = Bundle()
                            bundle.putString("source", "ad_initialize")
                            bundle.putString("value", e.localizedMessage?.take(100) ?: "")
                            bundle.putLong("success", 0)
                            AppConfig.firebaseAnalytics.logEvent("zallato_exception", bundle)
                            // Throwable().stackTrace[0] is the frame where the Throwable is made,
                            // so the entry records this exact line and file.
                            AppConfig.remoteLogger.add(
                                RemoteLog(
                                    Throwable().stackTrace[0].lineNumber,
                                    "initialize mobileads",
                                    message = e.localizedMessage ?: "unknown exception",
                                    filename = Throwable().stackTrace[0].fileName
                                )
                            )
                        }
                    }
                }
            },
            { requestConsentError ->
                // Consent gathering failed.
                Log.d(TAG, requestConsentError.message)
            }
        )
    }

    /**
     * Runs each time the activity becomes visible, clearing every notification this app has
     * posted.
     */
    override fun onStart() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancelAll()
        super.onStart()
    }
}

/**
 * Walks down the chain of ContextWrapper base contexts until one is an Activity; if the chain ends
 * without one, error throws IllegalStateException.
 */
fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    error("no activity")
}

/**
 * Creates an empty, uniquely named JPEG file in the external cache directory.
 */
fun Context.createImageFile(): File {
    // Create an image file name
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    // createTempFile appends random digits between this prefix and ".jpg", so two calls in the
    // same second still get different names.
    val imageFileName = "JPEG_${timeStamp}_"
    // If externalCacheDir is null, File.createTempFile falls back to the system temporary
    // directory.
    return File.createTempFile(
        imageFileName, /* prefix */
        ".jpg", /* suffix */
        externalCacheDir /* directory */
    ).apply {
        Log.d(TAG, "createImageFile - $this")
    }
}

/**
 * Parses a play-streak JSON message from the web page and forwards its counts to the view model.
 */
fun playStreakEvent(genevaViewModel: GenevaViewModel, data: String) {
    try {
        // Any parse or field-access failure falls into the catch below, so a bad message is logged
        // and never crashes the UI.
        val playstreak = Gson().fromJson(data, PlayStreakJS::class.java)

        genevaViewModel.updatePlayStreak(playstreak.playsToday, playstreak.dailyStreak, playstreak.trigger)
        // A trigger above zero means a streak milestone was just hit; it is passed as the popup's
        // number with top bar item NONE, e.g. trigger 7 gives topBarClicked(NONE, 7).
        if (playstreak.trigger > 0) {
            // Just hit the play streak number, need to show the popup
            genevaViewModel.topBarClicked(TopBarItem.NONE, playstreak.trigger.toLong())
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to decode playstreak data - $data")
        AppConfig.remoteLogger.add(RemoteLog(Throwable().stackTrace[0].lineNumber, "playstreak", message = "${e.localizedMessage} - $data", filename = Throwable().stackTrace[0].fileName))
    }
}

/**
 * Root composable: reads uiState, wires lifecycle and state-keyed effects, and picks the login or
 * main layout by startupStage.
 */
@Composable
fun ZallatoApp(billingHelper: BillingHelper, genevaViewModel: GenevaViewModel, modifier: Modifier = Modifier) {
    // Both the State object and its delegated value are kept, because AdStateEffects and
    // ZallatoAppAnimatedContent take the State itself.
    val uiState = genevaViewModel.uiState.collectAsState()
    val appState by uiState
    val interactionSource = remember { MutableInteractionSource() }
    val navController = rememberNavController()

    val remoteLogger = AppConfig.remoteLogger

    // True for the three items that open a side drawer; it drives the dimming overlay behind them.
    val drawerVisible = when (appState.currentTopBarItem) {
        TopBarItem.NOTIFICATIONS, TopBarItem.PROFILE, TopBarItem.MORE -> true
        else -> false
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Starts at ON_ANY, which matches neither branch below, so no resume or pause work runs until
    // a real lifecycle event is seen.
    val latestLifecycleEvent = remember { mutableStateOf(Lifecycle.Event.ON_ANY) }
    val context = LocalContext.current
    // Throws if the context has no Activity; the activity is needed for window colours and the
    // review flow.
    val activity = context.findActivity()
    val configuration = LocalConfiguration.current // for drawer get screen width
    val uriHandler = LocalUriHandler.current
    val manager = remember { ReviewManagerFactory.create(context) }  // for app reviews
    var reviewInfo by remember { mutableStateOf<ReviewInfo?>(null) } // for app reviews
    var forceShowNotifications by remember { mutableStateOf(false) } // for notifications drawer
    // Slides the notifications drawer from one screen width to the right (e.g. 400dp) to 0dp over
    // 500ms; its flag turns true only when the slide ends fully open, and false when it ends
    // anywhere else.
    val notificationsOffset by animateDpAsState(
        targetValue = if (appState.currentTopBarItem == TopBarItem.NOTIFICATIONS) 0.dp else configuration.screenWidthDp.dp,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
        finishedListener = { value ->
            forceShowNotifications = (value == 0.dp)
        }
    )
    var forceShowProfile by remember { mutableStateOf(false) }
    val profileOffset by animateDpAsState(
        targetValue = if (appState.currentTopBarItem == TopBarItem.PROFILE) 0.dp else configuration.screenWidthDp.dp,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
        finishedListener = { value ->
            forceShowProfile = (value == 0.dp)
        }
    )
    var forceShowMore by remember { mutableStateOf(false) }
    // Uses a negative width, so this drawer slides in from the left edge although it is aligned
    // TopEnd like the others.
    val moreOffset by animateDpAsState(
        targetValue = if (appState.currentTopBarItem == TopBarItem.MORE) 0.dp else -configuration.screenWidthDp.dp,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
        finishedListener = { value ->
            forceShowMore = (value == 0.dp)
        }
    )
    // On Android 13 (TIRAMISU) and later, posting notifications needs a runtime permission; older
    // versions count as allowed. Computed once and then updated only by the launcher result.
    var notificationsAllowed by remember {
        mutableStateOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS) else true
        )
    }

    // The result updates both the local flag, used by the next authorization request, and the view
    // model.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = {
            Log.d(TAG, "Permission granted? - $it")
            notificationsAllowed = it
            genevaViewModel.notificationsAllowed(it)   // tell the viewmodel
        }
    )

    // Records every lifecycle event into composition state; the observer is removed when the
    // lifecycle changes or ZallatoApp leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            latestLifecycleEvent.value = event
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // The key is the remembered holder, which never changes, so each effect runs once each time
    // its branch enters composition, that is on each move into ON_RESUME or ON_PAUSE.
    if (latestLifecycleEvent.value == Lifecycle.Event.ON_RESUME) {
        LaunchedEffect(latestLifecycleEvent) {
            genevaViewModel.onResume(notificationsAllowed, context)
        }
    } else if (latestLifecycleEvent.value == Lifecycle.Event.ON_PAUSE) {
        LaunchedEffect(latestLifecycleEvent) {
            genevaViewModel.onPause()
        }
    }
    //
    //  Handle changes in billing state
    //
    LaunchedEffect(appState.startupStage, appState.appStoreProductIDs, appState.playerID) {
        // Products are refreshed only when all three conditions hold; the effect runs again
        // whenever the stage, product IDs or player ID change.
        if (appState.startupStage == StartupStages.READY && appState.appStoreProductIDs.isNotEmpty() && appState.playerID.isNotEmpty()) {
            Log.d(TAG, "Billing Updated product ids:  ${appState.appStoreProductIDs}, ${appState.playerID}")
            billingHelper.refreshProducts(appState.appStoreProductIDs)
        }
    }
    //
    //  Handle launching of app on ? url for ready startup state
    //
    LaunchedEffect(appState.startupStage, appState.appLinkPath) {

        // Waits for READY so the NavHost exists before navigating.
        if (appState.startupStage == StartupStages.READY && appState.appLinkPath.isNotEmpty()) {

            Log.d(TAG, "Navigate to app link ${appState.appLinkPath}")
            // navigate to path
            val endpoint = withContext(Dispatchers.IO) { URLEncoder.encode(appState.appLinkPath, "utf-8") }
            // launchSingleTop reuses a Home entry already on top instead of stacking a second one;
            // clearAppLink follows the navigation.
            navController.navigate("${NavItems.Home.route}?endpoint=${endpoint}") { launchSingleTop = true }
            genevaViewModel.clearAppLink()
        }
    }
    //
    //  Send any pending remote log messages
    //
    LaunchedEffect(remoteLogger.count()) {
        // The key is the count read during composition, so sending is tried only when a
        // recomposition sees a different count; send gets this effect's coroutine scope.
        val count = remoteLogger.count()
        if (count > 0) {
            Log.d(TAG, "Have remote log messages to send: ${count}")
            remoteLogger.send(this)
        }
    }
    //
    //  Handle request for in app review
    //
    LaunchedEffect(reviewInfo) {

        // reviewInfo is set by a successful REQUEST_RATING_EVENT request; copying it to a local
        // lets the compiler smart-cast it to non-null.
        val rf = reviewInfo
        if (rf != null) manager.launchReviewFlow(activity, rf)
    }

    //
    //  Update the status and navigation bar colours to match the site theme
    //
    SideEffect {
        // SideEffect runs after every successful recomposition, so the bars follow each change of
        // isSiteInDarkTheme.
        val window = activity.window
        if (window != null) {
            val isDark = appState.isSiteInDarkTheme

            // Black bars for a dark site and white for a light one; the light-appearance flags
            // below give dark icons on white.
            val theColor = if (isDark) Color.Black else Color.White
            window.statusBarColor = theColor.toArgb()
            window.navigationBarColor = theColor.toArgb()
            // Below Android 11 (R) the older systemUiVisibility flags are used; from R on,
            // WindowInsetsController is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.decorView.systemUiVisibility =
                    (if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) or
                        (if (isDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
            } else {

                val insetController = window.insetsController
                // The second argument is a mask, so each call changes only that one appearance
                // flag: the value is cleared for dark themes and set for light.
                insetController?.setSystemBarsAppearance(
                    if (isDark) 0
                    else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )

                insetController?.setSystemBarsAppearance(
                    if (isDark) 0
                    else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
        }
    }
    //
    //  Handle the different start up stages
    //
    Crossfade(targetState = appState.startupStage, animationSpec = tween(durationMillis = 250, easing = LinearEasing)) { stage ->

        when (stage) {

            // Children of this Box are drawn in order, so each later layer (ads, dimming, network,
            // drawers) sits above the scaffold and the layers before it.
            StartupStages.READY -> {
                Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                    // onWebEvent is the main dispatcher: each WebEventType is routed to billing,
                    // ads, the view model, permissions, sharing, links or reviews.
                    ZallatoScaffold(
                        genevaUIState = appState,
                        navController = navController,
                        onTopBarClicked = { topBarItem ->
                            Log.d(TAG, "ZallatoScaffold onTopBarClicked - $topBarItem")
                            genevaViewModel.topBarClicked(topBarItem)
                            genevaViewModel.closeInterstitialAd() // Close no matter what since it's top layer

                            val bundle = Bundle().apply {
                                putString(
                                    FirebaseAnalytics.Param.SCREEN_NAME,
                                    topBarItem.toString()
                                )
                                putString(
                                    FirebaseAnalytics.Param.SCREEN_CLASS,
                                    "top_navigation"
                                )
                            }
                            AppConfig.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
                        },
                        onBottomNavigation = { navItem ->

                            Log.d(TAG, "Selected bottom navigation: ${navItem.route}")
                            genevaViewModel.closeInterstitialAd() // Close no matter what since it's top layer

                            val bundle = Bundle().apply {
                                putString(
                                    FirebaseAnalytics.Param.SCREEN_NAME,
                                    navItem.route
                                )
                                putString(
                                    FirebaseAnalytics.Param.SCREEN_CLASS,
                                    "bottom_navigation"
                                )
                            }
                            AppConfig.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
                        },
                        onWebEvent = { eventType, data ->
                            Log.d(TAG, "web event from main screens - $eventType, $data")
                            when (eventType) {
                                WebEventType.RESTORE_PURCHASE_EVENT -> billingHelper.restorePurchases()
                                WebEventType.PURCHASE_EVENT -> {
                                    Log.d(TAG, "Purchase event with data $data")
                                    // The event data is passed unparsed as the product to buy,
                                    // together with the current player ID.
                                    billingHelper.purchaseProduct(data, appState.playerID)

                                }
                                WebEventType.SHOW_AD_EVENT -> genevaViewModel.showInterstitialAd()
                                WebEventType.SHOW_REWARD_AD_EVENT -> genevaViewModel.showRewardedAd()
                                WebEventType.FLORIN_AWARD_EVENT -> genevaViewModel.awardedFlorins()
                                // Parsing and error handling for this message are in
                                // playStreakEvent.
                                WebEventType.PLAY_STREAK_EVENT -> playStreakEvent(genevaViewModel, data)
                                WebEventType.REQUEST_NOTIFICATIONS_AUTHORIZATION -> {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                                        // Asks only while permission is missing; if already
                                        // granted it goes straight to channel setup.
                                        if (!notificationsAllowed) {
                                            Log.d(TAG, "Asking for notification permissions")
                                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                        } else {
                                            //
                                            //  Get the notifications set up
                                            //
                                            Log.d(TAG, "Notifications are already allowed")
                                            notificationChannelInit(context)
                                            genevaViewModel.notificationsAllowed(true)   // tell the viewmodel
                                        }
                                    } else {
                                        // Below Android 13 there is no runtime prompt, so the
                                        // channel is created and notifications are reported as
                                        // allowed.
                                        Log.d(TAG, "create notification channel to force permissions request")
                                        notificationChannelInit(context)
                                        genevaViewModel.notificationsAllowed(true)   // tell the viewmodel
                                    }
                                }
                                WebEventType.SHARE_EVENT -> {
                                    Log.d(TAG, "Will share text: $data")
                                    try {
                                        // Expects JSON with url and title; the url becomes the
                                        // shared text. On a parse failure nothing is shared and
                                        // only logcat records it.
                                        val share = Gson().fromJson(data, ShareTextJS::class.java)
                                        val sendIntent = Intent().apply {
                                            action = Intent.ACTION_SEND
                                            putExtra(Intent.EXTRA_TEXT, share.url)
                                            putExtra(Intent.EXTRA_TITLE, share.title)
                                            type = "text/plain"
                                        }
                                        // A chooser with a null title lets the user pick the
                                        // target app each time.
                                        val shareIntent = Intent.createChooser(sendIntent, null)
                                        context.startActivity(shareIntent)

                                    } catch (e: Exception) {
                                        Log.e(TAG, "Failed to decode share data - $data")
                                    }
                                }
                                WebEventType.EXTERNAL_LINK_EVENT -> {
                                    Log.d(TAG, "Will open url: $data")
                                    try {
                                        // Any failure to open the link is sent to the remote
                                        // logger instead of thrown.
                                        uriHandler.openUri(data)
                                    } catch (e: Exception) {
                                        AppConfig.remoteLogger.add(RemoteLog(Throwable().stackTrace[0].lineNumber, "external_link_event", message = "${e.localizedMessage} - $data", filename = Throwable().stackTrace[0].fileName))
                                    }
                                }
                                WebEventType.USER_DATA -> genevaViewModel.setUserData(data)
                                WebEventType.REQUEST_RATING_EVENT -> {

                                    // The request is async; on success reviewInfo is set, which
                                    // triggers the LaunchedEffect keyed on it to show the review
                                    // flow.
                                    manager.requestReviewFlow().addOnCompleteListener { request ->
                                        if (request.isSuccessful) {
                                            reviewInfo = request.result
                                            // Called only on a successful request, together with
                                            // an analytics event carrying the app's version name.
                                            genevaViewModel.setRatedVersion() // no need to keep asking
                                            val bundle = Bundle().apply { putString(FirebaseAnalytics.Param.VALUE, BuildConfig.VERSION_NAME) }
                                            AppConfig.firebaseAnalytics.logEvent("rating_event", bundle)
                                        }
                                    }
                                }
                                WebEventType.SET_HOST_EVENT -> genevaViewModel.setCurrentHost(data)
                                // The three events share quizEvent; only ROCKET_EVENT also closes
                                // any interstitial ad.
                                WebEventType.START_QUIZ,
                                WebEventType.END_QUIZ,
                                WebEventType.ROCKET_EVENT -> {
                                    genevaViewModel.quizEvent(eventType)
                                    if (eventType == WebEventType.ROCKET_EVENT) genevaViewModel.closeInterstitialAd()
                                }
                                else -> Log.i(TAG, "Unhandled web event: $eventType")
                            }
                        }
                    )
                    //
                    //  show the ad container if ad is active
                    //
                    AnimatedVisibility(
                        visible = (appState.interstitialAd || appState.rewardedAd),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // backdrop behind the ad, which shows the ad that was asked for
                        AdStateEffects(modifier, uiState)
                    }
                    //
                    //  Show any drawers
                    //
                    AnimatedVisibility(
                        visible = (drawerVisible),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // Shown while any drawer item is selected, behind the drawers, which are
                        // drawn after it.
                        DimmedClickableOverlay(modifier, interactionSource, genevaViewModel)
                    }
                    //
                    //  Display an error message if network is lost
                    //
                    AnimatedVisibility(
                        visible = (appState.networkMessage == GenevaViewModel.NETWORK_LOST),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // This is shown only when networkMessage is exactly "lost". It covers the
                        // whole screen, so touches do not reach the content below, and its Retry
                        // checks the network again.
                        ZallatoAppAnimatedContent(modifier, interactionSource, uiState, genevaViewModel)(this)
                    }
                    //
                    //  Display the left and right side drawers
                    //
                    LeftDrawer(
                        modifier.align(Alignment.TopEnd).offset(x = moreOffset),
                        appState.currentHost,
                        forceShowMore,
                        appState.isSiteInDarkTheme,
                        { eventType, data ->
                            Log.d(TAG, "More drawer event - $eventType with data $data")
                            // Any event from this drawer first clears the top bar selection, which
                            // slides the drawer shut, before the event is handled.
                            genevaViewModel.topBarClicked(TopBarItem.NONE)
                            when (eventType) {

                                WebEventType.EXTERNAL_LINK_EVENT -> {
                                    Log.d(TAG, "Will open url: $data")
                                    try {
                                        uriHandler.openUri(data)
                                    } catch (e: Exception) {
                                        AppConfig.remoteLogger.add(RemoteLog(Throwable().stackTrace[0].lineNumber, "external_link_event", message = "${e.localizedMessage} - $data", filename = Throwable().stackTrace[0].fileName))
                                    }
                                }
                                else -> Log.d(TAG, "Unhandled more drawer event: $eventType")
                            }
                        },
                        {
                            // This lambda gets the selected path and acts only while MORE is still
                            // the current item, so a tap made after the drawer has begun closing
                            // is ignored.
                            genevaViewModel.closeInterstitialAd() // Close no matter what since it's top layer

                            if (appState.currentTopBarItem == TopBarItem.MORE) {
                                Log.d(TAG, "More drawer item selected - $it")
                                // A timestamp query is appended before encoding so each selection
                                // gives a different endpoint, e.g. "a.php" becomes
                                // "a.php?ts=<millis>" and then "a.php%3Fts%3D<millis>".
                                val endpoint = URLEncoder.encode("$it?ts=${System.currentTimeMillis()}", "utf-8")
                                navController.navigate("${NavItems.Other.route}?endpoint=${endpoint}") { launchSingleTop = true }
                                genevaViewModel.topBarClicked(TopBarItem.NONE)
                            }
                        }
                    )
                    // Profile drawer: loads user.php with a build version query and slides in from
                    // the right.
                    RightDrawer(
                        modifier.align(Alignment.TopEnd).offset(x = profileOffset),
                        appState.currentHost,
                        forceShowProfile,
                        "user.php?v=${buildVersion(true)}",
                        appState.isSiteInDarkTheme,
                        { eventType, data ->
                            when (eventType) {
                                // Closes the drawer and logs the user out; a Google sign-out is
                                // also tried when a Google account is stored, with any error only
                                // logged.
                                WebEventType.LOGOUT_EVENT -> {
                                    genevaViewModel.topBarClicked(TopBarItem.NONE)
                                    genevaViewModel.logoutUser()
                                    if (AppConfig.googleAccount.isNotEmpty()) {
                                        googleSignOut(context) {
                                            Log.w(TAG, "Google sign out error $it")
                                        }
                                    }
                                }
                                WebEventType.THEME_EVENT -> {
                                    try {
                                        // Expects JSON with a className field; a bad payload is
                                        // logged and the theme stays unchanged.
                                        val theme = Gson().fromJson(data, DisplayTheme::class.java).className
                                        genevaViewModel.setTheme(theme)
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Failed to update display theme - ${e.localizedMessage}")
                                    }
                                }
                                else -> Log.d(TAG, "Unhandled profile drawer event: $eventType")
                            }
                        },
                        {
                            genevaViewModel.closeInterstitialAd() // Close no matter what since it's top layer

                            if (appState.currentTopBarItem == TopBarItem.PROFILE) {
                                Log.d(TAG, "Profile drawer item selected - $it")
                                val endpoint = URLEncoder.encode("$it?ts=${System.currentTimeMillis()}", "utf-8")
                                navController.navigate("${NavItems.Other.route}?endpoint=${endpoint}") { launchSingleTop = true }
                                genevaViewModel.topBarClicked(TopBarItem.NONE)
                            }
                        }
                    )
                    // Notifications drawer: the only event it acts on is USER_DATA; every other
                    // event is ignored.
                    RightDrawer(
                        modifier.align(Alignment.TopEnd).offset(x = notificationsOffset),
                        appState.currentHost,
                        forceShowNotifications,
                        "notifications.php",
                        appState.isSiteInDarkTheme,
                        { eventType, data ->
                            when (eventType) {
                                WebEventType.USER_DATA -> genevaViewModel.setUserData(data)
                                else -> Unit
                            }
                        },
                        {
                            genevaViewModel.closeInterstitialAd() // Close no matter what since it's top layer

                            if (appState.currentTopBarItem == TopBarItem.NOTIFICATIONS) {
                                Log.d(TAG, "Notification drawer item selected - $it")
                                // No timestamp is appended here, so the same link gives the same
                                // endpoint; repeated anchors are handled below.
                                val endpoint = URLEncoder.encode(it, "utf-8")
                                var forceLoad = false
                                val stateString = navController.currentBackStackEntry?.arguments?.getString("endpoint")

                                // Reload is forced when the link has a '#' and its part before '#'
                                // matches the current page's endpoint argument, e.g. "n.php#4"
                                // against "n.php#2".
                                if (it.contains('#') && it.substringBefore("#") == stateString?.substringBefore("#")) forceLoad = true
                                if (forceLoad) {
                                    // wipe out all of the entities on the current destination, ie, "Other" page
                                    Log.d(TAG, "same path")
                                    Log.d(TAG, "$stateString -> ${NavItems.Other.route}?endpoint=${endpoint}")
                                    // Popping the current destination, inclusive, removes it so
                                    // the next navigate creates a new entry instead of reusing the
                                    // top one.
                                    navController.popBackStack(navController.currentDestination!!.id, inclusive = true)
                                }
                                navController.navigate("${NavItems.Other.route}?endpoint=${endpoint}") { launchSingleTop = true }
                                genevaViewModel.topBarClicked(TopBarItem.NONE)
                            }
                        }
                    )
                }
            }
            else -> {

                // Every stage other than READY shows the login screen; its callback hands the
                // received ID to loggedInUser.
                LoginScaffold(modifier, appState, { sporid -> genevaViewModel.loggedInUser(sporid) })
            }
        }
    }

}
