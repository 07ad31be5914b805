package com.norberex.dlttr

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.preference.CheckBoxPreference
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.norberex.dlttr.activities.FaqActivity
import com.norberex.dlttr.activities.FeedbackActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** The Java screens of the earlier version, started and driven as the app joins them. */
class OldScreensTest : AppTest() {

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

    private fun assertStarts(type: Class<*>, intent: Intent?) = assertEquals(type.name, intent?.component?.className)

    @Test
    fun splashCopiesTheFilesOnFirstRunAndOpensTheAccountList() {
        val splash = start(SplashActivity::class.java)
        var next: Intent? = null
        waitFor("the account list") { next = shadowOf(splash).nextStartedActivity; next != null }

        assertStarts(StartActivity::class.java, next)
        assertTrue(splash.isFinishing)
        val settings = SettingsManager(app)
        assertTrue(settings.installed)
        for ((path, name) in listOf(settings.getCachedAboutLink("ru") to "about_ru.htm",
                settings.getCachedAboutLink("en") to "about_en.htm", settings.shareImageLink to "share.png")) {
            assertEquals(name, File(path).name)
            assertTrue(File(path).readBytes().contentEquals(app.assets.open(name).readBytes()))
        }
    }

    @Test
    fun accountListShowsStoredAccountsAndDeletesOneFromItsLongPressDialog() {
        val db = DatabaseProvider(app)
        for ((id, name) in listOf(1 to "first", 2 to "second")) {
            db.addAccount(Account().apply { serverId = id; userName = name; this.name = name; loacalUserPhoto = "empty" })
        }
        val activity = start(StartActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.userList)
        assertEquals(2, list.adapter.count)

        list.onItemLongClickListener.onItemLongClick(list, null, 0, list.adapter.getItemId(0))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("@first", shadowOf(dialog).title)
        shadowOf(dialog).clickOnItem(0)

        assertEquals(1, list.adapter.count)
        assertEquals(listOf("second"), db.accounts.map { it.userName })
        db.close()
    }

    @Test
    fun webLoginStoresTheAccountAndOpensTheMainScreenOrReportsABadAnswer() {
        val activity = start(WebViewActivity::class.java)
        val json = loginPageJson("old_login")
        process(activity, json)

        val serverId = JSONObject(json).getJSONObject("login").getJSONObject("user").getInt("id")
        val db = DatabaseProvider(app)
        val stored = db.getAccountByServerId(serverId)
        assertEquals("old_login", stored.userName)
        val next = activity.started()
        assertStarts(MainActivity::class.java, next)
        assertEquals(stored.userId, next.getIntExtra("user_id", -1))
        // The photo is then fetched and kept with the account.
        waitFor("the photo saved") { activity.isFinishing }
        assertTrue(db.getAccountByServerId(serverId).loacalUserPhoto.startsWith("file:"))
        db.close()

        val failed = start(WebViewActivity::class.java)
        process(failed, "{\"error\":{\"msg\":\"denied\"}}")
        assertEquals(app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast())
        assertStarts(StartActivity::class.java, failed.started())
        assertTrue(failed.isFinishing)
    }

    private fun process(activity: WebViewActivity, html: String) {
        val js = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("HTMLOUT")
        js.javaClass.getMethod("processHTML", String::class.java).apply { isAccessible = true }.invoke(js, html)
    }

    @Test
    fun settingsListOpensItsScreens() {
        val activity = start(SettingsActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.list_view)
        for ((position, type) in listOf(0 to FaqActivity::class.java, 1 to FeedbackActivity::class.java,
                2 to CustomWebView::class.java, 5 to Settings::class.java)) {
            list.performItemClick(null, position, position.toLong())
            val next = activity.started()
            assertStarts(type, next)
            if (type == CustomWebView::class.java) assertEquals("twitter", next.getStringExtra("web"))
        }
    }

    @Test
    fun purchaseScreenShowsUnpaidAndCannotBuyWithoutBilling() {
        val activity = start(InAppActivity::class.java)
        waitFor("billing's answer") { ShadowDialog.getLatestDialog() != null }

        assertEquals(app.getString(R.string.buy_button_text) + " " + InAppActivity.getPrice(),
                activity.findViewById<TextView>(R.id.buy_button_text).text.toString())
        assertFalse(activity.findViewById<View>(R.id.buy_pro_button).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.restore_button).isEnabled)
        assertEquals(app.getString(R.string.cannot_connect_title),
                shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test
    fun customDatesKeepTheirBounds() {
        val activity = start(CustomDateActivity::class.java)
        val settings = SettingsManager(app)

        pickStart(activity, 2006, Calendar.MARCH, 20)
        assertEquals(app.getString(R.string.twitter_foundation), ShadowToast.getTextOfLatestToast())
        assertNull(settings.startedDateString)

        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        pickStart(activity, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        assertEquals(settings.currentDate, settings.startedDateString)

        settings.setEndedDate("2010-01-10")
        pickStart(activity, 2012, Calendar.MAY, 9)
        assertEquals("2012-05-09", settings.startedDateString)
        assertEquals("2012-05-09", settings.endedDateString)
        assertEquals(app.getString(R.string.end_date) + ": " + Slipper.translateDate(intArrayOf(2012, 5, 9)),
                activity.findViewById<TextView>(R.id.ended_button).text.toString())
    }

    private fun pickStart(activity: Activity, year: Int, month: Int, day: Int) {
        activity.findViewById<View>(R.id.started_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun deleteTypePreferencesNeverLeaveNothingToDelete() {
        val activity = start(Settings::class.java)
        val settings = SettingsManager(app)
        val click = { position: Int -> activity.listView.performItemClick(activity.listView, position, 0) }
        assertFalse((activity.findPreference(app.getString(R.string.msg_pref)) as CheckBoxPreference).isEnabled)

        click(1) // only tweets on
        click(0) // all off, a type is still checked
        assertFalse(settings.allTweetsSetting)
        assertTrue(settings.onlyTweetsSetting)
        click(1) // the last checked type off: all back on
        assertTrue(settings.allTweetsSetting)

        click(0) // all off with no type checked: every type on
        assertFalse(settings.allTweetsSetting)
        assertTrue(settings.onlyTweetsSetting && settings.onlyReplaySetting
                && settings.onlyRetweetsSetting && settings.onlyCheckinsSetting)
        activity.onBackPressed() // every type checked is all
        assertTrue(settings.allTweetsSetting)
    }

    @Test
    fun unpaidMenuOpensItsScreens() {
        val activity = start(StartActivity::class.java)
        val menu = shadowOf(activity).optionsMenu
        assertEquals(listOf(R.id.add_account_button, R.id.pro_button, R.id.settings_button, R.id.faq_button),
                (0 until menu.size()).map { menu.getItem(it).itemId })

        for ((item, type) in listOf(R.id.add_account_button to WebViewActivity::class.java,
                R.id.pro_button to InAppActivity::class.java, R.id.settings_button to SettingsActivity::class.java,
                R.id.faq_button to FaqActivity::class.java)) {
            shadowOf(activity).clickMenuItem(item)
            assertStarts(type, activity.started())
        }
    }
}
