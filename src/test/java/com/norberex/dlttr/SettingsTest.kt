/*
 * Tests SettingActivity and its deletion settings. Preferences are clicked through performClick on
 * the PreferenceFragment shown in the content container, and the delete entry swaps in
 * DeletionSettingsFragment. Without pro, the deletion switches are disabled and stored choices are
 * reset to true. With pro, the switches interlock so that tweets cannot be the last type turned
 * off. The FAQ test sets the default locale and restores it afterwards, so later tests see the
 * original.
 */
package com.norberex.dlttr

import android.content.Intent
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.webkit.WebView
import com.norberex.dlttr.activities.FaqActivity
import com.norberex.dlttr.activities.FeedbackActivity
import com.norberex.dlttr.activities.SettingActivity
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.fragments.settings.DeletionSettingsFragment
import com.norberex.dlttr.utils.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class SettingsTest : AppTest() {

    /**
     * Getters, so each key is read from resources only when it is used, not when the test object
     * is built.
     */
    private val tweets get() = app.getString(R.string.preference_delete_type_tweets_key)
    private val replies get() = app.getString(R.string.preference_delete_type_replies_key)
    private val retweets get() = app.getString(R.string.preference_delete_type_retweets_key)
    private val promo get() = app.getString(R.string.preference_promo_options_key)

    private fun openSettings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    /**
     * Cast to PreferenceFragment. Callers cast further when they expect a particular fragment,
     * such as the deletion screen.
     */
    private fun SettingActivity.shown() = fragmentManager.findFragmentById(R.id.content) as PreferenceFragment

    /** Taps an entry of the shown preference screen as the list would. */
    private fun SettingActivity.tap(key: Int) {
        val fragment = shown()
        // performClick with the screen as parent runs the preference's click handling as a tap on
        // the list would. idle() then lets the fragment change or started intent take effect.
        fragment.findPreference(getString(key)).performClick(fragment.preferenceScreen)
        idle()
    }

    private fun openDeletionSettings(): Pair<SettingActivity, DeletionSettingsFragment> {
        val activity = openSettings()
        activity.tap(R.string.preference_delete_options_key)
        // Read after the tap's idle(), so the fragment shown is the one the tap swapped in.
        return activity to activity.shown() as DeletionSettingsFragment
    }

    private fun DeletionSettingsFragment.switch(key: String) = findPreference(key) as SwitchPreference

    @Test
    fun eachEntryOpensItsScreen() {
        val activity = openSettings()
        val started = shadowOf(activity)

        activity.tap(R.string.preference_faq_options_key)
        assertEquals(FaqActivity::class.java.name, started.nextStartedActivity.component?.className)

        activity.tap(R.string.preference_share_options_key)
        // Share starts a chooser that wraps an ACTION_SEND intent carrying share_text.
        val chooser = started.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT))

        activity.tap(R.string.preference_feedback_options_key)
        assertEquals(FeedbackActivity::class.java.name, started.nextStartedActivity.component?.className)

        activity.tap(R.string.preference_delete_options_key)
        assertTrue(activity.shown() is DeletionSettingsFragment)
    }

    @Test
    fun withoutProTheSwitchesAreOffLimitsAndStoredChoicesReturnToDefaults() {
        // All four are stored as false, so the test can show that opening the screen without pro
        // writes them back to true.
        PreferenceManager.sharedPreference().edit()
                .putBoolean(tweets, false).putBoolean(replies, false)
                .putBoolean(retweets, false).putBoolean(promo, false).commit()

        val (_, fragment) = openDeletionSettings()

        listOf(tweets, replies, retweets, promo).forEach { assertFalse(it, fragment.switch(it).isEnabled) }
        assertTrue(PreferenceManager.enabledAllTweets())
        assertTrue(PreferenceManager.promoTextEnabled())
        val stored = PreferenceManager.sharedPreference()
        listOf(tweets, replies, retweets, promo).forEach { assertTrue(it, stored.getBoolean(it, false)) }
    }

    @Test
    fun withProTurningRepliesAndRetweetsOffForcesTweetsOn() {
        BillingManager.setProState(true)
        val (_, fragment) = openDeletionSettings()
        val tweetsSwitch = fragment.switch(tweets)
        listOf(tweets, replies, retweets, promo).forEach { assertTrue(it, fragment.switch(it).isEnabled) }

        // Tweets off, then replies off: retweets is still on, so tweets stays off and can still be
        // changed.
        tweetsSwitch.performClick(fragment.preferenceScreen)
        fragment.switch(replies).performClick(fragment.preferenceScreen)
        assertFalse(tweetsSwitch.isChecked)
        assertTrue(tweetsSwitch.isEnabled)

        // Turning retweets off would leave no type on, so tweets is forced back on and its switch
        // is disabled.
        fragment.switch(retweets).performClick(fragment.preferenceScreen)
        idle()
        assertTrue(tweetsSwitch.isChecked)
        assertFalse(tweetsSwitch.isEnabled)
        assertTrue(PreferenceManager.tweetsEnabled())
        assertFalse(PreferenceManager.repliesEnabled() || PreferenceManager.retweetsEnabled())

        // Retweets back on frees the tweets switch again.
        fragment.switch(retweets).performClick(fragment.preferenceScreen)
        assertTrue(tweetsSwitch.isEnabled)
    }

    @Test
    fun faqPageFollowsTheLocale() {
        val before = Locale.getDefault()
        try {
            // German has no page of its own, so the English page is expected.
            for ((locale, page) in listOf(Locale("ru") to "faq_ru.htm", Locale.GERMAN to "faq_en.htm")) {
                Locale.setDefault(locale)
                val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
                assertEquals("file:///android_asset/$page",
                        shadowOf(faq.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            }
        } finally {
            // The default locale is shared by the whole process, so it is put back even when an
            // assertion fails.
            Locale.setDefault(before)
        }
    }
}
