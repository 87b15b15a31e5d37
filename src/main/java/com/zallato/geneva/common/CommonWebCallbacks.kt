/*
 * Bridges page JavaScript to the app: each annotated method logs its call under the ZallatoWebView
 * tag and forwards one WebEventType to the onEventCall lambda given at construction. Methods that
 * take no data still declare a String parameter, which they ignore, and forward an empty string.
 * The rest forward their argument unchanged, so parsing JSON payloads is left to whatever
 * onEventCall does.
 */
package com.zallato.geneva.common

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * The main pages' "ZallatoAppMessage" object. JavaScript calls these methods on a WebView
 * background thread, not the main thread, so onEventCall runs on that thread.
 */
class CommonWebCallbacks(val onEventCall: (WebEventType, String) -> Unit) {

    @JavascriptInterface
    fun showAd(nothing: String) {
        Log.d("ZallatoWebView", "Show ad")
        // Events without data always carry an empty string, never the ignored argument.
        onEventCall(WebEventType.SHOW_AD_EVENT, "")
    }

    @JavascriptInterface
    fun showRewardAd(nothing: String) {
        Log.d("ZallatoWebView", "Show reward ad")
        onEventCall(WebEventType.SHOW_REWARD_AD_EVENT, "")
    }

    @JavascriptInterface
    fun startQuiz(nothing: String) {
        Log.d("ZallatoWebView", "Quiz started")
        onEventCall(WebEventType.START_QUIZ, "")
    }

    @JavascriptInterface
    fun endQuiz(nothing: String) {
        Log.d("ZallatoWebView", "Quiz ended")
        onEventCall(WebEventType.END_QUIZ, "")
    }

    @JavascriptInterface
    fun userData(data: String) {
        Log.d("ZallatoWebView", "Got user data: $data")
        onEventCall(WebEventType.USER_DATA, data)
    }

    @JavascriptInterface
    fun updatePlayStreak(data: String) {
        Log.d("ZallatoWebView", "update play streak: $data")
        onEventCall(WebEventType.PLAY_STREAK_EVENT, data)
    }

    /**
     * The data is the product id to buy.
     */
    @JavascriptInterface
    fun purchase(productID: String) {
        // The product id is forwarded unchecked, so an empty or unknown id reaches the handler as
        // it is.
        Log.d("ZallatoWebView", "Purchase: $productID")
        onEventCall(WebEventType.PURCHASE_EVENT, productID)
    }

    @JavascriptInterface
    fun restorePurchases(nothing: String) {
        Log.d("ZallatoWebView", "Restore purchases")
        onEventCall(WebEventType.RESTORE_PURCHASE_EVENT, "")
    }

    @JavascriptInterface
    fun requestNotificationsAuthorization(nothing: String) {
        Log.d("ZallatoWebView", "Request notifications authorization")
        onEventCall(WebEventType.REQUEST_NOTIFICATIONS_AUTHORIZATION, "")
    }

    /**
     * The data is JSON with title, url and text.
     */
    @JavascriptInterface
    fun share(data: String) {
        Log.d("ZallatoWebView", "Share: $data")
        onEventCall(WebEventType.SHARE_EVENT, data)
    }

    @JavascriptInterface
    fun openExternalLink(url: String) {
        // The url is passed on exactly as the page gave it.
        Log.d("ZallatoWebView", "External link: $url")
        onEventCall(WebEventType.EXTERNAL_LINK_EVENT, url)
    }

    @JavascriptInterface
    fun requestRating(nothing: String) {
        Log.d("ZallatoWebView", "Request rating")
        onEventCall(WebEventType.REQUEST_RATING_EVENT, "")
    }

    /**
     * The data is JSON with subdomain, domain and sporid.
     */
    @JavascriptInterface
    fun setHostname(data: String) {
        Log.d("ZallatoWebView", "Update host: $data")
        onEventCall(WebEventType.SET_HOST_EVENT, data)
    }
}
