/*
 * Preference screen for choosing which kinds of posts get deleted, with its pro-only options
 * enabled from the purchase state. Replies and retweets values are pushed into subjects, and
 * combineLatest over them decides whether the tweets switch may be changed. onResume seeds both
 * subjects from PreferenceManager and registers a listener that feeds later edits into them.
 * onPause unregisters that listener, and onDestroy ends the combined subscription.
 */
package com.norberex.dlttr.fragments.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.SwitchPreference

import com.norberex.dlttr.R
import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.utils.PreferenceManager

import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subscriptions.Subscriptions

class DeletionSettingsFragment : PreferenceFragment() {

    private val reactiveDeleteTweetsPref = PublishSubject.create<Boolean>()
    private val reactiveDeleteRepliesPref = PublishSubject.create<Boolean>()
    private val reactiveDeleteRetweetsPref = PublishSubject.create<Boolean>()

    /**
     * The empty initial value keeps the unsubscribe in onDestroy valid even before onCreate
     * assigns the real subscription.
     */
    private var subscription: Subscription = Subscriptions.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.deleting_preferences)

        // Purchase state is read once here, so a purchase made while the screen is open takes
        // effect only when the fragment is recreated.
        findPreference(getString(R.string.preference_promo_options_key)).isEnabled = BillingManager.proIsPurchased()
        findPreference(getString(R.string.preference_delete_type_tweets_key)).isEnabled = BillingManager.proIsPurchased()
        findPreference(getString(R.string.preference_delete_type_replies_key)).isEnabled = BillingManager.proIsPurchased()
        findPreference(getString(R.string.preference_delete_type_retweets_key)).isEnabled = BillingManager.proIsPurchased()

        // The tweets switch can only be toggled while replies or retweets are enabled;
        // otherwise tweet deletion is forced on.
        subscription = Observable.combineLatest(reactiveDeleteRepliesPref,
                reactiveDeleteRetweetsPref, { replies, retweets -> replies || retweets })
                .filter { BillingManager.proIsPurchased() }
                .subscribe {
                    (findPreference(getString(R.string.preference_delete_type_tweets_key)) as? SwitchPreference)?.isEnabled = it
                    // For example, replies false and retweets false combine to false, so the
                    // tweets switch is disabled, true is stored under its key, and the switch is
                    // shown checked.
                    if (!it) {
                        val pref = findPreference(getString(R.string.preference_delete_type_tweets_key))
                        // The value is written through the preference editor so it is stored even
                        // though the disabled switch can no longer be toggled.
                        pref.editor.putBoolean(getString(R.string.preference_delete_type_tweets_key), true)
                                .apply()
                        (pref as? SwitchPreference)?.isChecked = true
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        with(PreferenceManager) {
            // combineLatest emits only once both subjects have a value, so these two calls trigger
            // the first check. A PublishSubject replays nothing, so they must come after the
            // subscription made in onCreate.
            reactiveDeleteRepliesPref.onNext(repliesEnabled())
            reactiveDeleteRetweetsPref.onNext(retweetsEnabled())
        }
        // Edits made while paused are not pushed; the next resume reseeds the subjects instead.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(preferencesListener)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferencesListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the combined subscriber so it no longer touches the preferences of a
        // destroyed fragment.
        subscription.unsubscribe()
    }

    /**
     * Held in a property so the same instance is passed to both register and unregister.
     */
    private val preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == getString(R.string.preference_delete_type_tweets_key)) {
            // A key that was removed reads as true, the same default used for all three types.
            reactiveDeleteTweetsPref.onNext(prefs.getBoolean(key, true))
        } else if (key == getString(R.string.preference_delete_type_replies_key)) {
            reactiveDeleteRepliesPref.onNext(prefs.getBoolean(key, true))
        } else if (key == getString(R.string.preference_delete_type_retweets_key)) {
            reactiveDeleteRetweetsPref.onNext(prefs.getBoolean(key, true))
        }
    }

}
