/*
 * Methods that page JavaScript can call pass login, logout and Google sign-in events, each tagged
 * with a WebEventType, to the caller's callback. setTheme and continueWithApple only log.
 */
package com.zallato.geneva.screens

import android.util.Log
import android.webkit.JavascriptInterface
import com.zallato.geneva.common.WebEventType

internal class LoginCallbacksWeb(val onEventCall: (type: WebEventType, value: String) -> Unit) {
    /**
     * JavascriptInterface exposes the method to script, and calls arrive on a WebView thread
     * rather than the main thread.
     */
    @JavascriptInterface
    fun login(data: String) {
        // The login data is masked here but passed unchanged to the callback.
        Log.d("LoginScreen", "Login with data: ****")
        onEventCall(WebEventType.LOGIN_EVENT, data)
    }

    @JavascriptInterface
    fun logout(nothing: String) {
        Log.d("LoginScreen", "Logout event - no data $nothing")
        // The argument is dropped and an empty string is sent.
        onEventCall(WebEventType.LOGOUT_EVENT, "")
    }

    @JavascriptInterface
    fun setTheme(nextThemeData: String) {
        Log.d("LoginScreen", "Set light/dark theme - $nextThemeData")
    }

    @JavascriptInterface
    fun continueWithApple(nothing: String) {
        Log.d("LoginScreen", "Login with Apple - no data $nothing")
    }

    @JavascriptInterface
    fun continueWithGoogle(nothing: String) {
        Log.d("LoginScreen", "Login with Google - no data $nothing")
        onEventCall(WebEventType.GOOGLE_LOGIN_EVENT, "")
    }
}
