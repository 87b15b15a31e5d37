/*
 * Pairs an FCM token with an authorization status, both required non-null strings.
 */
package com.zallato.geneva.data

data class FCMTokenRegistration(val fcmToken: String, val authorizationStatus: String)
