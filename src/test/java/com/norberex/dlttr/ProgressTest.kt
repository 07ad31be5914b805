/*
 * Follows a day deletion task on the main screen from the progress screen to its end. deletingADay
 * signs in, selects pager page 1 and taps delete. fireTimer plays the system's part by handing the
 * scheduled TaskCheckTimer alarm's intent to a new receiver. Each delivery lets the app poll the
 * task, so tests advance the task one poll at a time. They then read the content fragment and its
 * text views.
 */
package com.norberex.dlttr

import android.app.AlarmManager
import android.net.ConnectivityManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.fragments.ProgressFragment
import com.norberex.dlttr.fragments.SuccessFragment
import com.norberex.dlttr.receivers.TaskCheckTimer
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.views.FreePager
import com.norberex.dlttr.views.TwitterBirdProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ProgressTest : AppTest() {

    /**
     * The fragment in the content container. Tests tell the progress and success screens apart by
     * its class.
     */
    private fun MainActivity.content() = fragmentManager.findFragmentById(R.id.content)

    /** The main screen after a day task was asked for: the progress screen. */
    private fun deletingADay(screenName: String): MainActivity {
        signIn(screenName)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<FreePager>(R.id.taskSelectionPager).current = 1
        activity.findViewById<View>(R.id.deleteButton).performClick()
        waitFor("the progress screen") { activity.content() is ProgressFragment }
        return activity
    }

    /** Delivers the task check timer's alarm once it is set, as the system does when it is due. */
    private fun fireTimer() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        waitFor("the task check timer") { alarms.peekNextScheduledAlarm() != null }
        // The intent is read from the alarm's PendingIntent through its shadow. nextScheduledAlarm
        // also removes the alarm, so the next wait sees only an alarm that is set again.
        val intent = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        assertEquals(TaskCheckTimer::class.java.name, intent.component?.className)
        // A new receiver is called directly with that intent, in place of the system broadcasting
        // it when the alarm is due.
        TaskCheckTimer().onReceive(app, intent)
    }

    /**
     * Collects the text of every TextView under view, depth first, so a message can be found
     * without knowing which view shows it.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun theBirdIsDrawnAndTheTimerPollsTheTaskUntilTheSuccessScreen() {
        val activity = deletingADay("poll_user")
        val bird = activity.findViewById<TwitterBirdProgressView>(R.id.progressBird)
        waitFor("the bird's paths") { bird.state.paths.isNotEmpty() }
        // The raw bird resource holds five outlines.
        assertEquals(5, bird.state.paths.size)
        // Every outline must have a non-zero length, so none of them was parsed empty.
        assertTrue(bird.state.paths.all { it.length > 0 })

        // The success screen is expected after two timer deliveries, and so after two polls.
        fireTimer()
        fireTimer()
        waitFor("the success screen") { activity.content() is SuccessFragment }

        assertEquals("48", activity.findViewById<TextView>(R.id.deletedCountView).text.toString())
        assertEquals(activity.getString(R.string.deleting_success_label),
                activity.findViewById<TextView>(R.id.taskStatusView).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.deletedTimeView).text.isNotEmpty())
    }

    @Test
    fun cancelAfterAPollKeepsWhatWasDeletedAndShowsItAsCancelled() {
        val activity = deletingADay("cancel_user")
        fireTimer() // the task moves to progress at the server
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm set again shows that the poll has finished, so the cancel comes after a poll
        // that moved the task on.
        waitFor("the timer set again after the poll") { alarms.peekNextScheduledAlarm() != null }
        activity.findViewById<View>(R.id.cancelDeletingButton).performClick()
        waitFor("the task to end") { activity.content() is SuccessFragment }

        assertEquals(NetworkConstants.TASK_STATUS_CANCELED,
                DataManager.getTaskByUserId(UserManager.currentUser?.userId)?.status)
        assertEquals(activity.getString(R.string.deleting_canceled_label),
                activity.findViewById<TextView>(R.id.taskStatusView).text.toString())
        // Statuses deleted before the cancel must still be counted, so the count is above zero.
        assertTrue(activity.findViewById<TextView>(R.id.deletedCountView).text.toString().toInt() > 0)
    }

    @Test
    fun offlineShowsALastingError() {
        val activity = deletingADay("offline_user")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Announces the lost network by broadcast, as the system does when connectivity changes.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        fireTimer()

        val message = activity.getString(R.string.no_internet_connection)
        waitFor("the offline error") { texts(activity.findViewById(R.id.content)).contains(message) }
        // A minute of main-looper time passes, and the error must still be shown afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(texts(activity.findViewById(R.id.content)).contains(message))
    }
}
