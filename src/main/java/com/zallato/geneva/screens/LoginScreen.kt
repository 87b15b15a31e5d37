/*
 * Shows a login web page from the given host in a WebView and fades it in once loaded, with a
 * looping Lottie animation on top while it loads. The page talks to the app through a JavaScript
 * interface. A login event passes its data to onLoginComplete, and a Google login event starts
 * Google sign-in if Play services are available. The sign-in result comes back through an
 * activity-result launcher, which logs an analytics event and passes the token, name and photo
 * into the page with ZallatoWeb.continueWithGoogle, using the WebView saved when it was created.
 * Failures go to onLoginFailed as a localized message, and links the client reports as external
 * open through the platform URI handler.
 */
package com.zallato.geneva.screens

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.zallato.geneva.R
import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.common.ZallatoWebViewClient
import com.zallato.geneva.common.WebEventType
import com.zallato.geneva.common.customUserAgent
import com.zallato.geneva.common.googleSignInClassic
import com.zallato.geneva.common.setSpuidCookie
import com.zallato.geneva.common.webHeaders
import com.zallato.geneva.ui.theme.PurpleSplashBackground
import org.json.JSONObject

/**
 * Tag for most of this screen's log lines; the classic sign-in flow logs under "GoogleSignIn"
 * instead.
 */
private const val TAG = "LoginScreen"

