/*
 * Abstract base for the app's screens. onCreate stores the application context in a static field,
 * creates the DatabaseProvider and opens an analytics session, which the later lifecycle callbacks
 * reopen, close and upload. It also owns the shared options menu, chosen from the purchase state
 * in a lazily built static SettingsManager. It starts the menu's target screens with a fade/hold
 * transition and shows modal message dialogs picked by the int codes declared here. Subclasses
 * must call super.onCreate first, because getContext, appSettings and the analytics methods rely
 * on what it sets up.
 */
package com.norberex.dlttr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.ads.AdView;
import com.localytics.android.LocalyticsSession;
import com.norberex.dlttr.activities.FaqActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class AppActivity extends Activity implements DatabaseConnection {
	
	private LocalyticsSession localyticsSession;
	
	/**
	 * Static, so every activity and the static helpers showToast and getContext share the last
	 * application context stored by onCreate.
	 */
	private static Context mContext;
	private DatabaseProvider mDatabase;
	/**
	 * Shared by all subclasses; null until appSettings first builds it.
	 */
	protected static SettingsManager mSettingsManager;

	/**
	 * Implemented by subclasses to build their views; nothing in this class calls it.
	 */
	protected abstract void setupUI();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start db session
		setContext(getApplicationContext());
		mDatabase = new DatabaseProvider(getContext());
		
		// Localytics Code
		localyticsSession = new LocalyticsSession(getApplicationContext(),
				getContext().getResources().getString(R.string.localytics));
		localyticsSession.open();
		localyticsSession.upload();
		
	}

	public void onResume() {
		super.onResume();

		// Reopens the session that onPause closed, so open and close pair up for each period in
		// the foreground.
		localyticsSession.open();
		
		try{
			AdView mAdView = (AdView) findViewById(R.id.adView);
			// Layouts without an adView give null and are skipped; when the purchase state is true
			// the ad is hidden.
			if (mAdView != null) {
			    if(appSettings().getPurchaseState()){
			    	mAdView.setVisibility(View.GONE);
			    }
			}
		}catch(Exception e){}
		
	
	}

	public void onPause() {
		// Localytics Code
		localyticsSession.close();
		localyticsSession.upload();

		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		// getProvider builds a provider if none exists, so in practice this only checks whether
		// the connection is open.
		if (getProvider() != null && getProvider().isOpen()) {
			closeConnection();
		}
	}

	@Override
	public void openConnection() {
		getProvider().open();
	}

	@Override
	public void closeConnection() {
		getProvider().close();
	}

	@Override
	public DatabaseProvider getProvider() {
		// Lazily rebuilds the provider from the static context, so callers never get null.
		if (mDatabase == null) {
			mDatabase = new DatabaseProvider(getContext());
		}
		return mDatabase;
	}

	public static Context getContext() {
		return mContext;
	}

	public void setContext(Context app) {
		mContext = app;
	}

	/**
	 * Returns the static field as it is; unlike appSettings it never creates the manager, so it is
	 * null until appSettings has run once.
	 */
	public SettingsManager settingsManager() {
		return mSettingsManager;
	}

	public static void showToast(String message) {
		Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void debug(String message) {
		Log.d("static", message);
	}
	
	/**
	 * Message codes for showCustomDialog; each case there maps one code to a string resource.
	 */
	protected static final int NO_INTERNET_RESTORE = 4;
	protected static final int NO_INTERNET_BUY = 3;
	protected static final int AUTH_ERROR = 2;
	protected static final int SOME_ERROR = 1;
	protected static final int NO_INTERNET = 0;
	protected static final int YOU_PRO = 5;
	protected static final int RESTORED = 6;
	protected static final int RESTORED_FAIL = 7;
	
	private boolean menuFirstLoad = true;
	
	//-------------
	// Menu
	//-------------
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		
		// Paid users get menu_pro, everyone else gets menu.
		if(appSettings().getPurchaseState()){
			inflater.inflate(R.menu.menu_pro, menu);
		} else {
			inflater.inflate(R.menu.menu, menu);
		}
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The first prepare call follows onCreateOptionsMenu, which has just inflated the right
		// menu, so it is skipped. Later calls clear and reinflate, so a change in purchase state
		// swaps the menu without recreating the activity.
		if (!menuFirstLoad) {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			
			if(appSettings().getPurchaseState()){
				inflater.inflate(R.menu.menu_pro, menu);
			} else {
				inflater.inflate(R.menu.menu, menu);
			}
		} else {
			menuFirstLoad = false;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Without a connection, the add-account item shows the NO_INTERNET dialog and leaves
		// intent null; unmatched ids also leave it null. The overridden startActivity below
		// ignores null.
		switch (item.getItemId()) {
		case R.id.add_account_button:
			if (appSettings().checkInternetConnection()) {
				intent = new Intent(mContext, WebViewActivity.class);
			} else {
				showCustomDialog(NO_INTERNET);
			}
			break;
		case R.id.pro_button:
			intent = new Intent(mContext, InAppActivity.class);

			break;
		case R.id.settings_button:
			intent = new Intent(mContext, SettingsActivity.class);
			break;

		case R.id.faq_button:
			intent = new Intent(mContext, FaqActivity.class);
			break;

		default:
			break;
		}
		startActivity(intent);
		return true;
	}
	

	// -------------
	// ContextSettingsManager
	// -------------
	public SettingsManager appSettings() {

		// Built once from the static application context, then shared by every subclass.
		if (mSettingsManager == null) {
			mSettingsManager = new SettingsManager(getContext());
		}
		return mSettingsManager;
	}
	
	// -------------
	// Message dialog
	// -------------
	protected void showCustomDialog(int code) {
		String message = null;
		// An unknown code leaves message null, so the dialog shows no text.
		switch (code) {

		case NO_INTERNET:
			message = this.getString(R.string.no_internet);
			break;

		case SOME_ERROR:
			message = this.getString(R.string.some_error);
			break;

		case AUTH_ERROR:
			message = this.getString(R.string.auth_error);
			break;
		case NO_INTERNET_BUY:
			message = this.getString(R.string.need_internet_1);
			break;
		case NO_INTERNET_RESTORE:
			message = this.getString(R.string.need_internet_2);
			break;
		case YOU_PRO:
			message = this.getString(R.string.buy_success);
			break;
		case RESTORED:
			message = this.getString(R.string.restore_success);
			break;
		case RESTORED_FAIL:
			message = this.getString(R.string.restor_fail);
			break;
		default:
			break;
		}
		
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Not cancelable, so only the single positive button, which cancels the dialog, closes
		    // it.
		    builder.setMessage(message)
		    		
		           .setCancelable(false)
		           
		           .setPositiveButton("\u041e\u041a", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		
	}

	@Override
	public void startActivity(Intent intent) {
		// Null intents are dropped here, which is what lets onOptionsItemSelected pass null
		// safely; started screens get the fade/hold animation pair.
		if(intent != null){
			super.startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same fade/hold pair when leaving, so back navigation matches startActivity.
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
	// Здесь можно задать параметры с которыми пойдет событие, массив параметров,  хитмапа => tagEvent 
	public void localyticsEvent(String Event){
		localyticsSession.tagEvent(Event);
	}
	public void localyticsEvent(String Event, Map<String, String> myEvent){
		localyticsSession.tagEvent(Event, myEvent);
	}
	
	/**
	 * Wraps one key/value pair in a new HashMap, ready for the two-argument localyticsEvent.
	 */
	protected Map<String, String> event(String myKey, String myEvent) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(myKey, myEvent);
		return map;
	}
	
}
