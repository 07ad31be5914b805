/*
 * Base fragment that shows one full-screen progress dialog, created lazily and reused, and takes
 * its host activity as a delete listener when attached. The dialog is dismissed whenever the view
 * is destroyed, so subclasses only need to show it.
 */
package com.norberex.dlttr.fragments

import android.app.Activity
import android.content.Context

import com.norberex.dlttr.interfaces.DeleteListener
import com.norberex.dlttr.views.FullScreenProgressDialog
import com.trello.rxlifecycle.components.RxFragment

open class UserStateAbstractFragment : RxFragment() {

    private var progressDialog: FullScreenProgressDialog? = null

    protected var deleteListener: DeleteListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // This stays null when the host activity does not implement DeleteListener, so subclasses
        // must call it through a safe call.
        deleteListener = activity as? DeleteListener
    }

    protected fun showProgressDialog(context: Context, messageResId: Int? = null) {
        // The dialog is built with the first context passed in and reused afterwards; later
        // contexts are ignored.
        if (progressDialog == null) {
            progressDialog = FullScreenProgressDialog(context)
        }
        progressDialog?.show(messageResId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissProgressDialog()
    }

    protected fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }
}
