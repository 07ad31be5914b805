/*
 * Handles an incoming cloud message whose bundle names a task. The task is looked up through
 * DataManager, then updated on a background thread with ready status, the current time and the
 * sent count, and saved through UserManager. When App reports that the app is not visible, the
 * message text is also shown as a notification that opens MainActivity. A message with no bundle
 * or an unknown task id is ignored.
 */
package com.norberex.dlttr.gcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import com.norberex.dlttr.App
import com.norberex.dlttr.MainActivity
import com.norberex.dlttr.R
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.rest.NetworkConstants
import com.google.android.gms.gcm.GcmListenerService
import java.util.Date
import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers

class GcmIntentService : GcmListenerService() {
    /**
     * Used as the PendingIntent request code and incremented per notification, so each
     * notification gets its own PendingIntent. Because of the post-increment, the first message
     * uses request code 1 and is posted under notification id 2.
     */
    var notificationId = 1

    override fun onMessageReceived(from: String?, data: Bundle?) {
        if (data != null) {
            // The "task" key carries the id. When no task is found, nothing is updated and no
            // notification is shown.
            val task = DataManager.getTaskById(data.getString("task"))
            if (task != null) {
                // The update runs asynchronously, so the notification below can appear before the
                // task is saved.
                updateCompletedTask(task, data.getString("count"))
                // Only notify when the app is not in the foreground
                if (!App.applicationIsVisible()) {
                    val message: String? = data.getString("message")
                    sendNotification(message)
                }
            }
        }
    }

    private fun sendNotification(msg: String?) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_UPDATE_CURRENT refreshes a matching PendingIntent in place, and the distinct
        // request code keeps intents from earlier notifications separate.
        val contentIntent = PendingIntent.getActivity(this, notificationId++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val appName = resources.getString(R.string.app_name)
        // Big text style lets a long message expand beyond the single collapsed line set by
        // setContentText.
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(appName)
        bigTextStyle.bigText(msg)
        val mBuilder = NotificationCompat.Builder(this)
        mBuilder.setSmallIcon(R.drawable.ic_push)
        mBuilder.setContentTitle(appName)
        mBuilder.setStyle(bigTextStyle)
        mBuilder.setContentText(msg)
        // Tapping the notification both dismisses it and opens MainActivity.
        mBuilder.setAutoCancel(true)
        mBuilder.setContentIntent(contentIntent)
        nm.notify(notificationId, mBuilder.build())
    }

    private fun updateCompletedTask(task: Task, count: String?) {
        // Subscribing and observing on new threads keeps the task mutation and
        // UserManager.updateTask off the thread that delivered the message.
        Observable.just(task).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe(Action1<Task> {
            if (it != null) {
                it.status = NetworkConstants.TASK_STATUS_READY
                it.updated = Date()
                it.deletedStatusesCount = count
            }
            UserManager.updateTask(it)
        })
    }
}
