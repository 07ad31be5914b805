/*
 * Drives the screen MainActivity shows for a finished deletion task, and what leaving that screen
 * does. successScreen signs a user in, saves a ready Task for that user to the database and
 * reloads the current user. Only then does it build the activity and wait until SuccessFragment
 * fills the content area. Each test checks the labels, leaves by the results button or by back,
 * and waits for DeleteFragment to return. Task ids embed the screen name, so each test checks only
 * its own row.
 */
package com.norberex.dlttr

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.fragments.DeleteFragment
import com.norberex.dlttr.fragments.SuccessFragment
import com.norberex.dlttr.rest.NetworkConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

class SuccessTest : AppTest() {

    private fun MainActivity.content() = fragmentManager.findFragmentById(R.id.content)

    /** The main screen of a user whose task ended with [deleted] tweets deleted in 65 seconds. */
    private fun successScreen(screenName: String, deleted: String): MainActivity {
        val user = signIn(screenName)
        Task().apply {
            taskId = "done_$screenName"
            userId = user.userId
            status = NetworkConstants.TASK_STATUS_READY
            deletedStatusesCount = deleted
            // The 65 000 ms between created and updated is what the first test expects to see as
            // "1 minute 5 seconds".
            created = Date(1_000_000L)
            updated = Date(1_065_000L)
        }.save()
        UserManager.reloadUser()
        // The task was saved directly, so the test reloads the user and polls until the current
        // user carries a task before it starts the activity.
        waitFor("the finished task") { UserManager.currentUser?.task != null }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the success screen") { activity.content() is SuccessFragment }
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showResultsOpensTheProfileAndRemovesTheFinishedTask() {
        val activity = successScreen("shown_user", "42")
        assertEquals(activity.getString(R.string.deleting_success_label), activity.text(R.id.taskStatusView))
        assertEquals("42", activity.text(R.id.deletedCountView))
        assertEquals("Time taken: 1 minute 5 seconds", activity.text(R.id.deletedTimeView))

        activity.findViewById<Button>(R.id.showResultsButton).performClick()
        waitFor("the delete screen") { activity.content() is DeleteFragment }

        // nextStartedActivity returns the intent that the click started; its data is the profile
        // address built from the screen name "shown_user".
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, profile.action)
        assertEquals("https://twitter.com/shown_user", profile.dataString)
        assertNull(DataManager.getTaskById("done_shown_user"))
    }

    @Test
    fun withNothingDeletedTheButtonOffersAnotherPeriodAndOpensNoProfile() {
        val activity = successScreen("empty_user", "0")
        assertEquals(activity.getString(R.string.no_tweets_for_deleting), activity.text(R.id.taskStatusView))
        assertEquals(activity.getString(R.string.chose_different_period), activity.text(R.id.showResultsButton))

        activity.findViewById<Button>(R.id.showResultsButton).performClick()
        waitFor("the delete screen") { activity.content() is DeleteFragment }
        // When "0" tweets were deleted, the same button only returns to the delete screen, so no
        // intent is recorded.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backRemovesTheFinishedTaskAndShowsTheDeleteScreen() {
        val activity = successScreen("back_user", "7")
        activity.onBackPressed()
        waitFor("the delete screen") { activity.content() is DeleteFragment }

        // Back leaves the activity running and deletes the task row, as the results button does.
        assertFalse(activity.isFinishing)
        assertNull(DataManager.getTaskById("done_back_user"))
    }
}
