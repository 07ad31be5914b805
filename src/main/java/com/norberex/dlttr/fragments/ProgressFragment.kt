/*
 * Shows the in-progress screen for a deletion task, keeps the bird progress animation per user and
 * lets the user cancel the task. On creation, connectivity changes are combined with restart
 * requests from TaskCheckTimer. While the network is up, errors are cleared on deleteListener and
 * the timer is restarted when asked; otherwise a no-connection error is reported. Cancel clicks
 * pass only while the last known connectivity status is up, and they send a cancel request whose
 * returned task updates UserManager and this fragment's task field. Animation state is restored in
 * onActivityCreated and saved in onStop, both keyed by the current user.
 */
package com.norberex.dlttr.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.entities.Task
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.extensions.isInternetUp
import com.norberex.dlttr.receivers.TaskCheckTimer
import com.norberex.dlttr.rest.RestManager
import com.norberex.dlttr.utils.ConnectivityWatcher
import com.norberex.dlttr.views.BirdProgressHelper
import com.norberex.dlttr.views.TwitterBirdProgressView
import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus
import com.jakewharton.rxbinding.view.RxView
import rx.Observable
import rx.Subscription
import rx.subscriptions.Subscriptions

class ProgressFragment : UserStateAbstractFragment() {
    /**
     * Starts empty so onDestroy can unsubscribe even when no cancel request was ever made.
     */
    var subscription: Subscription = Subscriptions.empty()
    var user: User? = null
    var task: Task? = null

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.progress_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        user = UserManager.currentUser

        val animationHelper = BirdProgressHelper.getInstance()
        // Restores only when an earlier onStop saved a state for this user; the lookup is repeated
        // for the call below.
        if (animationHelper.getProgressAnimationState(user?.userId) != null) {
            (view.findViewById(R.id.progressBird) as TwitterBirdProgressView).setSavedState(
                    BirdProgressHelper.getInstance().getProgressAnimationState(user?.userId))
        }

        val requestRestartTimerObservable: Observable<Boolean> = TaskCheckTimer.listenTimer()

        val connectivityObservable: Observable<ConnectivityStatus> =
                ConnectivityWatcher.observeConnectivity()

        // combineLatest emits nothing until both sources have emitted once, then emits the pair
        // again whenever either changes, so a connectivity change reuses the last restart flag.
        Observable.combineLatest(
                connectivityObservable,
                requestRestartTimerObservable) { status, restartTimer -> restartTimer to status }
                .compose(bindToLifecycle())
                .subscribe {
                    val restartTimer = it.first
                    val status = it.second
                    Log.e("ProgressFragment", "Restart timer $restartTimer, connectivity $status")
                    if (status.isInternetUp()) {
                        deleteListener?.clearErrors()
                        // The timer is restarted only when the timer stream asked for it and the
                        // network is up at that moment.
                        if (restartTimer) {
                            activity?.let { TaskCheckTimer.startTimer(it) }
                        }
                    } else {
                        deleteListener?.onError(null, R.string.no_internet_connection, true)
                    }
                }

        // withLatestFrom drops clicks that arrive before connectivity has emitted, and the filter
        // drops clicks while offline, so no cancel request is sent in either case.
        RxView.clicks(view.findViewById(R.id.cancelDeletingButton) as Button)
                .withLatestFrom(connectivityObservable, { click, status -> status })
                .filter { it.isInternetUp() }
                .compose(bindToLifecycle())
                .subscribe {
                    val sessionId = UserManager.currentUser?.sessionId
                    val taskId = UserManager.currentUser?.task?.taskId
                    // Both ids are read from UserManager at click time, not from the user captured
                    // above; if either is null the click does nothing.
                    if (sessionId != null && taskId != null) {
                        (view.findViewById(R.id.cancelDeletingButton) as Button?)?.isEnabled = false
                        showProgressDialog(activity, R.string.progress_bar_cancel_message)
                        // Kept in a field so onDestroy can unsubscribe it; a later click replaces
                        // the stored subscription.
                        subscription = RestManager.executeCancelTaskRequest(taskId, sessionId)
                                .map { response ->
                                    val newTask = response?.task
                                    newTask?.let {
                                        // A null task in the response leaves UserManager
                                        // unchanged, but the fragment's task field is still set to
                                        // null below.
                                        UserManager.updateTask(it)
                                    }
                                    return@map newTask
                                }
                                .androidSafe()
                                .compose(bindToLifecycle())
                                .subscribe({ nullableTask ->
                                    (view.findViewById(R.id.cancelDeletingButton) as Button?)?.isEnabled = true
                                    task = nullableTask
                                }, { error ->
                                    (view.findViewById(R.id.cancelDeletingButton) as Button?)?.isEnabled = true
                                    error.printStackTrace()
                                    deleteListener?.onError(null,
                                            R.string.error_deleting, false)
                                    // The dialog is dismissed here on error and in the completion
                                    // handler on success, not when the task arrives.
                                    dismissProgressDialog()
                                }, { dismissProgressDialog() })
                    }
                }

        TaskCheckTimer.startTimer(activity, 1)
    }

    override fun onStop() {
        super.onStop()
        val animationHelper = BirdProgressHelper.getInstance()
        // Saved under the user read in onActivityCreated, so the next progress screen for that
        // user can resume the animation.
        animationHelper.save(user, (view.findViewById(R.id.progressBird) as TwitterBirdProgressView?)?.state)
    }

    override fun onDestroy() {
        subscription.unsubscribe()
        super.onDestroy()
    }
}
