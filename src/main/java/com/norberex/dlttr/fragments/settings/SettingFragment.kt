/*
 * Top-level settings screen that loads its preferences from XML and attaches a click action to
 * each of four entries. The deleting-options entry is forwarded to the host activity through
 * SettingsListener. FAQ and feedback open their own activities, and share opens a system chooser
 * with a plain-text message.
 */
package com.norberex.dlttr.fragments.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment

import com.norberex.dlttr.R
import com.norberex.dlttr.activities.FaqActivity
import com.norberex.dlttr.activities.FeedbackActivity
import com.norberex.dlttr.interfaces.SettingsListener

class SettingFragment : PreferenceFragment() {

    private var settingListener: SettingsListener? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // This is null when the host does not implement SettingsListener, in which case tapping
        // deleting options does nothing.
        settingListener = activity as? SettingsListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.preferences)

        findPreference(getString(R.string.preference_delete_options_key)).onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    settingListener?.let {
                        it.onDeletingOptionsClick()
                    }
                    // Returning false means the listener does not claim the click, so the
                    // preference's default click handling still runs.
                    false
                }

        findPreference(getString(R.string.preference_faq_options_key)).onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val intent = Intent(activity, FaqActivity::class.java)
                    startActivity(intent)
                    false
                }

        findPreference(getString(R.string.preference_share_options_key)).onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    share()
                    false
                }

        findPreference(getString(R.string.preference_feedback_options_key)).onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    val i = Intent(activity, FeedbackActivity::class.java)
                    startActivity(i)
                    false
                }
    }

    private fun share() {
        // Subject is the app name and body is the share text; wrapping the intent in createChooser
        // shows the picker instead of using a default app.
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))
        // The plain-text type limits the chooser to apps that accept text.
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
    }
}
