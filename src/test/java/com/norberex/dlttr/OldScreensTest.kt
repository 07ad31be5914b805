/*
 * Robolectric tests for the activities at the package root: splash, account list, web login,
 * settings list, purchase screen, custom dates, delete-type preferences and the unpaid menu. Each
 * test starts its screen through start and drives it with clicks, touch events, dialog shadows or
 * direct calls into the WebView's clients. It reads the next started intent from the activity's
 * shadow. Results are checked in SettingsManager, DatabaseProvider and the toast and dialog
 * shadows. Tests that open a DatabaseProvider close it when they are done.
 */
package com.norberex.dlttr

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.preference.CheckBoxPreference
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.norberex.dlttr.activities.FaqActivity
import com.norberex.dlttr.activities.FeedbackActivity
import com.norberex.dlttr.rest.NetworkConstants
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
import java.net.URL
import java.time.Duration
import java.util.Calendar

/** The Java screens of the earlier version, started and driven as the app joins them. */
class OldScreensTest : AppTest() {

    /**
     * setup() runs the create, start, resume and visible lifecycle before the activity is
     * returned.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * Each call takes the next started intent off the shadow's queue, so two calls give two
     * different intents, or null once none is left.
     */
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

    private fun assertStarts(type: Class<*>, intent: Intent?) = assertEquals(type.name, intent?.component?.className)

    @Test
    fun splashCopiesTheFilesOnFirstRunAndOpensTheAccountList() {
        val splash = start(SplashActivity::class.java)
        var next: Intent? = null
        // The splash starts its next screen later, so the intent is polled. The last read is kept
        // in next because reading consumes it.
        waitFor("the account list") { next = shadowOf(splash).nextStartedActivity; next != null }

        assertStarts(StartActivity::class.java, next)
        assertTrue(splash.isFinishing)
        val settings = SettingsManager(app)
        assertTrue(settings.installed)
        // Each cached file must have the asset's name and byte-for-byte the asset's content, which
        // shows the copy is whole.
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
            // Two accounts with distinct names, so the dialog title and the account that remains
            // can be told apart.
            db.addAccount(Account().apply { serverId = id; userName = name; this.name = name; loacalUserPhoto = "empty" })
        }
        val activity = start(StartActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.userList)
        assertEquals(2, list.adapter.count)

        // A finger held on the first row past the long press timeout, then lifted.
        idle()
        // getChildAt needs the layout that idle() has just run. The centre of row 0, in list
        // coordinates, is the touch point.
        val row = list.getChildAt(0)
        val (x, y) = row.width / 2f to row.top + row.height / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // Moves the main looper's clock on by one second, past the long-press timeout, so the
        // list's pending long-press check fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The up event's time, 1000 ms after the down event, matches the second the looper was
        // idled for.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("@first", shadowOf(dialog).title)
        // No intent was started: the long press must open the dialog and not the account.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Item 0 of the dialog deletes the account, which must then be gone from both the adapter
        // and the database.
        shadowOf(dialog).clickOnItem(0)

