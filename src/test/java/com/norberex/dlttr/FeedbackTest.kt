/*
 * Drives the feedback screen through its send menu item. Invalid input must leave a validation
 * toast and keep the screen open. Valid input must show the sent toast, finish the activity and
 * reach the test server with both the message and the address.
 */
package com.norberex.dlttr

import android.widget.EditText
import com.norberex.dlttr.activities.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FeedbackTest : AppTest() {

    /**
     * Lazy, so each test builds the activity only when it first touches it.
     */
    private val activity by lazy { Robolectric.buildActivity(FeedbackActivity::class.java).setup().get() }

    private fun send(email: String, message: String) {
        activity.findViewById<EditText>(R.id.edit_email).setText(email)
        activity.findViewById<EditText>(R.id.edit_message).setText(message)
        shadowOf(activity).clickMenuItem(R.id.action_feedback_send)
        idle()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun invalidInputIsRefusedWithItsMessage() {
        send("me@mail.example", "")
        assertEquals(app.getString(R.string.feedback_validate_error_text), toast())

        // The message is present, so the address "me@mail" alone must raise the email error.
        send("me@mail", "Hello")
        assertEquals(app.getString(R.string.feedback_validate_email_error_text), toast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun validFeedbackGoesToTheServiceDeskAndCloses() {
        // The nanoTime suffix makes the message unique, so finding it in the server's last body
        // proves that this send arrived.
        val message = "Feedback ${System.nanoTime()}"
        send("me@mail.example", message)

        waitFor("the sent message") { toast() == app.getString(R.string.feedback_sent_text) }
        assertTrue(activity.isFinishing)
        val body = AppTest.server!!.lastFeedbackBody()
        assertTrue(body, body.contains(message) && body.contains("me@mail.example"))
    }
}
