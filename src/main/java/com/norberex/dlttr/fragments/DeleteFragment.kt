/*
 * Runs the delete screen, where a pager picks the task type, a button starts deletion, and a
 * dialog offers the pro purchase. A DeletePresenter created in onActivityCreated drives it through
 * the DeleteView callbacks: it installs the delete action and is told about progress, errors,
 * login and date picking. Each pager change is saved as the current user's favourite task type and
 * decides whether the pro-available text shows. onCreate must set rootActivity and
 * activityCheckout before the billing dialog is first built, because the lazy dialog reads both.
 */
package com.norberex.dlttr.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.norberex.dlttr.MainActivity
import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.activities.LoginActivity
import com.norberex.dlttr.adapters.TaskPagerAdapter
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.billing.InApps
import com.norberex.dlttr.extensions.animateVisibilityChange
import com.norberex.dlttr.presenters.DeletePresenter
import com.norberex.dlttr.rest.TaskType
import com.norberex.dlttr.view.DeleteView
import com.norberex.dlttr.views.BirdProgressHelper
import com.norberex.dlttr.views.DeleteButton
import com.norberex.dlttr.views.FreePager

import org.joda.time.Interval
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout

import rx.Observable
import rx.Subscription
import rx.subscriptions.Subscriptions

class DeleteFragment : UserStateAbstractFragment(), DeleteView {
    private lateinit var presenter: DeletePresenter
    /**
     * Built on the first showPurchaseDialog call and reused after that.
     */
    private val billingDialog by lazy { createBillingDialog() }

    /**
     * Each lookup runs on first access against the fragment's view, so these are first touched in
     * onActivityCreated, after onCreateView has inflated the layout.
     */
    private val deleteButton by lazy { view.findViewById(R.id.deleteButton) as DeleteButton }
    private val prevTaskButton by lazy { view.findViewById(R.id.prevTaskButton) as ImageButton }
    private val nextTaskButton by lazy { view.findViewById(R.id.nextTaskButton) as ImageButton }
    private val taskSelectionPager by lazy { view.findViewById(R.id.taskSelectionPager) as FreePager }
    private val deleteButtonContainer by lazy { view.findViewById(R.id.deleteButtonContainer) as ViewGroup }
    private val proAvailableText by lazy { view.findViewById(R.id.pro_available) as TextView }

    /**
     * Pager indexes of the two intervals usable without pro; isProTextNeed compares against them.
     */
    private val DAY_INTERVAL_POSITION = 1
    private val HOUR_INTERVAL_POSITION = 0
    /**
     * Starts as an empty subscription so onDestroy can unsubscribe without a null check.
     */
    private var subscription: Subscription = Subscriptions.empty()
    private var adapter: TaskPagerAdapter? = null
    private lateinit var rootActivity: Activity
    private lateinit var activityCheckout: ActivityCheckout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity = activity
        // The host must be MainActivity; any other activity makes this cast throw.
        activityCheckout = (rootActivity as MainActivity).activityCheckout
        adapter = TaskPagerAdapter(rootActivity, resources.getStringArray(R.array.tasks_type_title))
    }

    /**
     * Runs before onCreate, so rootActivity is already set if the activity is attached.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if (activity != null) {
            rootActivity = activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.delete_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Clears any error still shown by the listener from an earlier pass.
        deleteListener?.clearErrors()
        presenter = DeletePresenter(activity, this)
        nextTaskButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                taskSelectionPager?.switchToNext()
            }
        })

        prevTaskButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                taskSelectionPager?.switchToPrev()
            }
        })
        // Restores the saved favourite type; with no user it falls back to index 0, the hour
        // interval.
        taskSelectionPager?.current = UserManager.currentUser?.favouriteTaskType ?: 0

        taskSelectionPager?.setOnPageChangeListener(object : FreePager.OnPageChangeListener {
            override fun onPageChanged(position: Int) {
                // The position is kept on the in-memory user and, only when a userId exists, also
                // passed to UserManager.setUserFavouriteType.
                UserManager.currentUser?.apply {
                    favouriteTaskType = position
                    userId?.let {
                        UserManager.setUserFavouriteType(it, position)
                    }
                }
                proAvailableText?.animateVisibilityChange(isProTextNeed(position))
            }
        })
        // Sets the starting visibility; for example position 2 without pro shows the text, while 0
        // or 1 hides it.
        proAvailableText?.animateVisibilityChange(isProTextNeed(taskSelectionPager?.current ?: 0))
    }

    // Only the hour and day intervals are available without the pro purchase
    private fun isProTextNeed(position: Int) = position != HOUR_INTERVAL_POSITION &&
            position != DAY_INTERVAL_POSITION && !BillingManager.proIsPurchased()


    private fun createBillingDialog() = AlertDialog.Builder(rootActivity).setMessage(R.string.buy_pro_message)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // whenReady defers the request until Checkout is ready; the purchase result
                    // goes to the activity's purchaseFlow.
                    activityCheckout.whenReady(object : Checkout.ListenerAdapter() {
                        override fun onReady(requests: BillingRequests) {
                            requests.purchase("inapp", InApps.PRO_ACCOUNT.id, null, activityCheckout.purchaseFlow);
                        }
                    });
                }
            }).create()

    override fun showPurchaseDialog() {
        billingDialog?.show()
    }

    override fun applyDeleteClickAction(action: (type: TaskType) -> Unit) {
        deleteButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The pager position is used as an index into TaskType.values(), so pager order
                // must match enum order; position 1 gives TaskType.values()[1].
                action(TaskType.values()[currentTaskNumber])
            }
        })
    }

    override fun pickDateIntervalAsync(): Observable<Interval> {
        // The returned Observable emits the Interval picked in the dialog shown on this fragment's
        // manager.
        return DatePeriodPickDialog.show(fragmentManager)
    }

    override fun showLoginScreen() {
        val loginIntent = Intent(rootActivity, LoginActivity::class.java)
        startActivity(loginIntent)
    }

    override fun showPreparingProgress() {
        // Disabled so repeated taps cannot start a second run; onDeletingStarted or showError turn
        // it back on.
        deleteButton?.isEnabled = false
        showProgressDialog(rootActivity, R.string.progress_bar_delete_message)
    }

    /**
     * Falls back to 0 when the pager is null.
     */
    private val currentTaskNumber
        get() = taskSelectionPager?.current ?: 0

    override fun onDestroy() {
        // Stops any pending work before the fragment is torn down.
        subscription.unsubscribe()
        super.onDestroy()
    }

    override fun showError(error: Throwable?) {
        // Presenter callbacks can arrive after the fragment has been removed; the isAdded check
        // skips dialog and view work then.
        if (isAdded) {
            dismissProgressDialog()
            error?.printStackTrace()
            deleteButton?.isEnabled = true
            deleteListener?.onError(deleteButtonContainer, R.string.error_deleting, false)
        }
    }

    override fun onDeletingStarted() {
        if (isAdded) {
            Log.e("DeleteFragment", isAdded.toString())
            deleteButton?.isEnabled = true
            // Hands the current user to the BirdProgressHelper singleton once deletion has begun.
            BirdProgressHelper.getInstance().save(UserManager.currentUser, null)
        }
    }

}
