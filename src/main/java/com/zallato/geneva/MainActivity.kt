package com.zallato.geneva

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.installations.FirebaseInstallations
import com.zallato.geneva.billing.BillingHelper
import com.zallato.geneva.common.AppConfig
import com.zallato.geneva.common.GenevaViewModel
import com.zallato.geneva.common.setFirebaseID
import com.zallato.geneva.data.AppLink
import com.zallato.geneva.data.RemoteLog
import com.zallato.geneva.ui.theme.GenevaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var consentInformation: ConsentInformation
    private val viewModel: GenevaViewModel by viewModels()

    override fun onCreate(bundle: Bundle?) {

        enableEdgeToEdge()

        super.onCreate(bundle)

        FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("Installations", "Installation ID: " + task.result)
                // The Task listener runs on the main thread, so storing the ID moves to IO, tied
                // to this activity's lifecycle.
                lifecycleScope.launch(Dispatchers.IO) {
                    setFirebaseID(task.result)
                }
            } else {
                Log.e("Installations", "Unable to get Installation ID")
            }
        }

        val action = intent.action
        val data = intent.data
        val extras = getIntent().extras
        // This is set on every onCreate, including recreation, from the intent that launched this
        // activity.
        viewModel.setAppLink(AppLink(action, data, extras))

        setContent {

            GenevaTheme {

                Surface(
                    color = MaterialTheme.colorScheme.background
                ) {

                    val billingHelper = BillingHelper(this@MainActivity)
                    billingHelper.billingSetup(viewModel)

                    ZallatoApp(
                        billingHelper = billingHelper,
                        genevaViewModel = viewModel
                    )
                }
            }
        }

        val params = ConsentDebugSettings.Builder(this)
            .build()

        val consentRequestParameters = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(params)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this,
            consentRequestParameters,
            {
                // This shows a form only when consent is still needed. The callback's error is
                // null when nothing failed.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError ->
                    // Consent gathering failed.
                    if (loadAndShowError != null) {
                        Log.d("MainActivity", loadAndShowError.message)
                    }
                    // This is checked even after a form error, since consent from an earlier
                    // session may still allow ads.
                    if (consentInformation.canRequestAds()) {
                        try {
                            MobileAds.initialize(this) { initializationStatus ->
                                Log.d("MainActivity", "Google Mobile ads initialize complete - $initializationStatus")
                            }

                            // set the app to be muted
                            MobileAds.setAppMuted(true)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Exception initializing ads: ${e.localizedMessage}")
                            val bundle = Bundle()
                            bundle.putString("source", "ad_initialize")
                            // The message is capped at 100 characters, the Analytics limit for a
                            // parameter value. A null message becomes an empty string.
                            bundle.putString("value", e.localizedMessage?.take(100) ?: "")
                            bundle.putLong("success", 0)
                            AppConfig.firebaseAnalytics.logEvent("zallato_exception", bundle)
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
                Log.d("MainActivity", requestConsentError.message)
            }
        )
    }

    override fun onStart() {
        // The safe cast leaves a null manager, which skips the cancel.
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Each time the activity becomes visible, all of this app's posted notifications are
        // cleared.
        notificationManager?.cancelAll()
        super.onStart()
    }
}
