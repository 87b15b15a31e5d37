/*
 * Receives calls that page JavaScript makes through the WebView bridge and turns each one into a
 * typed WebEventType event for the single callback given at construction. Each method logs its
 * argument before forwarding it. The logout method alone discards its argument.
 */
package com.zallato.geneva.drawers

import android.util.Log
import android.webkit.JavascriptInterface
import com.zallato.geneva.common.WebEventType

class DrawerCallbacksWeb(
    onEvent: (WebEventType, String) -> Unit
) {
    /**
     * Stored once so every bridge method reports through the same callback, which runs on the
     * thread the WebView uses for JavaScript calls.
     */
    val onEventCall: (WebEventType, String) -> Unit = onEvent

    /**
     * Only methods with this annotation are callable from page JavaScript on current Android
     * versions.
     */
    @JavascriptInterface
    fun login(data:String){
        Log.d("DrawerWebView", "Login with data: $data")
        onEventCall(WebEventType.LOGIN_EVENT, data)
    }
    @JavascriptInterface
    fun logout(nothing:String){
        Log.d("DrawerWebView", "Logout event - no data $nothing")
        // The page's argument is only logged here, and the callback always receives an empty
        // string for logout.
        onEventCall(WebEventType.LOGOUT_EVENT, "")
    }
    @JavascriptInterface
    fun userData(data:String){
        Log.d("DrawerWebView", "Got user data: $data")
        onEventCall(WebEventType.USER_DATA, data)
    }

    @JavascriptInterface
    fun setTheme(themeData:String){
        Log.d("DrawerWebView", "Set light/dark theme - $themeData")
        onEventCall(WebEventType.THEME_EVENT, themeData)
    }
    @JavascriptInterface
    fun updatePlayStreak(data:String){
        Log.d("DrawerWebView","update play streak: $data")
        onEventCall(WebEventType.PLAY_STREAK_EVENT, data)
    }
    @JavascriptInterface
    fun setHostname(data:String){
        Log.d("DrawerWebView","Update host: $data")
        onEventCall(WebEventType.SET_HOST_EVENT, data)
    }
}
