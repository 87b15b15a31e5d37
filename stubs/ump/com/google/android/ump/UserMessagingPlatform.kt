// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), which no
// registry here serves: the members MainActivity calls. It answers as a consent service that needs
// no form: the update succeeds, no form shows (the listener gets no error) and ads may be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val message: String)

class ConsentDebugSettings private constructor() {
    class Builder(context: Context) {
        fun build() = ConsentDebugSettings()
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setConsentDebugSettings(settings: ConsentDebugSettings) = this
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    )

    fun canRequestAds(): Boolean
}

fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

object UserMessagingPlatform {
    private val consentInformation = object : ConsentInformation {
        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) = onSuccess.onConsentInfoUpdateSuccess()

        override fun canRequestAds() = true
    }

    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}
