/*
 * Drives MainActivity the way a user does, by clicking its views, with users signed in at
 * StandInServer. Each test checks both the parameters the server last got for a task and the task
 * DataManager stored. The pager index picks the type in TaskType order, so 1 is DAY, 2 is WEEK and
 * 6 is CUSTOM. Pro state starts false in each test and is turned on only where a test needs it.
 */
package com.norberex.dlttr

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fourmob.datetimepicker.date.DatePickerDialog
import com.norberex.dlttr.activities.LoginActivity
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.fragments.DatePeriodPickDialog
import com.norberex.dlttr.fragments.ProgressFragment
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.utils.PreferenceManager
import com.norberex.dlttr.views.FreePager
import org.joda.time.LocalDate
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

    /**
     * setup() runs the activity through create, start and resume; idle() then runs what those
     * steps posted.
     */
    private fun mainActivity(): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.pick(position: Int) {
        // Jumps straight to the page without a scroll.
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
        // With no current user, the delete button starts LoginActivity instead of sending a task.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theArrowsSwitchTheTypeAndTheUsersFavouriteIsSaved() {
        val user = signIn("arrow_user")
        val activity = mainActivity()
        activity.findViewById<View>(R.id.nextTaskButton).performClick()
        // Advances the looper's clock so the pager's scroll has time to end before its children
        // are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val pager = activity.findViewById<FreePager>(R.id.taskSelectionPager)
        assertEquals(1, pager.current)
        // Once the scroll has ended, the new type is centred.
        val shown = (0 until pager.childCount).map { pager.getChildAt(it) as TextView }
                .single { it.text == activity.resources.getStringArray(R.array.tasks_type_title)[1] }
        assertEquals(pager.width / 2f, shown.x + shown.width / 2f, 1f)
        // Polled, since the stored value need not be there yet when the scroll ends.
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
        // Pro was reset to false in AppTest's @Before step, so the request says 0.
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
        // WEEK is past the first two types, so without pro a buy-pro dialog shows and no task is
        // stored.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.buy_pro_message), shadowOf(dialog).message)
        assertNull(DataManager.getTaskByUserId(user.userId))

        BillingManager.setProState(true)
        // commit() writes synchronously, so the next tap sees replies switched off.
        PreferenceManager.sharedPreference().edit()
                .putBoolean(activity.getString(R.string.preference_delete_type_replies_key), false).commit()
        activity.tapDelete()
        waitFor("the week task") { DataManager.getTaskByUserId(user.userId) != null }

        val params = server!!.lastTaskParams()
        assertEquals(NetworkConstants.TASK_TYPE_WEEK, params["type"])
        assertEquals("1", params["pro"])
        // A kind that is switched off is left out of the request entirely rather than sent as 0.
        assertEquals(listOf("1", null, "1"), listOf(params["tweet"], params["reply"], params["retweet"]))
    }

    @Test
    fun aCustomPeriodIsPickedInTheDialogAndMustEndInThePast() {
        val user = signIn("custom_user")
        val activity = mainActivity()
        // Pro is set before the tap, so CUSTOM opens the period dialog instead of the buy-pro one.
        BillingManager.setProState(true)
        activity.pick(6)
        activity.tapDelete()
        val dialog = activity.fragmentManager.fragments.filterIsInstance<DatePeriodPickDialog>().single().dialog
        // A snapshot that the refused submits are compared with, to show that nothing was sent.
        val sentBefore = server!!.lastTaskParams()

        // Taps a date field, picks the day in the picker it opens and taps Done, as a user does.
        fun pick(field: Int, date: LocalDate) {
            dialog.findViewById<View>(field).performClick()
            idle()
            val picker = activity.supportFragmentManager.fragments.filterIsInstance<DatePickerDialog>().single()
            // Joda months are 1-based and the picker takes a 0-based month, hence the minus one.
            picker.onDayOfMonthSelected(date.year, date.monthOfYear - 1, date.dayOfMonth)
            picker.view!!.findViewById<View>(R.id.done).performClick()
            idle()
        }

        // A refused period shows the dialog's message, keeps the dialog and sends nothing.
        fun submitIsRefused() {
            dialog.findViewById<View>(R.id.datePickerSubmitButton).performClick()
            idle()
            val message = dialog.findViewById<ViewGroup>(R.id.errorContainer).getChildAt(0) as TextView
            assertTrue(message.isShown && dialog.isShowing)
            assertEquals(activity.getString(R.string.wrong_period_message), message.text)
            assertNull(DataManager.getTaskByUserId(user.userId))
            assertEquals(sentBefore, server!!.lastTaskParams())
            // The message goes after its time, so the next one shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }

        val today = LocalDate()
        // An end date of tomorrow is refused because the period must end in the past.
        pick(R.id.datePickerTo, today.plusDays(1))
        submitIsRefused()
        pick(R.id.datePickerFrom, today.minusDays(3))
        // A period from three days ago to four days ago ends before it starts and is refused as
        // well.
        pick(R.id.datePickerTo, today.minusDays(4))
        submitIsRefused()
        // A period from three days ago to yesterday is accepted, and both ends are sent as
        // yyyy-MM-dd.
        pick(R.id.datePickerTo, today.minusDays(1))
        dialog.findViewById<View>(R.id.datePickerSubmitButton).performClick()
        waitFor("the progress screen") { activity.fragmentManager.findFragmentById(R.id.content) is ProgressFragment }

        val params = server!!.lastTaskParams()
        assertEquals(NetworkConstants.TASK_TYPE_CUSTOM, params["type"])
        assertEquals(today.minusDays(3).toString("yyyy-MM-dd"), params["started"])
        assertEquals(today.minusDays(1).toString("yyyy-MM-dd"), params["finished"])
    }
}