        assertEquals(1, list.adapter.count)
        assertEquals(listOf("second"), db.accounts.map { it.userName })
        db.close()
    }

    @Test
    fun webLoginStoresTheAccountAndOpensTheMainScreenOrReportsABadAnswer() {
        val activity = webLogin()
        val db = DatabaseProvider(app)
        val stored = db.accounts.single()
        assertEquals("stand_in_user", stored.userName)
        val next = activity.started()
        assertStarts(MainActivity::class.java, next)
        // The stored account's local userId is passed on as the int extra user_id. The default of
        // -1 would make this check fail if the extra were missing.
        assertEquals(stored.userId, next.getIntExtra("user_id", -1))
        // The photo is then fetched and kept with the account, also when it signs in again.
        waitFor("the photo saved") { activity.isFinishing }
        val photo = db.accounts.single().loacalUserPhoto
        assertTrue(photo.startsWith("file:"))
        // Signing in again with the same account must keep a single row and the photo path already
        // saved.
        assertStarts(MainActivity::class.java, webLogin().started())
        assertEquals(photo, db.accounts.single().loacalUserPhoto)
        db.close()

        // An error answer in place of the page's pre text must toast auth_error, return to the
        // account list and finish the screen.
        val failed = webLogin("{\"error\":{\"msg\":\"denied\"}}")
        assertEquals(app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast())
        assertStarts(StartActivity::class.java, failed.started())
        assertTrue(failed.isFinishing)
    }

    /**
     * Opens the old web login and does the browser's part: loads the login page, which leads to the
     * callback page, reports that page to the screen and runs the script it asks for on the page's
     * pre text (or on [answer] in its place).
     */
    private fun webLogin(answer: String? = null): WebViewActivity {
        val activity = start(WebViewActivity::class.java)
        val view = activity.findViewById<WebView>(R.id.webview)
        val web = shadowOf(view)
        assertEquals(NetworkConstants.LOGIN, web.lastLoadedUrl)
        val page = URL(web.lastLoadedUrl).openConnection()
        // Reading the stream follows redirects, so page.url is then the callback page, and pre is
        // the text of that page's pre element.
        val pre = page.getInputStream().reader().readText().substringAfter("<pre>").substringBefore("</pre>")
        // The screen checks the link to the callback page before it loads it.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, page.url.toString()))
        waitFor("the callback page") { web.lastLoadedUrl == page.url.toString() }
        // Robolectric's WebView runs no pages, so the client callbacks are called by hand: page
        // start, then progress 100. After that the screen loads its extraction script.
        web.webViewClient.onPageStarted(view, page.url.toString(), null)
        web.webChromeClient.onProgressChanged(view, 100)
        assertEquals("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('pre')[0].innerHTML);",
                web.lastLoadedUrl)
        val script = web.getJavascriptInterface("HTMLOUT")
        // answer ?: pre lets a test send a bad answer down the same path as the real page text.
        script.javaClass.getMethod("processHTML", String::class.java).invoke(script, answer ?: pre)
        return activity
    }

    @Test
    fun settingsListOpensItsScreens() {
        val activity = start(SettingsActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.list_view)
        // Position 3 is left out of the loop and checked afterwards, because share starts a
        // chooser rather than a named screen.
        for ((position, type) in listOf(0 to FaqActivity::class.java, 1 to FeedbackActivity::class.java,
                2 to CustomWebView::class.java, 5 to Settings::class.java)) {
            list.performItemClick(null, position, position.toLong())
            val next = activity.started()
            assertStarts(type, next)
            // The web screen learns which page to show from its web extra.
            if (type == CustomWebView::class.java) assertEquals("twitter", next.getStringExtra("web"))
        }
        // Share, with none of the listed sharing apps here, still offers a chooser.
        list.performItemClick(null, 3, 3)
        assertEquals(Intent.ACTION_CHOOSER, activity.started().action)
    }

    @Test
    fun purchaseScreenShowsUnpaidAndCannotBuyWithoutBillingOrInternet() {
        // With no active network, the buy tap must report that the internet is missing.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Buy tapped as the screen shows, before the store has answered.
        val screen = Robolectric.buildActivity(InAppActivity::class.java).create().start().resume()
        val activity = screen.get()
        val buy = activity.findViewById<View>(R.id.buy_pro_button)
        assertTrue(buy.isEnabled)
        buy.performClick()
        val noInternet = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.need_internet_1), shadowOf(noInternet).message)
        screen.visible()
        // The billing answer is seen once another dialog replaces the no-internet one as the
        // latest dialog.
        waitFor("billing's answer") { ShadowDialog.getLatestDialog() != noInternet }

        // Without a purchase, the label shows the buy text and the price. Both buttons then end up
        // disabled, and a cannot-connect dialog is shown.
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

        // An early start date is refused with a toast, and nothing is stored.
        pickStart(activity, 2006, Calendar.MARCH, 20)
        assertEquals(app.getString(R.string.twitter_foundation), ShadowToast.getTextOfLatestToast())
        assertNull(settings.startedDateString)

        // A start date in the future is clamped to today, in the format of SettingsManager's
        // currentDate.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        pickStart(activity, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        assertEquals(settings.currentDate, settings.startedDateString)

        // The stored end date lies before the new start, so the end moves up to the start:
        // 2010-01-10 becomes 2012-05-09.
        settings.setEndedDate("2010-01-10")
        pickStart(activity, 2012, Calendar.MAY, 9)
        assertEquals("2012-05-09", settings.startedDateString)
        assertEquals("2012-05-09", settings.endedDateString)
        // Calendar.MAY is 4 because Calendar months count from zero, while translateDate gets the
        // month as 5.
        assertEquals(app.getString(R.string.end_date) + ": " + Slipper.translateDate(intArrayOf(2012, 5, 9)),
                activity.findViewById<TextView>(R.id.ended_button).text.toString())
    }

    private fun pickStart(activity: Activity, year: Int, month: Int, day: Int) {
        activity.findViewById<View>(R.id.started_button).performClick()
        // The latest dialog is the picker the button just opened. BUTTON_POSITIVE sets the date
        // that updateDate put in.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun deleteTypePreferencesNeverLeaveNothingToDelete() {
        val activity = start(Settings::class.java)
        val settings = SettingsManager(app)
        // Clicks go through the preference list by position, with 0 as the item id.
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
        // The unpaid menu must hold exactly these four items, in this order.
        assertEquals(listOf(R.id.add_account_button, R.id.pro_button, R.id.settings_button, R.id.faq_button),
                (0 until menu.size()).map { menu.getItem(it).itemId })

        for ((item, type) in listOf(R.id.add_account_button to WebViewActivity::class.java,
                R.id.pro_button to InAppActivity::class.java, R.id.settings_button to SettingsActivity::class.java,
                R.id.faq_button to FaqActivity::class.java)) {
            // Each item must start its screen. The intent is read and consumed before the next
            // item is clicked.
            shadowOf(activity).clickMenuItem(item)
            assertStarts(type, activity.started())
        }
    }
}
