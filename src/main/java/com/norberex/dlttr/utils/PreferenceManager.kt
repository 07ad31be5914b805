/*
 * Reads app settings from the default SharedPreferences, opened once from the application context
 * when the object first loads. Each delete-type and promo getter first calls
 * resetPreferenceToDefaultsIfNeed, so unless BillingManager reports the pro purchase, the stored
 * value is overwritten with true before it is read, and those getters then return true. The
 * first-open flag and last-showing timestamp are read as stored, without that reset.
 */
package com.norberex.dlttr.utils

import android.content.Context
import android.content.SharedPreferences
import com.norberex.dlttr.App
import com.norberex.dlttr.R
import com.norberex.dlttr.billing.BillingManager

object PreferenceManager {

    private val mSharedPreferences: SharedPreferences
    private val mContext: Context

    init {
        mContext = App.applicationContext
        mSharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(App.applicationContext)
    }

    /**
     * The && chain short-circuits: once one getter returns false, the later getters and their
     * reset writes are skipped.
     */
    fun enabledAllTweets(): Boolean {
        return tweetsEnabled()
                && repliesEnabled()
                && retweetsEnabled()
    }

    fun tweetsEnabled(): Boolean {
        resetPreferenceToDefaultsIfNeed(R.string.preference_delete_type_tweets_key, true)
        return mSharedPreferences.getBoolean(mContext.getString(R.string.preference_delete_type_tweets_key), true)
    }

    fun repliesEnabled(): Boolean {
        resetPreferenceToDefaultsIfNeed(R.string.preference_delete_type_replies_key, true)
        return mSharedPreferences.getBoolean(mContext.getString(R.string.preference_delete_type_replies_key), true)
    }

    fun retweetsEnabled(): Boolean {
        resetPreferenceToDefaultsIfNeed(R.string.preference_delete_type_retweets_key, true)
        return mSharedPreferences.getBoolean(mContext.getString(R.string.preference_delete_type_retweets_key), true)
    }

    fun promoTextEnabled(): Boolean {
        resetPreferenceToDefaultsIfNeed(R.string.preference_promo_options_key, true)
        return mSharedPreferences.getBoolean(mContext.getString(R.string.preference_promo_options_key), true)
    }


    /**
     * commit() writes synchronously, so the getBoolean call that follows already sees the reset
     * value; every getter call repeats this write while pro is not purchased.
     */
    private fun resetPreferenceToDefaultsIfNeed(targetString: Int, value: Boolean) {
        if (!BillingManager.proIsPurchased())
            mSharedPreferences
                    .edit()
                    .putBoolean(mContext.getString(targetString), value)
                    .commit()
    }

    fun isFirstOpen(): Boolean {
        // Returns true until something stores this key as false.
        return mSharedPreferences.getBoolean(
                mContext.getString(R.string.preference_first_open_app), true)
    }

    fun sharedPreference(): SharedPreferences {
        return mSharedPreferences
    }

    fun lastShowingTimestamp(): Long {
        // Returns 0L when no timestamp has been stored yet.
        return mSharedPreferences.getLong(
                mContext.getString(R.string.preference_last_showing_timestamp), 0L)
    }
}
