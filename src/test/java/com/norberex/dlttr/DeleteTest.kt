package com.norberex.dlttr

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.norberex.dlttr.activities.LoginActivity
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.fragments.DatePeriodPickDialog
import com.norberex.dlttr.fragments.ProgressFragment
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.utils.PreferenceManager
import com.norberex.dlttr.views.FreePager
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class DeleteTest : AppTest() {

    private fun mainActivity(): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.pick(position: Int) {
        findViewById<FreePager>(R.id.taskSelectionPager).current = position
    }

    private fun MainActivity.tapDelete() {
        findViewById<View>(R.id.deleteButton).performClick()
        idle()
    }

    @Test
    fun withoutLoginDeleteOpensTheLoginScreen() {
        val activity = mainActivity()
        activity.tapDelete()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theArrowsSwitchTheTypeAndTheUsersFavouriteIsSaved() {
        val user = signIn("arrow_user")
        val activity = mainActivity()
        activity.findViewById<View>(R.id.nextTaskButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(1, activity.findViewById<FreePager>(R.id.taskSelectionPager).current)
        waitFor("the favourite type to be stored") { DataManager.getLocalUserById(user.userId!!)?.favouriteTaskType == 1 }
    }

    @Test
    fun aDayTaskIsRequestedWithTheSettingsAndShowsProgress() {
        val user = signIn("day_user")
        val activity = mainActivity()
        activity.pick(1)
        activity.tapDelete()
        waitFor("the progress screen") { activity.fragmentManager.findFragmentById(R.id.content) is ProgressFragment }

        val params = server!!.lastTaskParams()
        assertEquals(NetworkConstants.TASK_TYPE_DAY, params["type"])
        assertEquals("0", params["pro"])
        assertEquals("1", params["promo_text"])
        assertTrue(params.containsKey("token"))
        // Without pro every kind is deleted, so no single kind is named.
        assertFalse(params.containsKey("tweet") || params.containsKey("reply") || params.containsKey("retweet"))
        assertEquals(NetworkConstants.TASK_STATUS_WAIT, DataManager.getTaskByUserId(user.userId)?.status)
    }

    @Test
    fun proTypesNeedProAndThenGoOnWithTheChosenKinds() {
        val user = signIn("week_user")
        val activity = mainActivity()
        activity.pick(2)
        activity.tapDelete()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.buy_pro_message), shadowOf(dialog).message)
        assertNull(DataManager.getTaskByUserId(user.userId))

        BillingManager.setProState(true)
        PreferenceManager.sharedPreference().edit()
                .putBoolean(activity.getString(R.string.preference_delete_type_replies_key), false).commit()
        activity.tapDelete()
        waitFor("the week task") { DataManager.getTaskByUserId(user.userId) != null }

        val params = server!!.lastTaskParams()
        assertEquals(NetworkConstants.TASK_TYPE_WEEK, params["type"])
        assertEquals("1", params["pro"])
        assertEquals(listOf("1", null, "1"), listOf(params["tweet"], params["reply"], params["retweet"]))
    }

    @Test
    fun aCustomPeriodIsPickedInTheDialogAndMustEndInThePast() {
        val user = signIn("custom_user")
        val activity = mainActivity()
        BillingManager.setProState(true)
        activity.pick(6)
        activity.tapDelete()
        val dialog = activity.fragmentManager.fragments.filterIsInstance<DatePeriodPickDialog>().single()
        val submit = dialog.dialog.findViewById<View>(R.id.datePickerSubmitButton)

        // An end in the future is refused and nothing is requested.
        val toDate = DatePeriodPickDialog::class.java.getDeclaredField("toDate").apply { isAccessible = true }
        val today = toDate.get(dialog) as DateTime
        toDate.set(dialog, today.plusDays(1))
        submit.performClick()
        idle()
        assertNull(DataManager.getTaskByUserId(user.userId))

        toDate.set(dialog, today)
        submit.performClick()
        waitFor("the custom task") { DataManager.getTaskByUserId(user.userId) != null }
        val params = server!!.lastTaskParams()
        assertEquals(NetworkConstants.TASK_TYPE_CUSTOM, params["type"])
        assertEquals(today.minusDays(1).toString("yyyy-MM-dd"), params["started"])
        assertEquals(today.toString("yyyy-MM-dd"), params["finished"])
    }
}
