/*
 * Collects an email and message, checks them, then sends them through FeedbackManager on an IO
 * thread and shows the outcome as a toast on the main thread. The send menu item starts
 * sendFeedback, and the subscription is bound to DESTROY so callbacks stop once the activity is
 * destroyed.
 */
package com.norberex.dlttr.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.norberex.dlttr.R
import com.norberex.dlttr.rest.feedback.FeedbackManager
import com.trello.rxlifecycle.android.ActivityEvent
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FeedbackActivity : BaseActivity() {

    /**
     * Lazy lookups, valid only after setContentView in onCreate.
     */
    private val editEmail: EditText by lazy { findViewById(R.id.edit_email) as EditText }
    private val editMessage: EditText by lazy { findViewById(R.id.edit_message) as EditText }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        initActionBar(toolbar)

        setTitle(R.string.preference_feedback_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.feedback_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.getItemId()) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_feedback_send -> {
                sendFeedback()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun sendFeedback() {

        // Null text becomes "", so a missing value fails the emptiness check below.
        val email = editEmail.text?.toString() ?: ""
        val message = editMessage.text?.toString() ?: ""

        if (email.isEmpty() || message.isEmpty()) {
            Toast.makeText(this, R.string.feedback_validate_error_text, Toast.LENGTH_SHORT)
                    .show()
            return
        } else if (!email.isEmail()) {
            Toast.makeText(this, R.string.feedback_validate_email_error_text, Toast.LENGTH_SHORT)
                    .show()
            return
        }

        FeedbackManager.executeSendFeedbackRequest(email, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent<Boolean>(ActivityEvent.DESTROY))
                .subscribe({
                    // true shows the sent text and false shows the error text; the screen closes
                    // either way.
                    Toast.makeText(this,
                            if (it) R.string.feedback_sent_text else R.string.feedback_send_error_text,
                            Toast.LENGTH_SHORT)
                            .show()

                    finish()
                }, {
                    // A failed request shows the same error text as a false result and also closes
                    // the screen.
                    Toast.makeText(this, R.string.feedback_send_error_text, Toast.LENGTH_SHORT)
                            .show()

                    finish()
                })
    }

    private fun String.isEmail(): Boolean {
        return Patterns.EMAIL_ADDRESS.toRegex().matches(this)
    }
}
