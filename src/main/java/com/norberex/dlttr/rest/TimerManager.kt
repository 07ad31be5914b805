/*
 * Schedules a single broadcast to TaskCheckTimer, set to fire the given number of seconds from
 * now.
 */
package com.norberex.dlttr.rest

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.norberex.dlttr.receivers.TaskCheckTimer

object TimerManager {
	val DEFAULT_PERIOD = 3
	val VISIBLE_PERIOD = 2
	val FOREGROUND_PERIOD = 5

	fun restartTimer(context: Context, periodSec: Int) {
		val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val intent = Intent(context, TaskCheckTimer::class.java)
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any pending alarm, so each call
		// restarts the timer rather than adding a second one.
		val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + periodSec * 1000, pendingIntent)
	}
}
