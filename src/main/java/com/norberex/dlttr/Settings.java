/*
 * Shows the preference screen for the filter checkboxes and keeps them consistent: one "all" box
 * and four "only" boxes. onCreate inflates the preferences and registers this activity as change
 * listener for those five boxes. onPreferenceChange stores each change itself through setChecked,
 * then re-reads the four "only" values from SettingsManager to decide whether the "all" box must
 * be turned on. Back navigation applies a matching rule when all four are on. A separate
 * promo-text box is enabled only when SettingsManager reports a purchase.
 */
package com.norberex.dlttr;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
    
	private CheckBoxPreference mAllTweets;
	private CheckBoxPreference mOnlyTweets;
	private CheckBoxPreference mOnlyReplays;
	private CheckBoxPreference mOnlyRetweets;
	private CheckBoxPreference mOnlyCheckins;
	private CheckBoxPreference mPromoText;
	/**
	 * Scratch array refilled by checkDeleteSettings on every call; its length, four, is also the
	 * "all selected" threshold in onBackPressed.
	 */
	private boolean[] tweetsSettings = new boolean[4];
	private SettingsManager settingsManager;
	
	@Override
    public void onCreate(Bundle appState) {
        super.onCreate(appState);
        setContentView(R.layout.settings_add); 
        addPreferencesFromResource(R.xml.settings);
        
        // findPreference returns null for a key absent from R.xml.settings, so these casts and the
        // listener calls below require every key to exist there.
        mAllTweets = (CheckBoxPreference)getPreferenceManager().findPreference(this.getString(R.string.all_tweets_pref));
        mOnlyTweets = (CheckBoxPreference)getPreferenceManager().findPreference(this.getString(R.string.only_tweets_pref));
        mOnlyReplays = (CheckBoxPreference)getPreferenceManager().findPreference(this.getString(R.string.only_replays_pref));
        mOnlyRetweets = (CheckBoxPreference)getPreferenceManager().findPreference(this.getString(R.string.only_retweets_pref));
        mOnlyCheckins = (CheckBoxPreference)getPreferenceManager().findPreference(this.getString(R.string.only_checkins_pref));
        
        mAllTweets.setOnPreferenceChangeListener(this);
        mOnlyTweets.setOnPreferenceChangeListener(this);
        mOnlyReplays.setOnPreferenceChangeListener(this);
        mOnlyRetweets.setOnPreferenceChangeListener(this);
        mOnlyCheckins.setOnPreferenceChangeListener(this);
        
        Context c = this.getBaseContext();
        settingsManager = new SettingsManager(c);
        mPromoText = (CheckBoxPreference)getPreferenceManager().findPreference(this.getString(R.string.msg_pref));
        // For unpurchased installs the box is disabled, and SettingsManager.getShowPromo returns
        // true whatever its stored value.
        if (settingsManager.getPurchaseState()){
        	mPromoText.setEnabled(true);
        } else{
        	mPromoText.setEnabled(false);
        }
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		String key = pref.getKey();
		// Each branch stores the new value through setChecked, which writes to the same default
		// shared preferences that SettingsManager reads, so the counts below see it.
		if (key.equals(this.getString(R.string.all_tweets_pref))){
			mAllTweets.setChecked((Boolean) value);
			// Clearing "all" while none of the four is selected would leave no filter, so all four
			// are turned on instead; setChecked on "all" runs first so the count reads current
			// stored values.
			if (!(Boolean) value && checkDeleteSettings() == 0){
				mOnlyTweets.setChecked(true);
	    		mOnlyReplays.setChecked(true);
	    		mOnlyRetweets.setChecked(true);
	    		mOnlyCheckins.setChecked(true);
			}
		} else if (key.equals(this.getString(R.string.only_tweets_pref))){
			mOnlyTweets.setChecked((Boolean) value);
			// setChecked has already persisted the new value, so the count includes it; e.g.
			// unchecking the last selected box gives 0 and switchAllTweetsSetting re-checks "all".
			switchAllTweetsSetting(checkDeleteSettings());
		} else if (key.equals(this.getString(R.string.only_replays_pref))){
			
			mOnlyReplays.setChecked((Boolean) value);
			switchAllTweetsSetting(checkDeleteSettings());
		} else if (key.equals(this.getString(R.string.only_retweets_pref))){
			mOnlyRetweets.setChecked((Boolean) value);
			switchAllTweetsSetting(checkDeleteSettings());
		} else if (key.equals(this.getString(R.string.only_checkins_pref))){
			mOnlyCheckins.setChecked((Boolean) value);
			switchAllTweetsSetting(checkDeleteSettings());
		}
		// Returning false stops the framework from storing the value again; setChecked above has
		// already done so.
		return false;
	}
	
	/**
	 * Counts how many of the four "only" settings are on, reading stored preferences rather than
	 * the checkboxes; a key never set counts as off because those getters default to false.
	 */
	private int checkDeleteSettings(){
		int count = 0;
		this.tweetsSettings[0] = settingsManager.getOnlyTweetsSetting();
		this.tweetsSettings[1] = settingsManager.getOnlyReplaySetting();
		this.tweetsSettings[2] = settingsManager.getOnlyRetweetsSetting();
		this.tweetsSettings[3] = settingsManager.getOnlyCheckinsSetting();
		for (boolean setting : tweetsSettings) {
			 if (setting){
				 count++;
			}
		}
		return count;
	}
	
	/**
	 * Only ever turns "all" on; a non-zero count leaves it as it is.
	 */
	private void switchAllTweetsSetting(int count){
		if (count == 0){
			mAllTweets.setChecked(true);
		}
	}
	
	@Override
	public void onBackPressed(){
		// With all four selected (count 4) "all" is checked before leaving; any smaller count
		// leaves it unchanged.
		if (checkDeleteSettings() == this.tweetsSettings.length){
			mAllTweets.setChecked(true);
		}
		super.onBackPressed();
	}
	
	
}
