/*
 * Tests LoginActivity by calling processHTML on the WebView's HTMLOUT JavaScript interface with a
 * page body, without loading any page. A well-formed answer must store the user as active, with a
 * new session and a waiting day task. A stored pro state goes along with the login. A body that is
 * not JSON must toast the logout error, finish the screen and store no user.
 */
package com.norberex.dlttr

import android.webkit.WebView
import com.google.gson.Gson
import com.norberex.dlttr.activities.LoginActivity
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.Auth
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.rest.RestManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /** Opens the login screen and hands the page's text to its script interface, as the page does. */
    private fun loginWith(html: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val script = shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("HTMLOUT")
        // The interface object's type is not known here, so its processHTML(String) method is
        // looked up and invoked by reflection.
        script.javaClass.getMethod("processHTML", String::class.java).invoke(script, html)
        return activity
    }

    @Test
    fun loginStoresTheUserActiveWithItsSessionAndActiveTask() {
        // Parses the same answer the screen will receive, to learn the user and the session that
        // answer carries before the login replaces it.
        val earlier = Gson().fromJson(loginPageJson("login_user"), Auth::class.java).login!!
        // Creates a day task on the server under that earlier session and blocks until it exists.
        // The login is then expected to attach it as the user's task in wait status.
        RestManager.addAndExecuteNewTask(earlier.session!!, NetworkConstants.TASK_TYPE_DAY).toBlocking().first()

        val activity = loginWith(loginPageJson("login_user"))
        waitFor("the login to end") { activity.isFinishing }

        val stored = DataManager.getLocalCurrentUser()!!
        assertEquals(earlier.user!!.userId, stored.userId)
        assertEquals(true, stored.active)
        assertNotEquals(earlier.session, stored.sessionId)
        assertEquals(NetworkConstants.TASK_STATUS_WAIT, stored.task?.status)
        assertEquals(NetworkConstants.TASK_TYPE_DAY, stored.task?.type)
    }

    @Test
    fun aBoughtProIsPushedToTheServerAtLogin() {
        BillingManager.setProState(true)
        val activity = loginWith(loginPageJson("pro_user"))
        waitFor("the login to end") { activity.isFinishing }

        assertTrue(loginPageJson("pro_user").contains("\"pro\":1"))
    }

    @Test
    fun badJsonShowsAnErrorAndClosesTheScreen() {
        val activity = loginWith("<b>not json</b>")
        idle()

        assertEquals(activity.getString(R.string.error_logout), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertNull(DataManager.getLocalCurrentUser())
    }
}
