/*
 * Sets up process-wide services when the application starts: it enables multidex, initialises the
 * analytics and attribution SDKs, billing, the ActiveAndroid database, the progress helper and a
 * connectivity watcher whose status changes are only logged. The companion object holds the static
 * context captured in onCreate and a visibility flag that callers switch through onResume and
 * onPause.
 */
package com.norberex.dlttr

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.util.Log
import com.activeandroid.ActiveAndroid
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.utils.ConnectivityWatcher
import com.norberex.dlttr.utils.Security
import com.norberex.dlttr.views.BirdProgressHelper
import com.flurry.android.FlurryAgent
import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus
import com.mobileapptracker.MobileAppTracker

class App : MultiDexApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        context = this

        MobileAppTracker.init(this, getString(R.string.mat_advertiser_id), getString(R.string.mat_conversion_key))

        FlurryAgent.setLogEnabled(false)
        FlurryAgent.init(this, getString(R.string.flurry_apikey))

        // The billing key is assigned before billingConnect runs.
        BillingManager.pk = Security.getPK(this)
        BillingManager.billingConnect()

        ActiveAndroid.initialize(this)

        BirdProgressHelper.initInstance(applicationContext)
        ConnectivityWatcher.init(this)
        // Every status outside the three connected states, including null, reaches a branch that
        // logs the connection as down.
        ConnectivityWatcher.observeConnectivity()?.androidSafe()?.subscribe({ status: ConnectivityStatus? ->
            Log.e("Connectivity", "received $status")
            when (status) {
                ConnectivityStatus.MOBILE_CONNECTED,
                ConnectivityStatus.WIFI_CONNECTED,
                ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET -> Log.e("Connectivity", "Internet is UP")
                ConnectivityStatus.OFFLINE,
                ConnectivityStatus.UNKNOWN,
                ConnectivityStatus.WIFI_CONNECTED_HAS_NO_INTERNET -> Log.e("Connectivity", "Internet is DOWN")
                else -> Log.e("Connectivity", "Internet is DOWN")
            }
        })
    }

    override fun onTerminate() {
        // Closes the database that onCreate initialised before the framework tears the application
        // down.
        ActiveAndroid.dispose()
        super.onTerminate()
    }

    companion object {
        /**
         * Set only in onCreate, so it is null until the application has been created.
         */
        private var context: Context? = null
        /**
         * Plain static flag that only onResume and onPause change.
         */
        private var mApplicationIsVisible = false

        /**
         * Throws a null-pointer exception if read before onCreate has stored the context.
         */
        val applicationContext: Context
            get() = context!!

        fun applicationIsVisible(): Boolean {
            return mApplicationIsVisible
        }

        fun onResume() {
            mApplicationIsVisible = true
        }

        fun onPause() {
            mApplicationIsVisible = false
        }
    }

}
