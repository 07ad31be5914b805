/*
 * Shows the settings menu: a list of entries loaded from a string array, a version label, and a
 * logo image that offers to open a web site. Each list tap is dispatched by its position in
 * onItemClick to FaqActivity, FeedbackActivity, CustomWebView, a share chooser, the store page or
 * the Settings preference screen, with entries 1 to 4 first checking connectivity through
 * appSettings(). setSharingApps builds the share chooser, preferring a fixed list of packages and
 * attaching an image whose file path is cached in SettingsManager.
 */
package com.norberex.dlttr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norberex.dlttr.activities.FaqActivity;
import com.norberex.dlttr.activities.FeedbackActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppActivity implements AdapterView.OnItemClickListener, android.view.View.OnClickListener{

private TextView mVersionLabel;
private ImageView mNorberex;
private ListView mList;
/**
 * Row labels; their order must match the position cases in onItemClick.
 */
private String[] mSettingsList;

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupUI();
}

@Override
protected void setupUI() {
    setContentView(R.layout.setttings_screen);
    
    mList = (ListView) findViewById(R.id.list_view);
    mNorberex = (ImageView) findViewById(R.id.norberex);
    mSettingsList = getResources().getStringArray(R.array.settings_list_pro);
    mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSettingsList)); 
    mList.setOnItemClickListener(this);
    mNorberex.setOnClickListener(this);
    
 // show app version label
    mVersionLabel = (TextView) this.findViewById(R.id.version_text);
    // The label is the app_version string, a space and versionName; if the package lookup fails
    // the label is blanked rather than showing the prefix alone.
    try {
		PackageInfo pInfo;
		pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String version = pInfo.versionName;
		mVersionLabel.setText(new StringBuilder(String.valueOf(getString(R.string.app_version))).append(" ").append(version).toString());
	} catch (PackageManager.NameNotFoundException e) {
		mVersionLabel.setText("");
		e.printStackTrace();
	}
	
}
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
        Intent intent = new Intent();
		
		// Positions are tied to the order of settings_list_pro, so reordering that array changes
		// which screen each row opens; positions above 5 do nothing.
		switch (position) {
		case 0:{
			intent.setClass(this, FaqActivity.class);
			intent.putExtra("web", "fqa");
			startActivity(intent);
			break;
		}
		case 1:{
			// Without a connection the NO_INTERNET dialog is shown instead of starting the screen;
			// cases 2 to 4 follow the same pattern.
			if (appSettings().checkInternetConnection()){
				intent.setClass(this, FeedbackActivity.class);
				startActivity(intent);
			} else{
				this.showCustomDialog(NO_INTERNET);
			}
			break;		
		}
		case 2:{
			if (appSettings().checkInternetConnection()){
				intent.setClass(this, CustomWebView.class);
				intent.putExtra("web", "twitter");
				startActivity(intent);
			} else{
				this.showCustomDialog(NO_INTERNET);
			}
			break;
		}
		case 3:{
			if (appSettings().checkInternetConnection()){
				// setSharingApps returns a chooser intent, which is wrapped here in a further
				// chooser titled with the app name.
				intent = setSharingApps(this.getContext());
				startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
			} else{
				this.showCustomDialog(NO_INTERNET);
			}
			break;
		}
		case 4:{
			if (appSettings().checkInternetConnection()){
				intent = new Intent(Intent.ACTION_VIEW);
				// Opens this app's own listing through the market: scheme.
				intent.setData(Uri.parse("market://details?id=com.norberex.dlttr"));
				startActivity(intent);
			} else{
				this.showCustomDialog(NO_INTERNET);
			}
			break;
		}
		case 5:{
			intent.setClass(this, Settings.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Builds a share chooser for a PNG image plus text. Activities accepting ACTION_SEND of
	 * image/png are queried once; then for each entry of apps, in list order, every matching
	 * activity gets its own intent pinned to its package, so preferred apps appear in that order.
	 * The first targeted intent becomes the chooser's main intent and the rest go into
	 * EXTRA_INITIAL_INTENTS; with no match the generic sharingIntent is used, so the system lists
	 * every app that shares a picture.
	 */
	public Intent setSharingApps(Context context){
	    Intent shareIntent = null;
	    List<Intent> targetedShareIntents = new ArrayList<Intent>();
	    
	    //Filter the display with popular apps
	    String[] apps = {"com.android.email", "com.twitter.android", "com.facebook.katana", "com.vkontakte.android", 
	    		"com.google.android.apps.plus", "com.google.android.gm", "com.perm.kate", "com.evernote"}; 
	    		
	    
	    PackageManager pm = context.getPackageManager();
	    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    sharingIntent.setType("image/png");
	    List<ResolveInfo> resInfos = pm.queryIntentActivities(sharingIntent, 0);
	    
	    for (int i=0; i<apps.length; i++){
        for (ResolveInfo resInfo : resInfos) {
        // A fresh intent per resolved activity keeps extras from leaking between list entries;
        // intents built for activities that do not match are simply dropped.
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        
        // Matching is exact equality of the lowercased package or activity class name with the
        // entry, so an entry never matches a longer package by prefix.
        if (resInfo.activityInfo.packageName.toLowerCase().equals(apps[i]) 
        		|| resInfo.activityInfo.name.toLowerCase().equals(apps[i])){
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.sharing_name));
        	// Only a package starting with that prefix gets the sharing_by text appended after a
        	// space.
        	if (resInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")){
        		shareIntent.putExtra(Intent.EXTRA_TEXT,  new StringBuilder(String.valueOf(getString(R.string.sharing_text))).append(" ")
    			.append(getString(R.string.sharing_by)).toString());
        	} else{
        		shareIntent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.sharing_text));
        	}
        	// When no path is cached, share.png is copied out of the assets and its path stored,
        	// so later shares reuse the same file; SplashActivity.loadFiles fills the same key on
        	// first run.
        	if (appSettings().getShareImageLink()!= null){
        		shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse("file://" + appSettings().getShareImageLink()));
        	} else{
        		String file = FileUpdater.copyAssets(this, "share.png");
        		if (file != null){
        			appSettings().setShareImageLink(file);
                }
            	shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse("file://" + appSettings().getShareImageLink()));
        	}
        	// setPackage restricts the intent to that app, so the chooser shows it as its own
        	// entry.
        	shareIntent.setPackage(resInfo.activityInfo.packageName);
        	targetedShareIntents.add(shareIntent);
        }
        }
	    }

    // With none of the listed apps installed, any app that shares a picture is offered.
    sharingIntent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.sharing_text));
    // remove(0) takes the first preferred intent out of the list so it is not offered a second
    // time through EXTRA_INITIAL_INTENTS.
    Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty() ? sharingIntent : targetedShareIntents.remove(0), getString(R.string.sharing));
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

    return chooserIntent;
}

@Override
public void onClick(View v) {
	// Only the logo view is handled; any other id does nothing.
	switch (v.getId()){
	case R.id.norberex:{
		
		// setCancelable(false) requires a button press; OK closes the dialog and then opens the
		// URL from the site string resource in a viewer.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getContext().getString(R.string.go_to_norberex))
		       .setCancelable(false)
		       .setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                String goto_url = getContext().getString(R.string.norberex_site);
		    			Intent i = new Intent(Intent.ACTION_VIEW);
		    			i.setData(Uri.parse(goto_url));
		    			startActivity(i);
		           }
		       })
		       .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	}
}
}
