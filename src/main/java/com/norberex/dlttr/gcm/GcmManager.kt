/*
 * Obtains and caches this device's cloud messaging registration token. When Google Play services
 * are available, runGcmSystem reads the stored token from private SharedPreferences. If that
 * yields an empty string, it requests a new token from InstanceID on a background thread and
 * stores it with the current app versionCode. Because a stored token is tied to that versionCode,
 * an app update makes getRegistrationToken return empty and triggers a new registration.
 */
package com.norberex.dlttr.gcm

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.norberex.dlttr.App
import com.norberex.dlttr.MainActivity
import com.norberex.dlttr.R
import com.norberex.dlttr.extensions.androidSafe
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.iid.InstanceID
import java.util.concurrent.TimeUnit
import rx.Scheduler
import rx.lang.kotlin.observable
import rx.schedulers.Schedulers

object GcmManager {
    /**
     * Preference keys for the token and for the versionCode it was stored under.
     */
    val PROPERTY_APP_VERSION = "appVersion"
    val PROPERTY_REG_TOKEN = "registration_token"
    val TAG = "[Google Cloud Messaging]"

    /**
     * Stays null until runGcmSystem runs with Play services available, and is later overwritten
     * from the registration thread.
     */
    private var registrationToken: String? = null
    private lateinit var context: Context

    init {
        context = App.applicationContext
    }

    /**
     * Lazy, so the resource is read only when a token is first requested.
     */
    internal val senderId: String by lazy { context.getString(R.string.gcm_sender_id) }

    fun runGcmSystem() {
        if (isGooglePlayServiceAvailable()) {
            registrationToken = getRegistrationToken()
        }
        // A null token means Play services were unavailable, so no registration is attempted. Only
        // an empty token, whether never stored or version-mismatched, starts one.
        if (registrationToken != null && registrationToken!!.isEmpty()) {
            registerInBackground()
        }
    }

    fun getRegistrationToken(): String {
        val prefs = getGcmPreferences()
        // The empty-string default stands for "no token saved yet".
        val registrationToken = prefs.getString(PROPERTY_REG_TOKEN, "")
        if (registrationToken.isNotEmpty()) {
            // A token stored by another app version is treated as missing
            val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            if (registeredVersion != getAppVersion()) {
                return ""
            }
        }
        return registrationToken
    }

    internal fun storeRegistrationToken(regId: String?) {
        val prefs = getGcmPreferences()
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_TOKEN, regId)
        // The saved versionCode is what getRegistrationToken compares against on later launches.
        editor.putInt(PROPERTY_APP_VERSION, getAppVersion())
        // commit writes synchronously on the calling thread, which here is the registration
        // thread.
        editor.commit()
    }

    private fun registerInBackground() {
        // Each subscription makes a blocking InstanceID.getToken request, which is why it runs on
        // a new thread.
        val observable = observable<String> { subscriber ->
            val instanceID = InstanceID.getInstance(context)
            subscriber.onNext(instanceID.getToken(senderId, "GCM"))
            subscriber.onCompleted()
        }
        val scheduler: Scheduler = Schedulers.newThread()
        // retry(3) resubscribes up to three times after a failure, so at most four token requests
        // are made. timeout then fails the stream if no token arrives within 60 seconds.
        observable
            .androidSafe(scheduler)
            .retry(3)
            .timeout(60, TimeUnit.SECONDS)
            .subscribe(
                {
                    registrationToken = it
                    storeRegistrationToken(registrationToken)
                },
                {
                    // Failures are only logged, and the token stays empty until runGcmSystem is
                    // called again.
                    Log.e(TAG, "msg = " + it.message)
                }
            )
    }

    private fun isGooglePlayServiceAvailable() =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    private fun getGcmPreferences(): SharedPreferences =
        context.getSharedPreferences(MainActivity::class.java.simpleName, Context.MODE_PRIVATE)

    /**
     * The installed app's versionCode, compared against the stored one to detect updates.
     */
    private fun getAppVersion() = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
