/*
 * Tests the push path and the ad shown on opening. push builds a receive intent, registers the
 * receiver for it and sends an ordered broadcast. It then runs the service the receiver started
 * and waits until the task stored under that id is ready. App.onPause and App.onResume decide
 * whether the app is in front, and so whether a notification is posted. opened stores the
 * first-open flag and the last ad time before starting MainActivity. adShown finds the ad by a
 * TextView reading Ad in the latest dialog.
 */
package com.norberex.dlttr

import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.widget.TextView
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.gcm.GcmBroadcastReceiver
import com.norberex.dlttr.gcm.GcmIntentService
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.utils.Consts
import com.norberex.dlttr.utils.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PushAndAdTest : AppTest() {

    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A push about the stored task [taskId], received and handled as the system hands it on. */
    private fun push(taskId: String, text: String? = "Your tweets are deleted") {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.packageName)
                .putExtra("from", "sender").putExtra("task", taskId)
                .putExtra("count", "17").putExtra("message", text)
        // The receiver as the manifest declares it for the push action.
        app.registerReceiver(GcmBroadcastReceiver(), IntentFilter(message.action).apply { addCategory(app.packageName) })
        app.sendOrderedBroadcast(message, null)
        idle()
        // The receiver is expected to start GcmIntentService, so the latest start of that class is
        // found among the app's started services.
        val started = shadowOf(app).allStartedServices.last { it.component?.className == GcmIntentService::class.java.name }
        // Robolectric records the start but does not run the service, so the service is built from
        // that intent and its command is run by hand.
        Robolectric.buildService(GcmIntentService::class.java, started).create().startCommand(0, 1)
        waitFor("the task to be ready") { DataManager.getTaskById(taskId)?.status == NetworkConstants.TASK_STATUS_READY }
    }

    private fun storedTask(taskId: String) = Task().apply {
        this.taskId = taskId
        userId = "1"
        // In progress, so the wait below sees the push move the task to ready.
        status = NetworkConstants.TASK_STATUS_PROGRESS
    }.save()

    @Test
    fun aPushMarksTheTaskReadyWithItsCountAndNotifiesWhenTheAppIsNotInFront() {
        storedTask("p1")
        App.onPause()
        push("p1")

        assertEquals("17", DataManager.getTaskById("p1")?.deletedStatusesCount)
        assertEquals(1, notifications.size)
        assertEquals("Your tweets are deleted", shadowOf(notifications[0]).contentText)

        // A push without its message text still notifies, in the same place.
        storedTask("p3")
        push("p3", text = null)
        // single() shows that the p3 notification took the place of the p1 one rather than being
        // added next to it.
        val notification = shadowOf(notifications.single())
        // With no message, the title is the app name and there is no content text.
        assertEquals(app.getString(R.string.app_name), notification.contentTitle)
        assertNull(notification.contentText)
    }

    @Test
    fun noNotificationWhileTheAppIsInFront() {
        storedTask("p2")
        App.onResume()
        push("p2")

        assertTrue(notifications.isEmpty())
    }

    private fun opened(firstOpen: Boolean, lastAd: Long): MainActivity {
        PreferenceManager.sharedPreference().edit()
                .putBoolean(app.getString(R.string.preference_first_open_app), firstOpen)
                .putLong(app.getString(R.string.preference_last_showing_timestamp), lastAd).commit()
        // idle() after setup() lets any posted work, such as the ad check, run before the test
        // asserts.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun adShown(): Boolean {
        // No dialog at all counts as no ad.
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return false
        val content = dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)
        return dialog.isShowing && (content.getChildAt(0) as? TextView)?.text == "Ad"
    }

    @Test
    fun theFirstOpenOnlyClearsTheFirstOpenFlag() {
        opened(firstOpen = true, lastAd = 0L)

        assertFalse(PreferenceManager.isFirstOpen())
        assertFalse(adShown())
        assertEquals(0L, PreferenceManager.lastShowingTimestamp())
    }

    @Test
    fun aLaterOpenADayAfterTheLastAdShowsOneAndStoresTheTime() {
        // The last ad was two days ago, so more than a day has passed.
        val activity = opened(firstOpen = false, lastAd = System.currentTimeMillis() - 2 * Consts.day)

        assertTrue(adShown())
        // activity.now is the time the screen used for its check, so the stored time must equal it
        // exactly.
        assertEquals(activity.now, PreferenceManager.lastShowingTimestamp())
    }

    @Test
    fun noAdWithinADayOfTheLastOneNorForPro() {
        // Half a day ago, which is too recent for another ad.
        val lastAd = System.currentTimeMillis() - Consts.day / 2
        opened(firstOpen = false, lastAd = lastAd)
        assertFalse(adShown())

        BillingManager.setProState(true)
        // lastAd 1 is long past, so only pro can hold the ad back, and the stored time must stay
        // 1.
        opened(firstOpen = false, lastAd = 1L)
        assertFalse(adShown())
        assertEquals(1L, PreferenceManager.lastShowingTimestamp())
    }
}
