/*
 * Screen contract for deletion: an asynchronous date-interval picker, a callback receiving the
 * chosen task type, and progress, login, purchase and error states.
 */
package com.norberex.dlttr.view

import com.norberex.dlttr.rest.TaskType
import org.joda.time.Interval
import rx.Observable

interface DeleteView : View {
    fun pickDateIntervalAsync(): Observable<Interval>
    fun applyDeleteClickAction(action: (taskType: TaskType) -> Unit)
    fun showPreparingProgress()
    fun onDeletingStarted()
    fun showLoginScreen()
    fun showPurchaseDialog()
    fun showError(error: Throwable?)
}
