/*
 * Forwards each received broadcast to GcmIntentService in this app's package. It starts the
 * service through WakefulBroadcastReceiver so a wake lock is held while it starts, then reports
 * success to the broadcast sender.
 */
package com.norberex.dlttr.gcm

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver

class GcmBroadcastReceiver : WakefulBroadcastReceiver() {

    /**
     * Thin wrappers over the WakefulBroadcastReceiver static helpers, so callers can start or
     * release a wakeful intent through this class.
     */
    companion object {
        fun startWakefulService(context: Context, intent: Intent): ComponentName {
            return WakefulBroadcastReceiver.startWakefulService(context, intent)
        }

        fun completeWakefulIntent(intent: Intent): Boolean {
            return WakefulBroadcastReceiver.completeWakefulIntent(intent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Setting the component makes the received intent explicit, so it is delivered only to
        // GcmIntentService within this package.
        val component =
            ComponentName(context.packageName, GcmIntentService::class.java.name)
        WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(component))
        // Marks the ordered broadcast as handled.
        resultCode = Activity.RESULT_OK
    }
}
