/*
 * Hosts the main screen and shows one of three fragments (delete, progress or success) according
 * to the signed-in user's task status. It refreshes that choice on each emission of
 * UserManager.userStateObservable while the activity is started, and also when onStateUpdated is
 * called. It also starts and stops a checkout purchase flow around the activity's lifetime. For
 * users without the pro purchase it loads a Facebook interstitial at most once per Consts.day,
 * skipping the very first app launch.
 */
package com.norberex.dlttr

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.norberex.dlttr.activities.NavigationDrawerActivity
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.fragments.DeleteFragment
import com.norberex.dlttr.fragments.ProgressFragment
import com.norberex.dlttr.fragments.SuccessFragment
import com.norberex.dlttr.gcm.GcmManager
import com.norberex.dlttr.interfaces.DeleteListener
import com.norberex.dlttr.interfaces.UserListener
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.utils.Consts
import com.norberex.dlttr.utils.PreferenceManager
import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import de.hdodenhof.circleimageview.CircleImageView
import de.keyboardsurfer.android.widget.crouton.Configuration
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import rx.Subscription

class MainActivity : NavigationDrawerActivity(), UserListener, DeleteListener, InterstitialAdListener {

    /**
     * fragmentState records which of these screens is showing, so the progress and success screens
     * are not rebuilt on repeated refreshes.
     */
    private val PROGRESS_FRAGMENT = 1
    private val SUCCESS_FRAGMENT = 2
    private val DELETE_FRAGMENT = 0
    private var fragmentState = DELETE_FRAGMENT
    private var errorCrouton: Crouton? = null
    private var user: User? = null
    private var userStateSubscription: Subscription? = null

    /**
     * Created when the activity is constructed, started in checkoutInit and stopped in onDestroy.
     */
    val activityCheckout = BillingManager.getActivityCheckout(this)
    private var interstitialAd: InterstitialAd? = null
    /**
     * Fixed at construction time and used both for the ad interval check and as the saved showing
     * time.
     */
    val now: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkoutInit()

        GcmManager.runGcmSystem()

        onLoadFinished(UserManager.currentUser)

