/*
 * Shows the result of a finished deletion task, read from UserManager's current user. When the
 * task's deleted count is "0" or missing, the button offers choosing a different period and a
 * no-tweets message is shown. Otherwise the status label, deleted count and elapsed time are
 * filled in. Tapping the button fetches the task again through UserManager and stores it, then
 * opens the user's Twitter profile unless the fresh count is "0". The single request subscription
 * is kept so onDestroy can end it.
 */
package com.norberex.dlttr.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.extensions.toHumanString
import com.norberex.dlttr.rest.NetworkConstants
import org.joda.time.Duration
import rx.Subscription
import rx.subscriptions.Subscriptions

class SuccessFragment : UserStateAbstractFragment() {
    var subscription: Subscription = Subscriptions.empty()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.success_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        deleteListener?.clearErrors()

        // The same button serves both layouts; its handler refreshes the task before deciding
        // whether to open the profile.
        view.findViewById<Button>(R.id.showResultsButton)?.setOnClickListener {
            val taskId = UserManager.currentUser?.task?.taskId
            taskId?.let {
                subscription = UserManager.getDeleteTaskObservable(it)
                        .androidSafe()
                        .compose(bindToLifecycle())
                        .subscribe { result ->
                            result?.let {
                                UserManager.updateTask(it)
                            }
                            // Kotlin's nullable equals returns false when result or its count is
                            // null, so a missing result still leads to showResult; only "0" skips
                            // it.
                            val isZeroDeletedStatusesCount =
                                    result?.deletedStatusesCount.equals("0", ignoreCase = true)
                            if (!isZeroDeletedStatusesCount) showResult()
                        }
            }
        }

        // A missing count is treated as nothing deleted
        if (UserManager.currentUser?.task?.deletedStatusesCount?.equals(
                "0", ignoreCase = true) ?: true) {
            view.findViewById<Button>(R.id.showResultsButton)?.setText(R.string.chose_different_period)
            (view.findViewById(R.id.taskStatusView) as? TextView)?.setText(R.string.no_tweets_for_deleting)
        } else {
            (view.findViewById(R.id.taskStatusView) as? TextView)?.setText(
                    getStatusMessage(UserManager.currentUser?.task?.status))

            (view.findViewById(R.id.deletedCountView) as? TextView)?.text =
                    UserManager.currentUser?.task?.deletedStatusesCount

            (view.findViewById(R.id.deletedTimeView) as? TextView)?.text =
                    getDeletingTimeMessage(UserManager.currentUser?.task)
        }
    }

    fun showResult() {
        val screenName = UserManager.currentUser?.screenName
        val url = "https://twitter.com/" + screenName
        val i = Intent(Intent.ACTION_VIEW)
        // ACTION_VIEW on an https URI lets the system choose an app that can show the profile
        // page.
        i.data = Uri.parse(url)
        startActivity(i)
    }

    private fun getDeletingTimeMessage(task: Task?): String? {
        var message: String? = null
        val template = getString(R.string.tweet_count_message)
        // Both timestamps must be present; otherwise null is returned and the time view's text is
        // set to null.
        if (task?.created != null && task.updated != null) {
            // The interval is updated minus created in milliseconds: created 1000 and updated
            // 61000 give a 60000 ms Duration, which toHumanString turns into the text placed into
            // the template.
            val interval = Duration(
                    task.updated!!.time - (task.created?.time ?: 0))
            if (template != null) {
                message = String.format(template, interval.toHumanString(activity))
            }
        }
        return message
    }

    /**
     * Maps the server status string to a label resource; any status not matched, including null,
     * gets the error label.
     */
    private fun getStatusMessage(status: String?): Int =
            when (status) {
                NetworkConstants.TASK_STATUS_READY -> R.string.deleting_success_label
                NetworkConstants.TASK_STATUS_CANCELED -> R.string.deleting_canceled_label
                NetworkConstants.TASK_STATUS_ERROR -> R.string.deleting_error_label
                else -> R.string.deleting_error_label
            }

    override fun onDestroy() {
        // Ends a refresh request that is still running when the fragment is destroyed.
        subscription.unsubscribe()
        super.onDestroy()
    }
}
