/*
 * Robolectric tests for the main screen's account drawer. Before each test, two accounts are
 * signed in, MainActivity is started, and the test waits until the users list has settled at three
 * rows. Helpers build a row straight from the list's adapter, tap it through performItemClick, and
 * read the intent the tap started from the activity's shadow. The tests then check the current
 * user in UserManager and in the local store, the screen each control opens, and the buy-pro flow
 * against BillingManager.
 */
package com.norberex.dlttr

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.norberex.dlttr.activities.LoginActivity
import com.norberex.dlttr.activities.SettingActivity
import com.norberex.dlttr.activities.UserInfoActivity
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.datamodel.DataManager
import com.norberex.dlttr.entities.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class DrawerTest : AppTest() {

    private lateinit var alice: User
    private lateinit var bob: User
    private lateinit var activity: MainActivity
    private lateinit var list: ListView

    @Before
    fun openDrawerWithTwoAccounts() {
        // Bob signs in second, and the first test expects him at row 0 as the active account, so
        // this order matters.
        alice = signIn("alice_a")
        bob = signIn("bob_b")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list = activity.findViewById(R.id.usersList)
        // Three rows means the two accounts plus the add-account footer. The count is polled
        // rather than read once, because the adapter may fill after setup.
        waitFor("the drawer's accounts") { list.adapter.count == 3 }
    }

    /**
     * Builds a fresh row with no convertView, so the row shows the adapter's data at call time and
     * not what the ListView has already laid out.
     */
    private fun row(position: Int): View = list.adapter.getView(position, null, list)

    private fun tap(position: Int) = list.performItemClick(row(position), position, list.adapter.getItemId(position))

    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun listsStoredAccountsAndATapMakesThatAccountCurrent() {
        // Active account first, then the add-account footer.
        assertEquals(listOf(bob.name, alice.name),
                (0..1).map { row(it).findViewById<TextView>(R.id.user_name).text.toString() })

        tap(1)
        waitFor("alice as current user") { UserManager.currentUser?.userId == alice.userId }
        assertEquals(alice.userId, DataManager.getLocalCurrentUser()?.userId)

        // Position 2 is the footer: it starts the login screen and leaves alice as the current
        // user.
        tap(2)
        assertEquals(LoginActivity::class.java.name, nextStarted().component?.className)
        assertEquals(alice.userId, UserManager.currentUser?.userId)
    }

    @Test
    fun accountSettingsIconAndSettingsButtonOpenTheirScreens() {
        row(1).findViewById<View>(R.id.account_settings).performClick()
        val info = nextStarted()
        assertEquals(UserInfoActivity::class.java.name, info.component?.className)
        assertEquals(alice.userId, info.getStringExtra(UserInfoActivity.USER_ID))

        activity.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun buyProAsksTheBillingWhichAnswersUnpaidAndTheButtonStays() {
        val button = activity.findViewById<View>(R.id.buyProButton)
        button.performClick()
        // The purchase's answer reaches MainActivity's purchase flow, which logs it.
        waitFor("the purchase's answer") {
            ShadowLog.getLogsForTag("[PL]").any { it.msg.startsWith("Error") }
        }
        assertFalse(BillingManager.proIsPurchased())
        assertEquals(View.VISIBLE, button.visibility)
    }
}
