/*
 * Hosts the main screen's toolbar and navigation drawer, opens user info from the toolbar icon,
 * and reports device identifiers and sessions to MobileAppTracker. The views are looked up lazily,
 * so they resolve only after setContentView in onCreate. The drawer toggle is attached there as
 * the drawer listener and synced in onPostCreate. Every resume reports referral sources and a
 * session. Subclasses wrap actions in drawerClosing so an open drawer is closed first.
 */
package com.norberex.dlttr.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.Gravity

import com.norberex.dlttr.App
import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.extensions.notNullFilter
import com.norberex.dlttr.interfaces.DrawerListener
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.mobileapptracker.MobileAppTracker
import de.hdodenhof.circleimageview.CircleImageView

import io.fabric.sdk.android.Fabric

import rx.lang.kotlin.observable

open class NavigationDrawerActivity : BaseActivity(), DrawerListener {

    private val drawerLayout by lazy { findViewById(R.id.drawerLayout) as DrawerLayout }
    private val toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    private val actionUserIcon by lazy { findViewById(R.id.actionUserIcon) as CircleImageView }

    private val drawerToggle: ActionBarDrawerToggle by lazy {
        ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.app_name,
                R.string.app_name)
    }
    private val mobileAppTracker: MobileAppTracker by lazy { MobileAppTracker.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        this.initActionBar(toolbar)
        actionUserIcon.setOnClickListener {
            val i = Intent(this, UserInfoActivity::class.java)
            // The current user's id is passed as is, so it may be null when no user is signed in.
            i.putExtra(UserInfoActivity.USER_ID, UserManager.currentUser?.userId)
            startActivity(i)
        }
        collectGoogleAdvertisingId()
        Fabric.with(this, Crashlytics())
        // The toggle follows drawer slides so the toolbar icon reflects whether the drawer is
        // open.
        drawerLayout.setDrawerListener(drawerToggle)
    }

    override fun onDrawerItemClick() {
        drawerLayout.closeDrawers()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Synced after state restore so the icon matches a drawer that was already open.
        drawerToggle.syncState()
    }

    override fun onResume() {
        super.onResume()
        mobileAppTracker.setReferralSources(this)
        mobileAppTracker.measureSession()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun collectGoogleAdvertisingId() {
        // On any error the Android id is sent instead and null is emitted. notNullFilter drops
        // that null, so setGoogleAdvertisingId runs only when the lookup succeeds.
        observable<AdvertisingIdClient.Info?> {
            it.onNext(AdvertisingIdClient.getAdvertisingIdInfo(App.applicationContext))
        }.androidSafe()
                .onErrorReturn {
                    mobileAppTracker.setAndroidId(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID))
                    null
                }.notNullFilter()
                .subscribe {
                    mobileAppTracker.setGoogleAdvertisingId(it.id, it.isLimitAdTrackingEnabled)
                }
    }

    /**
     * If the start drawer is open it is closed and f is skipped; otherwise f runs.
     */
    protected fun drawerClosing(f: () -> Unit) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
        } else {
            f()
        }
    }

}