        // The unbraced outer if governs the whole inner if/else, so pro users skip both branches.
        // On the first launch only the first-open flag is cleared and no ad loads. On later
        // launches a stored timestamp of 0 (never shown), or one older than Consts.day, triggers
        // loading.
        if (!BillingManager.proIsPurchased())
            if (!PreferenceManager.isFirstOpen()) {
                if (now - PreferenceManager.lastShowingTimestamp() > Consts.day || PreferenceManager.lastShowingTimestamp() == 0L) {
                    loadInterstitialAd()
                }
            } else {
                val editor = PreferenceManager.sharedPreference().edit()
                editor.putBoolean(getString(R.string.preference_first_open_app), false)
                editor.apply()
            }


    }

    override fun onStart() {
        super.onStart()
        // Each emitted user re-runs onLoadFinished; onStop cancels this subscription so updates
        // stop while the activity is not visible.
        userStateSubscription = UserManager.userStateObservable.subscribe({
            onLoadFinished(it)
        })
    }

    override fun onStop() {
        super.onStop()
        if (userStateSubscription != null && !userStateSubscription!!.isUnsubscribed) {
            userStateSubscription?.unsubscribe()
        }

    }
    /**
     * Falls back to the content view when no container is given; if neither is a ViewGroup nothing
     * is shown. The crouton lasts 2000 ms unless showPermanent, and only the latest one is kept
     * for clearErrors.
     */
    override fun onError(container: ViewGroup?, messageResId: Int, showPermanent: Boolean) {
        val tContainer = container ?: findViewById(R.id.content) as? ViewGroup
        tContainer?.let {
            errorCrouton = Crouton.makeText(this, getString(messageResId), Style.ALERT, it)
                    .setConfiguration(Configuration.Builder()
                            .setDuration(if (showPermanent) Configuration.DURATION_INFINITE else 2000)
                            .build())
            errorCrouton?.show()
        }

    }

    override fun clearErrors() {
        errorCrouton?.hide()
    }

    /**
     * The user argument drives only the avatar, the title and the stored field, while the task is
     * read from UserManager.currentUser. WAIT and PROGRESS statuses show progress, READY and
     * CANCELED show success, and any other status also falls back to progress. An unauthorised
     * user or a missing task shows the delete screen.
     */
    private fun onLoadFinished(user: User?) {
        (findViewById(R.id.actionUserIcon) as CircleImageView).visibility =
                if (user != null) {
                    Glide.with(this@MainActivity).load(user.photo).into(findViewById(R.id.actionUserIcon) as CircleImageView)
                    View.VISIBLE
                } else {
                    View.GONE
                }

        Log.e("UserManagerisAuthorized", UserManager.isAuthorized().toString())
        Log.e("UserManagergetCurTASK", UserManager.currentUser?.task.toString())
        val task = UserManager.currentUser?.task

        if (UserManager.isAuthorized() && task != null) {
            val status = task.status
            if (status == NetworkConstants.TASK_STATUS_PROGRESS || status == NetworkConstants.TASK_STATUS_WAIT) {
                showProgressFragment()
            } else if (status == NetworkConstants.TASK_STATUS_READY || status == NetworkConstants.TASK_STATUS_CANCELED) {
                showSuccessFragment()
            } else {
                showProgressFragment()
            }
        } else {
            showDeleteFragments()
        }
        title = user?.name
        this.user = user

    }



    /**
     * Unlike the other two, this has no state guard and replaces the fragment on every call.
     */
    private fun showDeleteFragments() {
        val fragment = DeleteFragment()
        showFragment(fragment, R.id.content, false)
        fragmentState = DELETE_FRAGMENT
    }

    private fun showProgressFragment() {
        if (fragmentState != PROGRESS_FRAGMENT) {
            val fragment = ProgressFragment()
            showFragment(fragment, R.id.content, false)

            fragmentState = PROGRESS_FRAGMENT
        }
    }

    private fun showSuccessFragment() {
        if (fragmentState != SUCCESS_FRAGMENT) {
            val fragment = SuccessFragment()
            showFragment(fragment, R.id.content, false)
            fragmentState = SUCCESS_FRAGMENT
        }
    }

    /**
     * Forwards the result to the checkout so the purchase flow started in checkoutInit receives
     * its outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityCheckout.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The purchase flow is destroyed before the checkout is stopped.
     */
    override fun onDestroy() {
        activityCheckout.destroyPurchaseFlow()
        activityCheckout.stop()
        interstitialAd?.destroy()
        super.onDestroy()
    }

    fun checkoutInit() {
        activityCheckout.start()
        activityCheckout.createPurchaseFlow(object : RequestListener<Purchase> {
            override fun onSuccess(purchase: Purchase) {
                Log.e("[PL]", "Success")
            }

            override fun onError(code: Int, exception: Exception) {
                Log.e("[PL]", "Error: " + exception.message)
            }
        })
    }

    override fun onStateUpdated() {
        Log.e("MainActivity", "onStateUpdated")
        onLoadFinished(UserManager.currentUser)
    }

    override fun onBackPressed() {
        drawerClosing {
            if (fragmentState == SUCCESS_FRAGMENT) {
                // On the success screen, Back deletes the current task instead of leaving the
                // activity; with no task id it does nothing.
                val taskId = UserManager.currentUser?.task?.taskId
                if (taskId != null) {
                    UserManager.deleteTaskAsync(taskId)
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun loadInterstitialAd() {
        // This activity is the listener, so onAdLoaded shows the ad as soon as it arrives.
        interstitialAd = InterstitialAd(this, Consts.FACEBOOK_PLACEMENT_ID)

        interstitialAd?.setAdListener(this)
        interstitialAd?.loadAd()
    }

    /**
     * Failures are only logged and no timestamp is saved, so the next eligible launch tries again.
     */
    override fun onError(ad: Ad?, error: AdError?) {
        Log.e("ADS", error?.getErrorMessage())
    }

    override fun onAdLoaded(ad: Ad?) {
        interstitialAd?.show()
        //Save Last Ads showing timestamp
        val editor = PreferenceManager.sharedPreference().edit()
        // Stores the activity's creation time rather than the moment of display, so the next
        // interval is measured from creation.
        editor.putLong(getString(R.string.preference_last_showing_timestamp), now)
        editor.apply()
    }

    override fun onAdClicked(ad: Ad?) {
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
    }

    override fun onInterstitialDismissed(ad: Ad?) {
    }
}
