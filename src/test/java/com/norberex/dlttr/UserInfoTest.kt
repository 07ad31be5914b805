/*
 * Exercises the logout in UserInfoActivity. open starts the activity with the user's id as the
 * USER_ID extra and waits until the stored user's name is on screen. The tests tap logout and
 * measure time on the main looper clock, which moves only through idleFor. They cover an answer
 * before the 2 s progress minimum, an answer after it, and a failed request. Success deletes the
 * local user and finishes the screen, while failure keeps both and shows an error.
 */
package com.norberex.dlttr

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norberex.dlttr.activities.UserInfoActivity
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.time.Duration

class UserInfoTest : AppTest() {

    private fun open(user: User): UserInfoActivity {
        val intent = Intent(app, UserInfoActivity::class.java).putExtra(UserInfoActivity.USER_ID, user.userId)
        val activity = Robolectric.buildActivity(UserInfoActivity::class.java, intent).setup().get()
        waitFor("the stored user") { activity.text(R.id.userFullNameView) == user.name }
        return activity
    }

    private fun UserInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Searches the view tree depth first and returns true as soon as any TextView, buttons
     * included, shows exactly this text; any other view counts as false.
     */
    private fun View.showsText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).showsText(text) }
        else -> false
    }

    @Test
    fun showsTheUserAndLogoutRemovesItAfterTheProgressMinimum() {
        val user = signIn("carol_c")
        val activity = open(user)
        assertEquals(user.screenName, activity.text(R.id.userNickNameView))

        val button = activity.findViewById<View>(R.id.logoutButton)
        button.performClick()
        // The button goes off at once on the click; in the failure test it comes back on once the
        // answer is handled.
        assertFalse(button.isEnabled)
        // An unsubscribed subscription is taken as the sign that the request has ended and its
        // answer has been handled.
        waitFor("the server's answer handled") { activity.subscription.isUnsubscribed }
        assertNull(DataManager.getLocalUserById(user.userId!!))
        // The progress screen stays for 2 s of the main looper clock, which has not moved yet.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)

        // Three seconds of looper time go past the 2 s minimum, and only then does the screen
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLogoutSlowerThanTheProgressMinimumKeepsTheProgressUntilItsAnswer() {
        val user = signIn("erin_e")
        val activity = open(user)
        // The request waits for the test to run it, so its answer comes after the 2 s minimum.
        val io = TestScheduler()
        // With this hook, work scheduled on the RxJava IO scheduler stays queued in io until
        // triggerActions. The reset in finally restores the default scheduler even when an
        // assertion fails.
        RxJavaHooks.setOnIOScheduler { io }
        try {
            activity.findViewById<View>(R.id.logoutButton).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertFalse(activity.isFinishing)

            io.triggerActions()
        } finally {
            RxJavaHooks.reset()
        }
        waitFor("the screen closed") { activity.isFinishing }
        assertNull(DataManager.getLocalUserById(user.userId!!))
    }

    @Test
    fun aFailedLogoutShowsTheErrorAndKeepsTheUser() {
        val user = signIn("dave_d")
        // The stored session id is changed to "unknown" before the screen opens, and the test
        // expects that logout to fail.
        user.sessionId = "unknown"
        DataManager.saveUser(user)
        val activity = open(user)

        val button = activity.findViewById<View>(R.id.logoutButton)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("the button back on") { button.isEnabled }

        val error = app.getString(R.string.error_logout)
        waitFor("the error shown") { activity.findViewById<View>(R.id.content).showsText(error) }
        assertFalse(activity.isFinishing)
        assertNotNull(DataManager.getLocalUserById(user.userId!!))

        // Tapped again, the progress is shown for its 2 s once more before the next failure ends it.
        button.performClick()
        waitFor("the second answer handled") { button.isEnabled }
        // Taken after the second answer, the latest dialog is the new progress, which only the
        // following idleFor closes.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(progress.isShowing)
    }
}
