/*
 * Shows a splash screen, registers for push messages, and on a background thread prepares
 * first-run files before opening StartActivity. That thread copies the about pages and share image
 * when SettingsManager reports no prior install, waits for the inherited flag mInProgress to
 * clear, then holds the splash while _active is true, each wait capped at _splashTime. The finally
 * block finishes this activity and starts the next one even if a wait is interrupted.
 */
package com.norberex.dlttr;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.billing.util.BillingActivity;
import com.google.android.c2dm.C2DMessaging;

public class SplashActivity extends BillingActivity {
	
	protected boolean _active = true;
	   /**
	    * Cap in milliseconds for each of the two wait loops, polled in 100 ms steps: at most 15
	    * sleeps each, about 3000 ms in total plus any copying time.
	    */
	   protected int _splashTime = 1500;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  this.setupUI();
		// Registration errors are swallowed so a failure never holds up the splash.
		try {
			C2DMessaging.register(this, "push-sender@mail.example");
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Thread splashThread = new Thread() {
		      public void run() {
		    	  // Runs on this thread before both waits, keeping asset copying off the UI
		    	  // thread; loadFiles marks the install done, so later launches skip it.
		    	  if (!appSettings().getInstalled()){
		          	loadFiles();
		    	  }
		    	  int waited = 0;
		        // wait while billing is in progress
		        try {
		          while (mInProgress && (waited < _splashTime)) {
					sleep(100);
					waited += 100;
		          }
				} catch (InterruptedException e) {
				}
		        waited = 0;
		        // Splash screen pause
		        try {
		          while (_active && (waited < _splashTime)) {
		            sleep(100);
		            // Time only accrues while _active stays true; once it turns false the loop
		            // condition ends the wait.
		            if(_active) {
		            	waited += 100;
		            }
		          }
		        } catch (InterruptedException e) {
		          // do nothing
		        } finally {
		  			// In finally, so an interrupt still moves on to StartActivity with the
		  			// fade/hold animation pair.
		  			SplashActivity.this.finish();
		            startActivity(new Intent(getContext(), StartActivity.class));
		            overridePendingTransition(R.anim.fade, R.anim.hold);
		        }
		      }
		    };
		    splashThread.start();
	}
	
	@Override
	protected void setupUI() {
	  setContentView(R.layout.splash_screen);
	}
	
    /**
     * Copies each about page only if its path is not cached yet, storing the returned path per
     * language; a failed copy (null) leaves that key unset. setInstalled(true) is written
     * regardless, so a share image that failed here is copied again by
     * SettingsActivity.setSharingApps.
     */
    private void loadFiles(){
    	String aboutFile =  "about_ru.htm";
    	String savedAbout = null;
    	String url = appSettings().getCachedAboutLink("ru");
    	// about information
    	if (url == null){
    		savedAbout = FileUpdater.copyAssets(this, aboutFile);
    		if (savedAbout != null){
    			appSettings().setCachedAboutLink(savedAbout, "ru");
                Log.d("aboutFile", "ru");
    		}
    	}
    	url = appSettings().getCachedAboutLink("en");
    	if (url == null){
    		aboutFile =  "about_en.htm";
    		savedAbout = FileUpdater.copyAssets(this, aboutFile);
    		if (savedAbout != null){
    			appSettings().setCachedAboutLink(savedAbout, "en");
                Log.d("aboutFile", "en");
    		}
    	}
    	String file = FileUpdater.copyAssets(this, "share.png");
		if (file != null){
			appSettings().setShareImageLink(file);
        }
    	appSettings().setInstalled(true);
    }

    @Override
	public void updateUi() {
	}

	}
