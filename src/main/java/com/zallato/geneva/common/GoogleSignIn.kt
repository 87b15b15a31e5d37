/*
 * Starts Google sign-in in one of three ways (an Identity sign-in intent, the classic
 * GoogleSignInClient intent, or One Tap) and also signs out. Each sign-in path only hands a
 * prepared Intent or IntentSenderRequest to a launcher the caller supplies, so the signed-in
 * account arrives in that launcher's result callback, not here. All requests use the
 * default_web_client_id string resource as the server client ID. Most failures go to the debug
 * log, go to AppConfig.remoteLogger when they are an ApiException, and are then passed to the
 * caller's onFailure.
 */
package com.zallato.geneva.common

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest

import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.zallato.geneva.R
import com.zallato.geneva.data.RemoteLog

private const val TAG = "GoogleSignIn"

/**
 * Asks the Identity client for a sign-in PendingIntent and launches it through signInLauncher once
 * the task succeeds; onFailure gets the message and a status code that is null unless the failure
 * is an ApiException.
 */
fun googleSignInIdentity(
    context: Context,
    signInLauncher: ActivityResultLauncher<IntentSenderRequest>,
    onFailure: (String?, Int?) -> Unit,
) {
    val signInRequest = GetSignInIntentRequest.builder()
        .setServerClientId(context.getString(R.string.default_web_client_id))
        .build()

    // This try only catches exceptions thrown while the client and task are being created;
    // failures of the task itself arrive in the failure listener below.
    try {
        Identity.getSignInClient(context)
            .getSignInIntent(signInRequest)
            .addOnCanceledListener {
                // Cancellation is only logged and onFailure is not called, so the caller gets no
                // callback in this case.
                Log.d(TAG, "Google Sign cancel")
            }
            .addOnFailureListener { exception ->

                AppConfig.firebaseAnalytics.logEvent("login", Bundle().apply {
                    // A success value of 0 marks this login event as a failed Google login in
                    // analytics.
                    putString("method", "google")
                    putLong("success", 0)
                })

                (exception as? ApiException)?.let {
                    // The line and filename come from the top frame of a Throwable created inside
                    // this lambda, so they point at this logging call rather than at where the
                    // failure happened.
                    AppConfig.remoteLogger.add(
                        RemoteLog(
                            line = Throwable().stackTrace[0].lineNumber,
                            function = "googleSignIn",
                            message = "(${it.statusCode}) - ${it.localizedMessage}",
                            filename = Throwable().stackTrace[0].fileName
                        )
                    )
                }

                Log.d(
                    TAG,
                    "Google Sign In failure - ${exception.localizedMessage}, ${(exception as? ApiException)?.statusCode}, ${(exception as? ApiException)?.localizedMessage}"
                )

                // The status code is null when the failure is not an ApiException.
                onFailure(exception.localizedMessage, (exception as? ApiException)?.statusCode)
            }
            .addOnCompleteListener(fun(result: Task<PendingIntent>) {
                // The complete listener also runs on failure and cancellation; reading
                // result.result on a task that did not succeed throws, so the launch is guarded by
                // isSuccessful.
                if (result.isSuccessful) {
                    signInLauncher.launch(IntentSenderRequest.Builder(result.result).build())
                }

                Log.d(
                    TAG,
                    "Google Sign in launch - ${result.isSuccessful} - ${result.isComplete} - ${result.isCanceled}"
                )
            })
    } catch (e: Exception) {
        (e as? ApiException)?.let {
            // Reports the same way as the failure listener, but logs no analytics event.
            AppConfig.remoteLogger.add(
                RemoteLog(
                    line = Throwable().stackTrace[0].lineNumber,
                    function = "googleSignIn",
                    message = "(${it.statusCode}) - ${it.localizedMessage}",
                    filename = Throwable().stackTrace[0].fileName
                )
            )
        }

        Log.d(
            TAG,
            "Google Sign In failure - ${e.localizedMessage}, ${(e as? ApiException)?.statusCode}, ${(e as? ApiException)?.localizedMessage}"
        )

        onFailure(e.localizedMessage, (e as? ApiException)?.statusCode)
    }
}

/**
 * Builds a new classic client on each call that asks for an ID token for the web client ID plus
 * the email; sign-in and sign-out both use it, so they share the same options.
 */
fun getGoogleSignInClient(
    context: Context
): GoogleSignInClient = GoogleSignIn.getClient(context, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(context.getString(R.string.default_web_client_id))
        .requestEmail()
        .build()
    )

fun googleSignInClassic(context: Context, signInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // The chosen account comes back as an ActivityResult in the launcher's callback.
    signInLauncher.launch(getGoogleSignInClient(context).signInIntent!!)
}

fun googleSignOut(context: Context, onFailure: (String) -> Unit) {
    getGoogleSignInClient(context).signOut()
        .addOnFailureListener { exception ->
            Log.d(
                TAG,
                "Google logout failure - ${exception.localizedMessage}, ${(exception as? ApiException)?.statusCode}, ${(exception as? ApiException)?.localizedMessage}"
            )

            // onFailure is skipped when the exception has no message.
            exception.localizedMessage?.let { onFailure(it) }
        }
        .addOnCompleteListener(fun(result: Task<Void>) {
            Log.d(TAG, "Google logout complete - ${result.isSuccessful} - ${result.isComplete} - ${result.isCanceled}")

            // The complete listener runs after success and after failure alike, so the stored
            // Google account is set to an empty string even when sign-out failed.
            AppConfig.updateGoogleAccount("")
        })
}

/**
 * Starts One Tap with ID-token options that show every account on the device and allow
 * auto-select, and launches the returned PendingIntent through signInLauncher.
 */
fun googleSignInOneTap(
    context: Context,
    oneTapClient: SignInClient,
    signInLauncher: ActivityResultLauncher<IntentSenderRequest>,
    onFailure: (String) -> Unit
) {
    oneTapClient.beginSignIn(
        BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    // Your server's client ID, not your Android client ID.
                    .setServerClientId(context.getString(R.string.default_web_client_id))
                    // Show all accounts on the device.
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()
    )
        .addOnSuccessListener { result ->
            signInLauncher.launch(IntentSenderRequest.Builder(result.pendingIntent).build())

            Log.d(TAG, "Google Sign in launch")
        }
        .addOnCanceledListener {
            // As in googleSignInIdentity, cancellation does not reach onFailure.
            Log.d(TAG, "Google Sign cancel")
        }
        .addOnFailureListener { exception ->
            AppConfig.firebaseAnalytics.logEvent(
                "zallato_exception",
                Bundle().apply {
                    putString("source", "google_signin")
                    // The message is cut to its first 100 characters, and an empty string is
                    // stored when there is no message.
                    putString("value", exception.localizedMessage?.take(100) ?: "")
                    putLong("success", 0)
                }
            )

            (exception as? ApiException)?.let {
                AppConfig.remoteLogger.add(
                    RemoteLog(
                        line = Throwable().stackTrace[0].lineNumber,
                        function = "googleSignIn",
                        message = "(${it.statusCode}) - ${it.localizedMessage}",
                        filename = Throwable().stackTrace[0].fileName
                    )
                )
            }

            Log.d(
                TAG,
                "Google Sign failure - ${exception.localizedMessage}, ${(exception as? ApiException)?.statusCode}, ${(exception as? ApiException)?.localizedMessage}"
            )

            onFailure(exception.localizedMessage!!)
        }
}
