/*
 * Turns a deletion choice from the view into a server task. The init block routes clicks to
 * makeDeleteRequest, which checks authorization, the pro purchase and whether a date range is
 * needed. runDeletionTask then sends the request, stores any returned task and reports the outcome
 * back to the view.
 */
package com.norberex.dlttr.presenters

import android.content.Context
import android.util.Log

import com.norberex.dlttr.UserManager
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.rest.RestManager
import com.norberex.dlttr.rest.TaskType
import com.norberex.dlttr.view.DeleteView

class DeletePresenter(ctx: Context, view: DeleteView): Presenter<DeleteView>(ctx, view){
    init {
        // Registered during construction, so every delete click reaches makeDeleteRequest as soon
        // as the presenter exists.
        view.applyDeleteClickAction{ makeDeleteRequest(it) }
    }

    fun makeDeleteRequest(task: TaskType){
        val user = UserManager.currentUser
        if (UserManager.isAuthorized() && user != null) {
            when {
                // Branches are checked in order, so a task type at ordinal 2 or higher without the
                // purchase shows the dialog and sends nothing, even if it is the custom type.
                task.ordinal > 1 && !BillingManager.proIsPurchased() -> view.showPurchaseDialog()
                // A case-insensitive match on the custom type waits for the view's interval before
                // starting, and both dates are formatted as yyyy-MM-dd.
                task.value.equals(NetworkConstants.TASK_TYPE_CUSTOM, true) -> view.pickDateIntervalAsync().subscribe { interval ->
                    val startDate = interval.start.toString("yyyy-MM-dd")
                    val endDate = interval.end.toString("yyyy-MM-dd")
                    Log.e("DeletePresenter", "$startDate - $endDate")
                    runDeletionTask(user, task.value, startDate, endDate)
                }
                else -> runDeletionTask(user, task.value, null, null)
            }
        } else {
            // Reached when the user is not authorized or no current user is set.
            view.showLoginScreen()
        }
    }

    private fun runDeletionTask(user: User, taskType: String, startDate: String?, endDate: String?) {
        // Progress is shown before the request. The subscription ignores each item and calls
        // showError on failure or onDeletingStarted on completion.
        view.showPreparingProgress()
        // A null session id is sent as an empty string, and only the custom branch passes non-null
        // dates.
        RestManager.addAndExecuteNewTask(user.sessionId.orEmpty(), taskType, startDate, endDate)
                .doOnNext {
                    // Responses without a task are skipped; otherwise the task is stamped with the
                    // user's id before UserManager stores it.
                    if (it != null && it.task != null) {
                        val task = it.task
                        task?.userId = user.userId
                        UserManager.addTask(task!!)
                    }
                }
                .androidSafe()
                .subscribe({  }, { view.showError(it) }, { view.onDeletingStarted() })
    }
}
