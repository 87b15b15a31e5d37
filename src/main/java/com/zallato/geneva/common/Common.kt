package com.zallato.geneva.common

import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.zallato.geneva.BuildConfig
import java.util.TimeZone
import okhttp3.Cookie

private const val SPUID_COOKIE = "spuid"
private const val PLAYER_COOKIE = "player_id"
private const val WEB_COOKIE = "sporid"
internal const val BUILD_NUMBER = "95"

/**
 * Stores the installation id for later launches and for the X-UDID header.
 */
suspend fun setFirebaseID(id: String) {
    PreferenceStore().setFirebaseID(id)
    AppConfig.firebaseID.id = id
}

/**
 * "1.0.31", or "1.0.31.95" with the build number.
 */
fun buildVersion(withBuild: Boolean): String =
    if (withBuild) "${BuildConfig.VERSION_NAME}.$BUILD_NUMBER" else BuildConfig.VERSION_NAME

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The WebView's own user agent with the app's mark, so the site knows its pages run in the app.
 */
fun WebView.customUserAgent(): String = "${settings.userAgentString} Zallato/${buildVersion(true)} ${BuildConfig.BUILD_TYPE}"

/**
 * The headers every WebView request carries, as FlagshipInterceptor's for the API.
 */
fun webHeaders(): Map<String, String> = mapOf(
    "X-Zallato-Bundle" to BuildConfig.APPLICATION_ID,
    "X-Zallato-Bundle-Version" to buildVersion(false),
    "X-Zallato-Bundle-Build" to BUILD_NUMBER,
    "X-TZO" to webTZOffset(),
    "X-PLATFORM" to "android"
)

/**
 * The device's offset from UTC now, in minutes east of it ("60" in Paris in winter, "-300" in New
 * York).
 */
fun webTZOffset(): String = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000).toString()

/**
 * A login cookie goes both to the WebViews and to the Flagship API's jar, so both see one login.
 */
private fun setLoginCookie(host: String, name: String, value: String) {
    CookieManager.getInstance().setCookie("https://$host", "$name=$value; path=/; secure")
    AppConfig.cookieJar.addCookie(Cookie.Builder().domain(host).path("/").name(name).value(value).secure().build())
}

fun setSpuidCookie(host: String, firebaseID: String) = setLoginCookie(host, SPUID_COOKIE, firebaseID)

fun setPlayerCookie(host: String, playerID: String) = setLoginCookie(host, PLAYER_COOKIE, playerID)

fun setWebCookie(host: String, sporid: String) = setLoginCookie(host, WEB_COOKIE, sporid)

/**
 * Removes the player and login cookies from both places; the device's spuid stays.
 */
fun clearUserCookies(host: String) {
    listOf(PLAYER_COOKIE, WEB_COOKIE).forEach { name ->
        CookieManager.getInstance().setCookie("https://$host", "$name=; path=/; secure; max-age=0")
        AppConfig.cookieJar.clearCookie(name)
    }
}

/**
 * The login cookie reads "<player id>:<secret>".
 */
fun extractPlayerID(sporid: String): String = sporid.substringBefore(':')

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
