/*
 * Checks the server status of every locally stored user's task each time its alarm broadcast
 * arrives, and publishes whether any task is still unfinished. startTimer schedules a single
 * broadcast to this receiver. onReceive loads the users and queries each task, saving those that
 * are ready or canceled. It pushes the resulting Boolean into a shared subject that listenTimer
 * exposes.
 */
package com.norberex.dlttr.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.norberex.dlttr.UserManager
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.entities.TaskResponse
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.rest.RestManager

import rx.Observable
import rx.lang.kotlin.observable
import rx.subjects.PublishSubject

class TaskCheckTimer : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.e("TaskCheckTimer", "TIMEOUT!")
        // The user list is read inside the observable, and the single Boolean it maps to is
        // forwarded to every listenTimer subscriber.
        observable<List<User>> { subscriber ->
            subscriber.onNext(DataManager.getLocalUsers())
            subscriber.onCompleted()
        }.map { someHasIncompletedTasks(it) }
                .androidSafe()
                .subscribe ({ timeoutSubject.onNext(it) })
    }

    /**
     * Returns true if any user's task could not be queried or is neither ready nor canceled. A
     * null or empty list, or users without tasks, give false.
     */
    private fun someHasIncompletedTasks(users: List<User>?): Boolean {
        var hasIncompletedTasks = false
        users?.let {
            for (user in it) {
                if (user.task != null) {
                    var response: TaskResponse? = null
                    try {
                        // Any exception is swallowed and leaves response null, which counts as
                        // incomplete.
                        response = RestManager.executeTaskInfoRequest(user.task?.taskId, user.sessionId)
                    } catch (e: Exception) {
                    }
                    if (response == null) {
                        hasIncompletedTasks = true
                    }
                    if (response != null) {
                        val task = response.task
                        val (readyTask, canceledTask) = getTaskStatuses(task)
                        task?.userId = user.userId
                        if (task != null) {
                            // Ready or canceled tasks are saved through UserManager, and any other
                            // status marks the result incomplete. For example, one ready task plus
                            // one failed request still returns true.
                            if (readyTask || canceledTask) {
                                UserManager.updateTask(task)
                            } else if (!hasIncompletedTasks) {
                                hasIncompletedTasks = true
                            }
                        }
                        // Assigned even when the response carries no task, which clears the user's
                        // local task.
                        user.task = task
                    }
                }
            }
        }
        return hasIncompletedTasks
    }

    // Pair of (is ready, is canceled)
    fun getTaskStatuses(task: Task?) = Pair(task?.status?.equals(NetworkConstants.TASK_STATUS_READY, true) ?: false, task?.status?.equals(NetworkConstants.TASK_STATUS_CANCELED, true) ?: false)

    companion object {
        // Default delay in seconds for startTimer, readable anywhere but settable only inside this
        // class.
        var DEFAULT_PERIOD = 10
            private set
        // Shared by all receiver instances, so every broadcast's result reaches the same
        // listeners, and late subscribers get no earlier values.
        private val timeoutSubject = PublishSubject.create<Boolean>()

        fun listenTimer(): Observable<Boolean> = timeoutSubject.asObservable()

        fun startTimer(context: Context, timeoutSec: Int = DEFAULT_PERIOD) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, TaskCheckTimer::class.java)
            // FLAG_CANCEL_CURRENT cancels any existing matching pending intent for this receiver
            // and request code 0 before a new one is created.
            val pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            // Wall-clock deadline in milliseconds: the default 10 seconds gives now plus 10000.
            val alarmTimeout = System.currentTimeMillis() + timeoutSec * 1000
            // RTC does not wake the device, and set schedules one delivery rather than a repeating
            // one.
            alarmManager.set(AlarmManager.RTC, alarmTimeout, pIntent)
            Log.e("Timer", "Started timer in $timeoutSec sec.")
        }
    }
}