@Composable
fun AppLogin(
    useHost: String,
    isDark: Boolean,
    onLoginComplete: (String) -> Unit,
    onLoginFailed: (String) -> Unit,
    onWebEvent: (WebEventType, String) -> Unit
) {
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // The splash URL is built the same way when the background is chosen below, so both strings
    // must change together.
    val state =
        rememberWebViewState("https://$useHost/app/splash.php", webHeaders())

    // The client is remembered so recomposition does not replace it; its openUri lambda keeps the
    // uriHandler from the first composition.
    val client = remember {
        ZallatoWebViewClient(onWebEvent, onExternalLink = { uri ->
            Log.d(TAG, "Got a non local link on during login - $uri")
            uriHandler.openUri(uri.toString())
        })
    }

    // The page is fully transparent while loading and fades up to opaque when loading ends, so the
    // loading animation shows alone until the page is ready.
    val alpha by animateFloatAsState(
        targetValue = if (state.isLoading)
            0f
        else
            1f
    )

    val globeComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.zallato_rocket_loader_v3))

    // The splash page may already be fully loaded when the WebView is created, so
    // state.isLoading alone can't pick the background; the current url is checked too.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // For example, once the user leaves the splash page and the next page finishes loading, the
    // url no longer matches, so the background is black in dark mode and white otherwise.
    val background = if (webView?.url == "https://$useHost/app/splash.php" && !state.isLoading) {
        PurpleSplashBackground
    } else if (isDark) {
        Color.Black
    } else {
        Color.White
    }

    // This launcher handles only RESULT_OK with non-null data; any other result is dropped without
    // a callback.
    rememberLauncherForActivityResult(contract = ActivityResultContracts.StartIntentSenderForResult(),
        onResult = { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                activityResult.data?.let {
                    val oneTapClient = Identity.getSignInClient(context)
                    val credential = oneTapClient.getSignInCredentialFromIntent(it)
                    val idToken = credential.googleIdToken
                    val name = credential.displayName
                    val imageUrl = credential.profilePictureUri
                    Log.d(
                        TAG,
                        "Got Google Info -- token: **** name: $name, profile image: $imageUrl"
                    )

                    val bundle = Bundle()
                    bundle.putString("method", "google")
                    bundle.putLong("success", 1)
                    AppConfig.firebaseAnalytics.logEvent("login", bundle)

                    // JSONObject.quote escapes each value and wraps it in double quotes so it is a
                    // valid JavaScript string. A null value first goes through toString and
                    // becomes the text "null", so the page gets the string "null" rather than
                    // JavaScript null. Nothing runs if onCreated has not yet stored the WebView.
                    webView?.evaluateJavascript(
                        "ZallatoWeb.continueWithGoogle({"
                        + "user: {"
                        + "token: ${JSONObject.quote(idToken.toString())}, "
                        + "name: ${JSONObject.quote(name.toString())}, "
                        + "image: ${JSONObject.quote(imageUrl.toString())}"
                        + " }});"
                    ) {
                        Log.d(TAG, "ZallatoWeb.continueWithGoogle result: $it")
                    }
                }
            }
        })

    // googleSignInClassic starts this launcher when the page sends a Google login event; the
    // result intent is the classic Google sign-in account.
    val legacyGoogleSignInLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult(),
            onResult = { activityResult ->
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    activityResult.data?.let {
                        // Both listeners sit on the same task. The failure listener reports the
                        // error, and the complete listener runs in both cases but acts only when
                        // the task succeeded, so a failure is not reported twice.
                        GoogleSignIn.getSignedInAccountFromIntent(it).addOnFailureListener { ex ->
                            val apiException = ex as? ApiException
                            val message = ex.localizedMessage
                            val code = apiException?.statusCode
                            val msg = apiException?.localizedMessage
                            Log.d("GoogleSignIn", "Google Sign In failure - $message, $code, $msg")

                            val bundle = Bundle()
                            bundle.putString("method", "google")
                            bundle.putLong("success", 0)
                            AppConfig.firebaseAnalytics.logEvent("login", bundle)

                            // The status code falls back to 0 when the exception is not an
                            // ApiException, so the message still formats.
                            val errorMessage = context.getString(
                                R.string.google_sign_in_error, apiException?.statusCode ?: 0
                            )

                            onLoginFailed(errorMessage)
                        }.addOnCompleteListener { task ->
                            Log.d("GoogleSignIn", "Google Sign in launch - ${task.isSuccessful} - ${task.isComplete} - ${task.isCanceled}")
                            // task.result is read only after success; inside run, displayName,
                            // photoUrl and idToken refer to the signed-in account.
                            if (task.isSuccessful) task.result.run {
                                Log.d(
                                    "GoogleSignIn",
                                    "Got Google Info -- token: **** name: $displayName, profile image: $photoUrl"
                                )
                                // toString turns a missing name or photo URL into the text "null"
                                // before it is quoted for the page.
                                val name = this.displayName.toString()
                                val imageUrl = this.photoUrl.toString()
                                // The stored Google account name is updated before the page is
                                // told about the sign-in.
                                AppConfig.updateGoogleAccount(name)

                                val bundle = Bundle()
                                bundle.putString("method", "google")
                                bundle.putLong("success", 1)
                                AppConfig.firebaseAnalytics.logEvent("login", bundle)

                                webView?.evaluateJavascript(
                                    "ZallatoWeb.continueWithGoogle({"
                                        + "user: {"
                                        + "token: ${JSONObject.quote(idToken.toString())}, "
                                        + "name: ${JSONObject.quote(name)}, "
                                        + "image: ${JSONObject.quote(imageUrl)}"
                                        + " }});"
                                ) {
                                    Log.d(
                                        TAG, "ZallatoWeb.continueWithGoogle result: $it",
                                    )
                                }
                            }
                        }
                    }
                }
            })


    // The Box centers the loading animation over the WebView.
    Box(
        contentAlignment = Alignment.Center, modifier = Modifier
    ) {
        // The page talks to the app through the "ZallatoAppMessage" object added here. Renaming it
        // breaks the page's calls. JavaScript and DOM storage are switched on here because the
        // login page relies on them.
        WebView(state = state, modifier = Modifier
            .background(background)
            .windowInsetsPadding(WindowInsets.systemBars)
            .fillMaxSize()
            .alpha(alpha), captureBackPresses = true, onCreated = {
            webView = it
            it.clipToOutline = true
            it.settings.javaScriptEnabled = true
            it.settings.domStorageEnabled = true
            it.settings.databaseEnabled = true
            it.settings.userAgentString = it.customUserAgent()

            it.addJavascriptInterface(LoginCallbacksWeb { callbackType, data ->
                Log.d(TAG, "Login, got web event callback: $callbackType")
                // The page supplies both callbackType and data; only the login event forwards its
                // data out of this screen.
                when (callbackType) {
                    WebEventType.LOGIN_EVENT -> {
                        onLoginComplete(data)
                    }
                    WebEventType.GOOGLE_LOGIN_EVENT -> {
                        val googleApi = GoogleApiAvailability()
                        // Any status other than SUCCESS, such as missing or out-of-date Play
                        // services, shows the not-supported message instead of starting sign-in.
                        if (googleApi.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                            googleSignInClassic(context, legacyGoogleSignInLauncher)
                        } else {
                            val errorMessage = context.getString(R.string.google_not_supported)
                            onLoginFailed(errorMessage)
                        }
                    }
                    else -> {
                        // Somehow we got an event we don't know about
                        Log.w(TAG, "Unhandled login event type: $callbackType")
                    }
                }
            }, "ZallatoAppMessage")
            setSpuidCookie(useHost, AppConfig.firebaseID.id)
        }, client = client)
        // Visibility follows state.isLoading, the same flag that drives the WebView alpha, so the
        // animation fades out as the page fades in.
        AnimatedVisibility(visible = state.isLoading,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The animation loops until loading ends and the exit fade removes it.
            LottieAnimation(globeComposition, iterations = LottieConstants.IterateForever)
        }
    }
}
