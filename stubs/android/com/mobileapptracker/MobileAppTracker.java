/*
 * Stand-in for the MobileAppTracker attribution SDK, which no registry serves: measures nothing.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker sInstance;

    /**
     * The keys are ignored here; the real SDK identifies the advertiser with them.
     */
    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker();
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }

    public void setAndroidId(String androidId) {
    }

    public void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
    }
}
