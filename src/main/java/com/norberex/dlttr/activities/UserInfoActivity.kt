/*
 * Shows a user's photo, full name and screen name, loaded by a loader from the id passed in the
 * launching intent, and lets that user log out. A logout click sends the session id to the REST
 * layer and shows a full-screen progress dialog. A successful reply deletes the user through
 * UserManager and asks the dialog to dismiss, and that dismissal finishes the activity. A failed
 * reply shows an error and re-enables the button. The request's subscription is kept so that
 * onDestroy can unsubscribe it.
 */
package com.norberex.dlttr.activities

import android.app.LoaderManager
import android.content.Loader
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.entities.LogoutResponse
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.loaders.UserLoader
import com.norberex.dlttr.rest.RestManager
import com.norberex.dlttr.views.FullScreenProgressDialog
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style
import rx.Subscription
import rx.subscriptions.Subscriptions

class UserInfoActivity: BaseActivity(), LoaderManager.LoaderCallbacks<User>, FullScreenProgressDialog.FullScreenProgressDialogListener
{
    companion object
    {
        // Intent extra key read in onCreateLoader; other classes can read it, but only this class
        // can reassign it.
        var USER_ID = "user_id"
            private set
    }

    // Created on first use; its dismissal callback is this activity, so dismissing it finishes the
    // screen.
    private val progressDialog: FullScreenProgressDialog by lazy {
            FullScreenProgressDialog(this).also {
        it.setFullScreenProgressDialogListener(this@UserInfoActivity)}}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_info_activity)
        val toolbar: Toolbar = findViewById(R.id.toolbar) as Toolbar
        with(toolbar)
        {
            setSupportActionBar(this)
            val actionBar = supportActionBar!!
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        val logoutButton: Button = findViewById(R.id.logoutButton) as Button
        logoutButton.setOnClickListener {
            // With no loaded user or no session id the click does nothing and the button stays
            // enabled.
            val sessionId = user?.sessionId
            if (sessionId != null)
            {
                // Kept disabled while the request runs, and re-enabled only when logout fails.
                logoutButton.isEnabled = false
                showProgressDialog(R.string.progress_bar_logout_message)
                subscription = RestManager.executeLogoutRequest(sessionId)
                        .onErrorReturn {
                            runOnUiThread { Crouton.makeText(this, getString(R.string.error_logout), Style.ALERT, findViewById(R.id.content) as? ViewGroup).show() }
                            null
                        }
                        .doOnNext {
                            // Runs before the subscriber, so the stored user is removed before the
                            // dialog is dismissed; user is non-null here because its sessionId
                            // started the request.
                            if(isLogoutSucceed(it))
                            {
                                UserManager.deleteUser(this.user!!)
                            }
                        }
                        .androidSafe()
                        .compose(bindToLifecycle())
                        .subscribe {
                            // For a reply whose logout is "OK", succeed is true and the dialog may
                            // dismiss and finish; any other reply leaves the dialog handling false
                            // and re-enables the button.
                            val succeed = isLogoutSucceed(it)
                            dismissProgressDialogIfPossible(succeed)
                            if(!succeed)
                            {
                                logoutButton.isEnabled = true
                            }
                        }
            }
        }
        // Restarting replaces any earlier loader with id 0, and forceLoad starts the load at once;
        // the result arrives in onLoadFinished.
        loaderManager.restartLoader(0, null, this)
        loaderManager.getLoader<User>(0).forceLoad()
    }

    override fun onFullScreenProgressDialogDismiss() {
        finish()
    }

    protected fun showProgressDialog(messageResId: Int? = null)
    {
        progressDialog?.show(messageResId)
    }

    protected fun dismissProgressDialogIfPossible(value:Boolean)
    {
        progressDialog?.dismissIfPossible(value)
    }



    private var user:User? = null

    // Starts empty, so onDestroy can unsubscribe even if logout was never clicked.
    var subscription: Subscription = Subscriptions.empty()

    fun isLogoutSucceed(response: LogoutResponse?): Boolean
    {
        // Compares ignoring case; a null response or a null logout field counts as failure.
        return response?.logout?.equals("ok", true) ?: false
    }


    override fun onCreateLoader(id: Int, args: Bundle?): Loader<User>? {
        return UserLoader(this, intent.getStringExtra(USER_ID))
    }

    override fun onLoadFinished(loader: Loader<User>?, user: User?) {
        // Kept so that the logout click can read its session id.
        this.user = user
        Glide.with(this).load(user?.photo).into(findViewById(R.id.userIcon) as CircleImageView?)
        (findViewById(R.id.userFullNameView) as TextView).text = user?.name
        (findViewById(R.id.userNickNameView) as TextView).text = user?.screenName
    }

    override fun onLoaderReset(loader: Loader<User>?) {
    }

    override fun onDestroy() {
        subscription.unsubscribe()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId)
        {
            // Home behaves like the back key.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
