/*
 * Runs the purchase screen for the premium upgrade on top of BillingActivity. setupUI binds the
 * buy and restore buttons and shows a price line. onClick starts a purchase or restore after
 * checking stored purchase state and connectivity, and the billing base class reports back through
 * updateUi, restoreComplite, disableInApp, updateUiWithPrice and updateOnActivityResult.
 * mIsPremium, set outside this class, decides whether a success dialog appears. Connection
 * failures use the platform's managed dialogs, keyed by the DIALOG ids.
 */
package com.norberex.dlttr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.billing.util.BillingActivity;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class InAppActivity extends BillingActivity implements View.OnClickListener {
	
	/**
	 * Buy variables
	 */
	private Button mBuy;
	private Button mRestore;
	private TextView mBuyText;
	private TextView mRestoreText;
	private TextView mFourthLineText;
	/**
	 * Made visible when a purchase starts, and hidden by updateUi, restoreComplite or
	 * updateOnActivityResult.
	 */
	private ProgressBar mProgress;

	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to a title and message pair.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Selectors read only by showBillingDialog; they share values with the dialog ids but never
	 * reach showDialog.
	 */
	private static final int BUY_SUCCESS = 1;
	private static final int RESTORE_SUCCESS = 2;
	

	//###################   Life cycle   ###################
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setupUI();
    }
	
    //###################   Dialogs   ###################
    
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The platform calls this the first time showDialog is used with an id; an unknown id
        // yields null, so no dialog is built.
        switch(id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
            break;
    	default:
    		dialog = null;
    		break;
        }
        return dialog;
	}
	
	private Dialog createDialog(int titleId, int messageId) {
		
    	// The help URL may carry %lang% and %region% tokens, which are filled from the device
    	// locale before parsing.
    	String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so only a button closes it: OK just dismisses it, and the
        // learn-more button opens the help page in whatever app handles ACTION_VIEW for the URI.
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more,
                        new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
							startActivity(intent);
						}
                });
        return builder.create();
    }

    @SuppressLint("DefaultLocale")
	private String replaceLanguageAndRegion(String str) {
        // Tokens are replaced only when present; for a default locale of en_US, %lang% becomes en
        // and %region% becomes us, both lowercased.
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale loc = Locale.getDefault();
            str = str.replace("%lang%", loc.getLanguage().toLowerCase());
            str = str.replace("%region%", loc.getCountry().toLowerCase());
        }
        return str;
    }
	
	//###################   UI   ###################
    
	@Override
	protected void setupUI() {
		setContentView(R.layout.buy_screen);   
		
		mBuy = (Button) findViewById(R.id.buy_pro_button);
		mRestore = (Button) findViewById(R.id.restore_button);
		mBuyText = (TextView) findViewById(R.id.buy_button_text);
		mRestoreText = (TextView) findViewById(R.id.restore_button_text);
		mFourthLineText = (TextView) findViewById(R.id.fourth_line_text);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		
		// getPrice returns a fixed filler until updateUiWithPrice rewrites this line and the buy
		// label with the real price.
		mFourthLineText.setText(getString(R.string.buy_fourth_line) + " " + getPrice());		
		
		mBuy.setOnClickListener(this);
		mRestore.setOnClickListener(this);		
		
		// A stored purchase disables both buttons and labels them as already owned, so no purchase
		// or restore can start from this screen.
		if (appSettings().getPurchaseState()) {
			
			mBuyText.setText(getString(R.string.already_have));
			mRestoreText.setText(getString(R.string.already_have));
			mBuy.setEnabled(false);
			mRestore.setEnabled(false);
			
		} else {
			
			mBuyText.setText(getString(R.string.buy_button_text) + " " + getPrice());			
		}			
	}
	
	@Override
	public void updateUi() {
		super.updateUi();
		// Runs after the base refresh; only a premium result hides the progress bar, shows the
		// buy-success dialog and logs an event.
		if (mIsPremium) {			
			mProgress.setVisibility(View.GONE);		
			showBillingDialog(BUY_SUCCESS);
			localyticsEvent("Купили PRO Android");
		}
	}
	
	@Override
	public void disableInApp() {
		mBuy.setEnabled(false);
		mRestore.setEnabled(false);		
		showDialog(DIALOG_CANNOT_CONNECT_ID);
	}	
	
	public void restoreComplite() {
	    // A restore that leaves mIsPremium false shows the RESTORED_FAIL custom dialog instead of
	    // a success message.
	    if (mIsPremium) {
		    mProgress.setVisibility(View.GONE);
		    showBillingDialog(RESTORE_SUCCESS);
		    localyticsEvent("Восстановили PRO Android");
	    } else {
	    	showCustomDialog(RESTORED_FAIL);
	    }	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.buy_pro_button:
			// Each button rechecks the stored purchase state first, then connectivity; only the
			// buy path shows the progress bar before handing off to the base class.
			if (!appSettings().getPurchaseState()) {
				if (!appSettings().checkInternetConnection()) {
					showCustomDialog(NO_INTERNET_BUY);
				} else {
					mProgress.setVisibility(View.VISIBLE);
					buyPremium();
				}
			} else {
				mBuyText.setText(getString(R.string.already_have));
				mRestoreText.setText(getString(R.string.already_have));
			}
			break;
			
		case R.id.restore_button:
			if (!appSettings().getPurchaseState()) {
				if (!appSettings().checkInternetConnection()) {
					showCustomDialog(NO_INTERNET_RESTORE);
				} else {
					restorePurchase();
				}
			} else {
				mBuyText.setText(getString(R.string.already_have));
				mRestoreText.setText(getString(R.string.already_have));
			}			
			break;			
		}
	}
	
	/**
	 * Builds a non-cancelable message dialog for BUY_SUCCESS or RESTORE_SUCCESS; its OK button
	 * closes the dialog and then calls onBackPressed, which leaves this screen.
	 */
	private void showBillingDialog(int type) {
		
		int msg = 0;
		
		switch (type) {
		case BUY_SUCCESS: 
			msg = R.string.buy_success;
			break;		
		case RESTORE_SUCCESS:
			msg = R.string.restore_success;
			break;		
		}			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("ОК",
			   new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.cancel();
				   onBackPressed();
			   }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static String getPrice() {
		return "...";				
	}
	
	@Override
	public void updateUiWithPrice(String price) {
		mFourthLineText.setText(getString(R.string.buy_fourth_line) + " " + price);
		mBuyText.setText(getString(R.string.buy_button_text) + " " + price);
	}	
	
	@Override
	public void updateOnActivityResult() {
		// Hides the progress bar whenever the billing flow returns an activity result, whatever
		// the outcome.
		mProgress.setVisibility(View.GONE);		
	}


}
