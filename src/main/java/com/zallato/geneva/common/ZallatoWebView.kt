/*
 * Shows a web page in a Compose WebView, with a looping Lottie loader over it while the page
 * loads, and connects the page and the app in both directions. The page sends events out through
 * the ZallatoAppMessage JavaScript object and the two web clients, and all of them reach
 * onWebEvent. The app pushes values in by calling ZallatoWeb functions through evaluateJavascript
 * whenever the matching parameters change. When the page asks for a file, the chrome client stores
 * its callback and params and opens a picker popup, and the chosen path later answers that stored
 * callback.
 */
package com.zallato.geneva.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.accompanist.web.WebView
import com.google.accompanist.web.WebViewState
import com.zallato.geneva.R
import com.zallato.geneva.createImageFile
import com.zallato.geneva.ui.MediaPicked
import com.zallato.geneva.ui.MediaPickerPopup
import com.zallato.geneva.ui.theme.Orange50
import kotlinx.coroutines.delay

private const val TAG = "ZallatoWebView"

/**
 * Each of purchaseResponse, florinResponse, showStreakModal, launchCount and ratedVersion drives
 * its own effect below, and debounceLoading decides whether the loader follows isLoading at once
 * or only after a delay.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CommonWebView(
  webState: WebViewState,
  debounceLoading: Boolean,
  darkBackground: Boolean,
  launchCount: Int,
  ratedVersion: String,
  purchaseResponse: String,
  florinResponse: String,
  showStreakModal: Boolean,
  onWebEvent: (WebEventType, String) -> Unit
) {

  val context = LocalContext.current

  var showPickerPopup by remember { mutableStateOf(false) }
  // The page's pending file chooser callback and params, set by the chrome client and cleared
  // after most answers; every picker path ends by calling it with either URIs or null.
  var fpCallback: ValueCallback<Array<Uri>>? by remember { mutableStateOf(null) }
  var fcParams: WebChromeClient.FileChooserParams? by remember { mutableStateOf(null) }
  // Starts from the permission state at first composition and is updated by the permission result,
  // which lets the camera effect below start once access is granted.
  var cameraAllowed by remember { mutableStateOf(context.isPermissionGranted(Manifest.permission.CAMERA)) }
  val cameraPermissionLauncher =
    rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { hasPermission ->
      Log.d(TAG, "Camera permission granted - $hasPermission")
      cameraAllowed = hasPermission
      // A refusal answers the pending chooser with nothing, so the page can open it again.
      if (!hasPermission) {
        fpCallback?.onReceiveValue(null)
        fpCallback = null
        fcParams = null
      }
    }
  // Kept in state so that the TakePicture result can hand the page the same URI that was given to
  // the camera app to write into.
  var cameraImageUri by remember { mutableStateOf(Uri.EMPTY) }
  var useCamera by remember { mutableStateOf(false) }

  // Built once and kept across recompositions, so the WebView keeps one client instance; external
  // links become EXTERNAL_LINK_EVENT with the URI as text.
  val client = remember {
    ZallatoWebViewClient(
      onWebEvent,
      { uri ->
        Log.d(TAG, "External link to open: $uri")
        onWebEvent(WebEventType.EXTERNAL_LINK_EVENT, uri.toString())
      }
    )
  }

  // On success the page gets the single photo URI; a cancelled or failed capture answers null.
  val takePictureLauncher =
    rememberLauncherForActivityResult(contract = ActivityResultContracts.TakePicture()) { success ->
      if (success) {
        Log.d(TAG, "TakePicture result: $cameraImageUri - $success")
        fpCallback?.onReceiveValue(arrayOf(cameraImageUri))
      } else {
        fpCallback?.onReceiveValue(null)
      }
    }

  // The picker returns one URI, or null when the user backs out, and both cases close the pending
  // request.
  val mediaPickerLauncher =
    rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri ->
      Log.d(TAG, "User picked a photo - $uri")
      if (uri != null) {
        fpCallback?.onReceiveValue(arrayOf(uri))
      } else {
        fpCallback?.onReceiveValue(null)
      }
      fpCallback = null
      fcParams = null
    }

  // Only a RESULT_OK result whose intent carries a data string yields one URI; a cancel leaves
  // uris null, so the page receives null.
  val fileChooseLauncher =
    rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { activityResult ->
      Log.d(TAG, "onShowFileChooser result - $activityResult, $fpCallback")
      var uris: Array<Uri>? = null
      if (activityResult.resultCode == Activity.RESULT_OK) {
        val data: Intent? = activityResult.data
        if (activityResult.data != null) {
          val dataString = data?.dataString
          Log.d(TAG, "What about this: $dataString")
          dataString?.let { uris = arrayOf(Uri.parse(it)) }
        }
      }
      fpCallback?.onReceiveValue(uris)
      fpCallback = null
      fcParams = null
    }

  // Does not answer the page itself; it only stores the request and shows the popup, and the popup
  // choice decides who calls the callback.
  val chromeClient = remember {
    ZallatoChromeViewClient(onChooseEvent = { callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams? ->
      Log.d(TAG, "onShowFileChooser callback: $callback - $params")
      fpCallback = callback
      fcParams = params
      showPickerPopup = true
    })
  }

  // Starts true so that the loader covers the WebView before the first load state arrives.
  var debouncedLoading by remember { mutableStateOf(true) }

  // Web content stays hidden while the loader animation is showing
  val targetAlpha = if (debouncedLoading) 0f else 1f
  // Fades the page between 0 and 1 over 250 ms, the same length as the loader's fade-out, so the
  // two cross-fade.
  val globeAlpha: Float by animateFloatAsState(
    targetValue = targetAlpha,
    animationSpec = tween(durationMillis = 250)
  )

  val loadingComposition by rememberLottieComposition(spec = LottieCompositionSpec.RawRes(R.raw.zallato_rocket_loader_v3))

  // Set in onCreated; until then every evaluateJavascript call below is skipped by the safe call.
  var webView: WebView? by remember { mutableStateOf(null) }

  if (debounceLoading) {
    // A change in isLoading cancels the running effect and starts a new one, so the loader changes
    // only when the state has held for 850 ms. For example, a load that ends and restarts 300 ms
    // later keeps the loader showing throughout, because the value is read again after the delay.
    LaunchedEffect(webState.isLoading) {
      delay(850)
      debouncedLoading = webState.isLoading
    }
  } else {
    // Without debouncing, the loader follows the page state directly during composition.
    debouncedLoading = webState.isLoading
  }

  LaunchedEffect(purchaseResponse) {
    if (purchaseResponse.isNotEmpty()) {
      Log.d(TAG, "ZallatoWeb.purchaseResponse: $purchaseResponse")
      // The response is inserted into the script as it stands, so it must already be a valid
      // JavaScript expression, such as JSON; an empty value sends nothing.
      webView?.evaluateJavascript("ZallatoWeb.purchaseResponse($purchaseResponse);") { evaluateResult ->
        Log.d(TAG, "evaluate javascript result: $evaluateResult")
      }
    }
  }
  LaunchedEffect(florinResponse) {
    if (florinResponse.isNotEmpty()) {
      Log.d(TAG, "AppLovin florin response = $florinResponse")
      // Only a change to a non-empty value matters here; its content is logged but not passed to
      // the page, which is just told to reward the user before the host gets FLORIN_AWARD_EVENT.
      webView?.evaluateJavascript("ZallatoWeb.adDidRewardUser();") { evaluateResult ->
        Log.d(TAG, "AppLovin evaluate javascript result: $evaluateResult")
      }
      onWebEvent(WebEventType.FLORIN_AWARD_EVENT, "")
    }
  }
  // Runs on first composition and on every change, true or false alike, and each run toggles the
  // modal rather than setting it.
  LaunchedEffect(showStreakModal) {
    Log.d(TAG, "Streak Modal Triggered")
    webView?.evaluateJavascript("ZallatoWeb.toggleStreakModal();") { evaluateResult ->
      Log.d(TAG, "Toggle streak modal response: $evaluateResult")
    }
  }
  LaunchedEffect(launchCount, ratedVersion, webState.isLoading) {
    // Waits until the page has finished loading; the effect runs again when isLoading turns false.
    if (webState.isLoading) { return@LaunchedEffect }
    Log.d(TAG, "ZallatoWeb.setStorage, launch count $launchCount, last rated version $ratedVersion")
    // With launchCount 3 and ratedVersion 2.1 this runs ZallatoWeb.setStorage({appLaunchCount:3,
    // lastVersionReviewed:'2.1'}).
    webView?.evaluateJavascript("ZallatoWeb.setStorage({appLaunchCount:${launchCount}, lastVersionReviewed:\'${ratedVersion}\'})") { evaluateResult ->
      Log.d(TAG, "ZallatoWeb.setStorage result: $evaluateResult")
    }
  }
  LaunchedEffect(cameraAllowed, useCamera) {
    if (cameraAllowed && useCamera) {
      // Cleared before launching so that a later change to cameraAllowed does not open the camera
      // a second time.
      useCamera = false
      val cameraImageFile = context.createImageFile()
      // The authority must match the FileProvider declared for the app, or getUriForFile throws.
      cameraImageUri = FileProvider.getUriForFile(
        context,
        "com.zallato.geneva.provider", cameraImageFile
      )
      takePictureLauncher.launch(cameraImageUri)
    }
  }

  Box(
    modifier = Modifier.background(if (darkBackground) Color.Black else Color.White),
    contentAlignment = Alignment.Center
  ) {
    var openDialog by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("Something went wrong during the connect process.  If this problem persists, please contact support.") }
    // The page reaches CommonWebCallbacks as the ZallatoAppMessage JavaScript object.
    WebView(
      modifier = Modifier
        .fillMaxSize()
        .alpha(globeAlpha),
      state = webState,
      captureBackPresses = true,
      onCreated = {
        webView = it
        it.settings.javaScriptEnabled = true
        it.settings.domStorageEnabled = true
        it.settings.databaseEnabled = true
        it.settings.userAgentString = it.customUserAgent()
        it.addJavascriptInterface(CommonWebCallbacks { eventType, data ->
          onWebEvent(eventType, data)
        }, "ZallatoAppMessage")
      },
      client = client,
      chromeClient = chromeClient
    )
    // Shown while debouncedLoading is true and laid over the faded-out WebView in the centre of
    // the Box.
    androidx.compose.animation.AnimatedVisibility(
      visible = debouncedLoading,
      enter = fadeIn(),
      exit = fadeOut(animationSpec = tween(250))
    ) {
      LottieAnimation(composition = loadingComposition, iterations = LottieConstants.IterateForever)
    }

    if (openDialog) {
      AlertDialog(
        onDismissRequest = { openDialog = false },
        title = {},
        text = {},
        confirmButton = {
          TextButton(
            onClick = { openDialog = false }, colors = ButtonDefaults
              .textButtonColors(
                contentColor = Color.White,
                containerColor = Orange50,
                disabledContentColor = Color.LightGray,
              )
          ) {}
        },
      )
    }
    if (showPickerPopup) {
      MediaPickerPopup(darkBackground) { result ->
        showPickerPopup = false
        when (result) {
          MediaPicked.CAMERA -> {
            Log.d(TAG, "Camera picker")
            // With permission already held, the camera effect starts at once; otherwise it starts
            // when the permission result sets cameraAllowed.
            useCamera = true
            if (!cameraAllowed) {
              Log.d(TAG, "No camera permissions")
              cameraPermissionLauncher.launch(Manifest.permission.CAMERA)

            } else {
              Log.d(TAG, "Have camera permissions")
            }
          }
          MediaPicked.NONE -> {
            Log.d(TAG, "Dismissed picker")
            fpCallback?.onReceiveValue(null)
            fpCallback = null
            fcParams = null
          }
          MediaPicked.PHOTO_LIBRARY -> {
            Log.d(TAG, "Photo picker")
            // The system file chooser intent from the page's params is used only when the photo
            // picker is missing and the device is below API 30; if fcParams is null, nothing is
            // launched.
            if (!ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
              Log.d(TAG, "Using fileChooseLauncher")
              fcParams?.createIntent()?.let { fileChooseLauncher.launch(it) }
            } else {
              Log.d(TAG, "Using mediaPicker")
              // Limited to images, whatever types the page's chooser asked for.
              mediaPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
          }
        }
      }
    }
  }
}
