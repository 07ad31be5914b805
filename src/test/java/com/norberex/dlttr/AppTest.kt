package com.norberex.dlttr

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.google.gson.Gson
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Auth
import com.norberex.dlttr.entities.User
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.utils.PreferenceManager
import de.keyboardsurfer.android.widget.crouton.Crouton
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.subjects.BehaviorSubject
import stubserver.StandInServer
import sun.misc.Unsafe
import java.net.URL

/**
 * Runs each test on the app as Robolectric creates it, with the stand-in server on the port that
 * the endpoint setting (pom.xml) names.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: StandInServer? = StandInServer.start(StandInServer.portFrom(NetworkConstants.ENDPOINT))
    }

    protected val app: App
        get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun useThisTestsApp() {
        // The app's Kotlin objects and static fields outlive the Application of one test.
        setStatic(PreferenceManager::class.java, "mContext", app)
        setStatic(PreferenceManager::class.java, "mSharedPreferences",
                android.preference.PreferenceManager.getDefaultSharedPreferences(app))
        setStatic(AppActivity::class.java, "mSettingsManager", null)
        BillingManager.setProState(false)
        // Screens of earlier tests are never destroyed: a new user state subject leaves them behind.
        val userState = BehaviorSubject.create<User?>(null as User?)
        setStatic(UserManager::class.java, "userStateSubject", userState)
        setStatic(UserManager::class.java, "userStateObservable", userState.asObservable())
        UserManager.currentUser = null
        // The system's sticky connectivity broadcast, which tells ConnectivityWatcher the state.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // An earlier test's lasting crouton would hold the library's static queue.
        Crouton.cancelAllCroutons()
        idle()
    }

    /** Sets a static field, final ones too (a Kotlin object's vals are static finals). */
    private fun setStatic(owner: Class<*>, name: String, value: Any?) {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val field = owner.getDeclaredField(name)
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for up to ten seconds of background work. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /** The sign-in JSON in the pre element of the callback page that the login page leads to. */
    protected fun loginPageJson(screenName: String = "stand_in_user"): String {
        val page = URL("${NetworkConstants.LOGIN}?user=$screenName").openConnection()
        val html = page.getInputStream().reader().readText()
        assertTrue(page.url.toString().startsWith(NetworkConstants.OAUTH + "?oauth_token="))
        return html.substringAfter("<pre>").substringBefore("</pre>")
    }

    /** A user signed in at the server, stored active and loaded as the current user. */
    protected fun signIn(screenName: String = "stand_in_user"): User {
        val login = Gson().fromJson(loginPageJson(screenName), Auth::class.java).login!!
        val user = login.user!!
        user.sessionId = login.session
        DataManager.saveUser(user)
        DataManager.markUserAsActive(user)
        UserManager.reloadUser()
        waitFor("the current user") { UserManager.currentUser?.userId == user.userId }
        return UserManager.currentUser!!
    }
}
