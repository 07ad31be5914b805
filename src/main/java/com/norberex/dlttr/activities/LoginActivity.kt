/*
 * Signs a user in through a WebView login page and turns the JSON that the server prints into a
 * stored, active user. The page loads with JavaScript enabled. Whenever loading reaches 100
 * percent, the chrome client injects a script that passes the text of the first pre element to
 * HandleUserJavascriptInterface.processHTML. That callback parses the text once with Gson and
 * hands a valid user to onUserLoaded on the UI thread, which checks tasks, checks PRO and saves to
 * the database in one Rx chain. The activity observes that chain itself: completion finishes it,
 * and an error shows a toast and finishes it.
 */
package com.norberex.dlttr.activities

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import com.norberex.dlttr.R
import com.norberex.dlttr.UserManager
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.entities.Auth
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.extensions.androidSafe
import com.norberex.dlttr.receivers.TaskCheckTimer
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.rest.RestManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Modifier

import rx.Observable
import rx.Observer
import rx.Subscription
import rx.subscriptions.Subscriptions

class LoginActivity : BaseActivity(), Observer<User> {

    private var JsWorkFlag = false

    /**
     * The overlay with the progress spinner: shown when a page starts and left visible over OAuth
     * and error pages.
     */
    private val mEmptyView: View by lazy { findViewById(R.id.empty_view) }
    /**
     * Starts empty so onDestroy can unsubscribe even when no user was ever loaded.
     */
    private var subscription: Subscription = Subscriptions.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        val toolbar = findViewById(R.id.toolbar) as Toolbar?
        this.initActionBar(toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the spinner gets the primary color; the single empty state set
            // in the ColorStateList matches every view state.
            val pb = mEmptyView.findViewById(R.id.progress) as? ProgressBar
            pb?.setIndeterminateTintList(ColorStateList(arrayOf(IntArray(1)), intArrayOf(resources.getColor(R.color.colorPrimary))))
        }
        val webView = findViewById(R.id.web_view) as WebView
        // Registered before the first load so the injected script can reach window.HTMLOUT.
        webView.addJavascriptInterface(HandleUserJavascriptInterface(), "HTMLOUT")
        with(webView) {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    mEmptyView.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // A URL containing the OAUTH or ERROR marker keeps the overlay up, so those
                    // pages stay covered by the spinner; a null URL counts as neither.
                    val isOAuth = url?.contains(NetworkConstants.OAUTH) ?: false
                    val isError = url?.contains(NetworkConstants.ERROR) ?: false
                    if (!isOAuth && !isError) {
                        mEmptyView.visibility = View.GONE
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    Log.e("WebChrome", "view $view, progress $newProgress")
                    // This fires for every page that reaches 100 percent, but only the first
                    // processHTML call does any work.
                    if (newProgress == 100 && view != null) {
                        view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('pre')[0].innerHTML);")
                    }
                }
            }
            loadUrl(NetworkConstants.LOGIN)
        }
    }

    /**
     * Only logs; completion or error, not the emitted value, decides what happens next.
     */
    override fun onNext(user: User?) {
        Log.e("LoginActivity#onNext", " user = $user")
    }

    override fun onCompleted() {
        Log.e("LoginActivity", "onCompleted")
        finish()
    }

    override fun onError(e: Throwable?) {
        Log.e("LoginActivity", "onError")
        e?.printStackTrace()
        showErrorMessage()
    }

    private fun showErrorMessage() {
        Toast.makeText(this, getString(R.string.error_logout), Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun onUserLoaded(user: User) {
        // The steps run in order: checkTasks, then checkPro on the same user, then the save
        // Observable replaces the value. Kept in subscription so onDestroy can cancel it.
        subscription = rx.Observable
                .just(user).doOnNext {
            Log.e("LoginActivity", "checking tasks...")
            this.checkTasks(user)
        }.doOnNext {
            Log.e("LoginActivity", "checking PRO...")
            this.checkPro(it)
        }.flatMap {
            Log.e("LoginActivity", "saving user...")
            this.saveUserInDb(user)
        }.androidSafe()
                .subscribe(this)
    }

    /**
     * With a session id, the user is marked synchronized only when the server returns an active
     * task; without one the user is left unchanged.
     */
    private fun checkTasks(user: User) {
        val sessionId = user.sessionId
        if (sessionId != null) {
            val response = RestManager.getActiveTask(sessionId)
            user.task = response?.task
            user.isSynchronized = user.task != null
        }
    }

    /**
     * Asks the server to make the remote user PRO only when a purchase exists and there is a
     * session id; the response is logged, not acted on.
     */
    private fun checkPro(user: User?) {
        val sessionId = user?.sessionId
        if (BillingManager.proIsPurchased() && sessionId != null) {
            val result = RestManager.executeMakeRemoteUserProRequest(sessionId)
            Log.e("executeMakeRemoteUserProRequest", "response ${result.ok}")
        }
    }

    /**
     * Marks the user active before adding; the task check timer starts only if the saved user has
     * the task found by checkTasks.
     */
    private fun saveUserInDb(user: User): Observable<User> {
        user.active = true
        return UserManager.addNewUser(user).doOnNext {
            Log.e("LoginActivity", "Saving completed ($it)")
            if (it.task != null) {
                Log.e("LoginActivity", "user has some tasks, starting timer..")
                TaskCheckTimer.startTimer(this)
            }
        }
    }

    inner class HandleUserJavascriptInterface {

        /**
         * isFirstIn limits parsing to the first call; wasUser blocks a second onUserLoaded.
         */
        private var isFirstIn = true
        private var wasUser = false

        /**
         * Invoked from the WebView's JavaScript bridge thread, so UI work below goes through
         * runOnUiThread.
         */
        @JavascriptInterface
        fun processHTML(html: String) {
            if (isFirstIn) {
                isFirstIn = false
                // Final, transient and static fields of the entities are skipped when parsing.
                val gson = GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC).create()
                var auth: Auth? = null
                try {
                    auth = gson.fromJson(html, Auth::class.java)
                } catch(e: JsonSyntaxException) {
                    // malformed JSON leaves auth null and is reported as a login error below
                }
                val u = auth?.login?.user
                // The session id arrives beside the user under login and is copied onto it for the
                // REST calls that follow.
                u?.sessionId = auth?.login?.session
                Log.e("fromJson", "user = $u, userId = ${u?.userId}, wasUser = $wasUser")
                // Malformed JSON, a missing user or a null userId all take the error branch, which
                // logs the server message if any and finishes with a toast.
                if (u != null && u.userId != null && !wasUser) {
                    wasUser = true
                    this@LoginActivity.runOnUiThread {
                        Log.e("processHTML", Thread.currentThread().name)
                        this@LoginActivity.onUserLoaded(u)
                    }
                } else {
                    Log.e("login_error", auth?.error?.msg ?: "unknown error")
                    this@LoginActivity.runOnUiThread { showErrorMessage() }
                }
            }
        }
    }

    override fun onDestroy() {
        // The sync manager is created before the cookie manager is used; all cookies are removed
        // so the next login starts without the old session.
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
        subscription.unsubscribe()
        super.onDestroy()
    }

    override fun onBackPressed() {
        this.backStackProcessing {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up navigation pops a fragment or finishes, then still falls through to the default
        // handling.
        if (item?.itemId == android.R.id.home) {
            this.popOrFinish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun popOrFinish() {
        backStackProcessing {
            finish()
        }
    }

    /**
     * Pops the fragment back stack while it has entries; only when it is empty does it run the
     * given action.
     */
    private fun backStackProcessing(method: () -> Unit) {
        fragmentManager.let {
            if (it.backStackEntryCount > 0) {
                it.popBackStack()
            } else {
                method()
            }
        }
    }
}
