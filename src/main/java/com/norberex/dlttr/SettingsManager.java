/*
 * Wraps the app's default SharedPreferences with typed getters and setters for profile fields,
 * cached file paths, first-run and prompt flags, the filter options and a started/ended date pair,
 * plus a connectivity check. Every setter writes through commit, so the value is on disk before it
 * returns. Construction loads, or on first use generates and stores, three pig values;
 * getPurchaseState and setPurchaseState combine them with Crack.toString, so a stored purchase
 * value only matches while those same pigs stay in preferences.
 */
package com.norberex.dlttr;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SettingsManager {
	
	/**
	 * Built once at class load from the external storage root and ends with a separator, so file
	 * names can be appended directly.
	 */
	public static String path = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" 
	+ File.separator + "com.norberex.dlttr" + File.separator + "files" + File.separator;
	
	private Context mContext;
	private SharedPreferences mSettings;
	
	/**
	 * Filled by pigLoading in the constructor; both purchase methods pass them to Crack.toString,
	 * so they must be set before either is called.
	 */
	private String pig1;
	private String pig2;
	private String pig3;
	private String mLangCode;
	
	private static final String EMAIL = "email";
	private static final String NAME = "name";
	private static final String INSTALLED = "installed";
	private static final String SHARED = "shared";
	private static final String ABOUT_EN = "about_en";
	private static final String ABOUT_RU = "about_ru";
	private static final String STARTED = "started";
	private static final String ENDED = "ended";
	private static final String SOUND = "sound_pref";
	private static final String FAQ_PROPOSAL = "faq_proposal_pref";
	
	public SettingsManager(Context context) {
		this.mContext = context;
		// The default preferences file is also the one PreferenceActivity screens write to, which
		// is how Settings checkbox changes reach the getters here.
		mSettings = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		pigLoading();
	}
	
	/**
	 * Returns true only when the stored "fiction" string equals the Slipper.md5 result of one of
	 * two fixed hex strings followed by the combined pig string; a missing key or any other value
	 * gives false, so the initial true is always overwritten.
	 */
	public boolean getPurchaseState (){
		boolean result = true;
		String crack = Crack.toString(pig1, pig2, pig3);
		String state = mSettings.getString("fiction", null);
		if (state != null){
			if (state.equals(Slipper.md5("cfcd208495d565ef66e7dff9f98764da" + crack)) 
					|| state.equals(Slipper.md5("c4ca4238a0b923820dcc509a6f75849b" + crack))){
				result = true;
			}  else{
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Stores Slipper.md5 of state followed by the combined pigs; getPurchaseState later accepts it
	 * only if state was one of the two fixed strings it compares against.
	 */
	public void setPurchaseState(String state) {
		SharedPreferences.Editor edit = mSettings.edit();
		String crack = Crack.toString(pig1, pig2, pig3);
		edit.putString("fiction", Slipper.md5(state + crack));
		edit.commit();
	}
	
	public void savePigs(String pig1, String pig2, String pig3){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString("pig1", pig1);
		edit.putString("pig2", pig2);
		edit.putString("pig3", pig3);
		edit.commit();
	}
	
	/**
	 * Only pig1 is tested: if it is unset, all three are generated afresh and committed, replacing
	 * any stored pig2 and pig3; otherwise the stored three are reused, keeping the purchase check
	 * stable across launches.
	 */
	public void pigLoading(){
		pig1 = mSettings.getString("pig1", null);
		pig2 = mSettings.getString("pig2", null);
		pig3 = mSettings.getString("pig3", null);
		if (pig1 == null){
			pig1 = Crack.generatePig();
			pig2 = Crack.generatePig();
			pig3 = Crack.generatePig();
			savePigs(pig1, pig2, pig3);
		}
	}
	
	/**
	 * Recomputes from the current default locale on every call, so a value passed to setLangCode
	 * lasts only until the next get; the result is a lowercased language code such as "ru".
	 */
	public String getLangCode() {
			Locale locale = Locale.getDefault();
			this.setLangCode(locale.getLanguage().toLowerCase());
		return mLangCode;
	}

	public void setLangCode(String mLangCode) {
		this.mLangCode = mLangCode;
	}
    
	/**
	 * Unpurchased installs always get true; purchased ones get the msg_pref checkbox value, false
	 * when it was never set.
	 */
	public boolean getShowPromo(){
		boolean state = true;
		if (getPurchaseState()){
			state = mSettings.getBoolean("msg_pref", false);
		}
		return state;
	}
	
	public String getName(){
		return mSettings.getString(NAME, null);
	}
	
	public void setName(String mName){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString(NAME, mName);
		edit.commit();
	}
	
	public String getEmail(){
		return mSettings.getString(EMAIL, null);
	}
	
	public void setEmail(String mEmail){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString(EMAIL, mEmail);
		edit.commit();
	}
	
    /**
     * True only when an active network exists and reports both connected and available; no active
     * network (null) counts as offline.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
            // No connected and available network.
        if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable())
            return false;
        else
            return true;
    }

	public String getShareImageLink() {
		return mSettings.getString(SHARED, null);
	}

	public void setShareImageLink(String mShareImageLink) {
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString(SHARED, mShareImageLink);
		edit.commit();
	}
	
	/**
	 * Any language other than exactly "ru" maps to the English key; forLang must not be null,
	 * since equals is called on it.
	 */
	public String getCachedAboutLink(String forLang) {
		if (forLang.equals("ru")){
			return mSettings.getString(ABOUT_RU, null);
		} else{
			return mSettings.getString(ABOUT_EN, null);
		}
	}

	public void setCachedAboutLink(String link, String forLang) {
		SharedPreferences.Editor edit = mSettings.edit();
		if (forLang.equals("ru")){
			edit.putString(ABOUT_RU, link);
		} else{
			edit.putString(ABOUT_EN, link);
		}
		edit.commit();
	}
	
	public File getCacheFolderPath(){
		return this.mContext.getCacheDir();
	}
	
	public void setInstalled(boolean state){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putBoolean(INSTALLED, state);
		edit.commit();
	}
	
	public boolean getInstalled(){
		return mSettings.getBoolean(INSTALLED, false);
	}
	
	public boolean getAllTweetsSetting(){
		// Defaults to true while the four "only" getters below default to false, so an untouched
		// install counts as "all" and Settings.checkDeleteSettings returns 0.
		return mSettings.getBoolean(this.mContext.getString(R.string.all_tweets_pref), true);
	}
	
	public boolean getOnlyTweetsSetting(){
		return mSettings.getBoolean(this.mContext.getString(R.string.only_tweets_pref), false);
	}
	
	public boolean getOnlyReplaySetting(){
		return mSettings.getBoolean(this.mContext.getString(R.string.only_replays_pref), false);
	}
	
	public boolean getOnlyRetweetsSetting(){
		return mSettings.getBoolean(this.mContext.getString(R.string.only_retweets_pref), false);
	}
	
	public boolean getOnlyCheckinsSetting(){
		return mSettings.getBoolean(this.mContext.getString(R.string.only_checkins_pref), false);
	}
	
	/**
	 * Splits the stored started string on "-" and parses the first three parts as ints, e.g. a
	 * value in getCurrentDate's yyyy-MM-dd form gives {year, month, day}; returns null when
	 * nothing is stored, and fewer than three parts or non-numeric text throws.
	 */
	public int[] getStartedDate(){
		String startedDate = mSettings.getString(STARTED, null);
		int[] dates = null;
		if (startedDate != null){
		String[] strs = startedDate.split("-");
		dates = new int[3];
		for (int i=0; i < dates.length; i++){
			dates[i] = Integer.parseInt(strs[i]);
		}
		return dates;
		} else{
			return dates;
		}
	}
	
	/**
	 * Same parsing and null result as getStartedDate, for the ended value.
	 */
	public int[] getEndedDate(){
		String endedDate = mSettings.getString(ENDED, null);
		int[] dates = null;
		if (endedDate != null){
		String[] strs = endedDate.split("-");
		dates = new int[3];
		for (int i=0; i < dates.length; i++){
			dates[i] = Integer.parseInt(strs[i]);
		}
		return dates;
		} else{
			return dates;
		}
	}
	
	public String getEndedDateString(){
		String date = mSettings.getString(ENDED, null);
		return date;
	}
	
	public String getStartedDateString(){
		String date = mSettings.getString(STARTED, null);
		return date;
	}
	
	public void setStartedDate(String date){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString(STARTED, date);
		edit.commit();
	}
	
	public void setEndedDate(String date){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString(ENDED, date);
		edit.commit();
	}
	
	/**
	 * Only year, month and day are copied into the new calendar, so the time of day is zero; MM
	 * prints the month 1-based even though Calendar.MONTH is 0-based.
	 */
	public String getCurrentDate(){
		  Calendar calend         =   Calendar.getInstance();   

		  GregorianCalendar calendar = new GregorianCalendar(calend.get(Calendar.YEAR),
		          calend.get(Calendar.MONTH), 
		          calend.get(Calendar.DAY_OF_MONTH)
		          );
		  return DateFormat.format("yyyy-MM-dd", calendar).toString(); 
	}
	
	/**
	 * Sound counts as on when the preference was never set.
	 */
	public boolean soundIsOn(){
		return mSettings.getBoolean(SOUND, true);
	}
	
	public boolean alreadyShowProposal(){
		return mSettings.getBoolean(FAQ_PROPOSAL, false);
	}
	
	public void setShowProposal(boolean state){
		SharedPreferences.Editor edit = mSettings.edit();
		edit.putBoolean(FAQ_PROPOSAL, state);
		edit.commit();
	}
}
