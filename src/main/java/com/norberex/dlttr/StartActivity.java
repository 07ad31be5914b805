/*
 * Lists the accounts stored by getProvider(), opens MainActivity for the account the user taps,
 * and offers deletion on a long press. The login button starts WebViewActivity, but only when the
 * connectivity check passes. onCreate builds the list view before onResume runs, and onResume
 * rebuilds mData and its adapter each time. List positions therefore always index the same vector
 * the visible adapter was built from.
 */
package com.norberex.dlttr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Vector;

public class StartActivity extends AppActivity implements AdapterView.OnItemLongClickListener {
	/**
	 * Snapshot of the provider's accounts, replaced on every refresh; click positions are read
	 * against it.
	 */
	private Vector<Account> mData;
	private AccountsAdapter mAdapter;
	private ListView mList; 
	/**
	 * Set by a short tap just before goMainScreen reads its user id for the intent extra.
	 */
	private Account mCurrentAccount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupUI();
		openConnection();
		notificationHandler(getIntent());
	}
		
	@Override
	public void onResume() {
		super.onResume();
		refreshAdapter();
	}
	
	protected void setupUI() {
		// Content view
		setContentView(R.layout.start_screen);
		// Elements
		Button btn = (Button) findViewById(R.id.login);
		mList = (ListView)findViewById(R.id.userList);
		// Item listeners
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is valid for mData because the adapter was built from this same
				// vector in refreshAdapter.
				mCurrentAccount = mData.get(position);
				goMainScreen();
			}
		});
		mList.setOnItemLongClickListener(this);
		// Button listener
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no connection, the NO_INTERNET dialog is shown instead of the login page.
				if(appSettings().checkInternetConnection()) {
					goAuth();
				}else{
					showCustomDialog(NO_INTERNET);
				}
			}
		});						
	}
	
	/**
	 * Opens a dialog titled with the user name whose single item, index 0, deletes the account by
	 * its local user id. On success the list is rebuilt, otherwise SOME_ERROR is shown. Returning
	 * true consumes the long press, so the short-click listener does not also fire.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {		 
		final Account account = mData.get(position);
		final CharSequence[] items = {getString(R.string.delete_account)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("@"+account.getUserName());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch(item)
		    	{
		    	case 0:
		    		if(getProvider().deleteAccount(account.getUserId())){
		    			refreshAdapter();
		    		}else{
		        		showCustomDialog(SOME_ERROR);
		        	}
		    		break;
		    	}
		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}
	
	/**
	 * Takes a fresh copy of the accounts each call rather than updating the old adapter, so
	 * deletions and additions both appear.
	 */
	private void refreshAdapter() {
		mData = getProvider().getAccounts();
		mAdapter = new AccountsAdapter(getContext(), mData);
		mList.setAdapter(mAdapter);
	}
	
	private void goAuth() {
		Intent intent = new Intent();
		intent.setClass(getContext(), WebViewActivity.class);
		startActivity(intent);
		// Animation
		this.overridePendingTransition(R.anim.fade, R.anim.hold);
	}
	
    /**
     * Passes the local user id as the int extra "user_id", the same key WebViewActivity uses.
     */
    private void goMainScreen() {
    	Intent intent = new Intent();
		intent.setClass(getContext(), MainActivity.class);
		intent.putExtra("user_id", mCurrentAccount.getUserId());
		startActivity(intent);
		// Animation
		this.overridePendingTransition(R.anim.fade, R.anim.hold);
    }

    private void notificationHandler(Intent intent) {
    }		
}
