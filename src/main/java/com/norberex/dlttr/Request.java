/*
 * Builds the signed, form-encoded parameter string for one API call. The constructor seeds api_id,
 * lang and pro, and setTask and setId add fields. generateRequest then picks the method and API
 * path for a task code, signs the sorted fields and stores the result. ServerManager.sendRequest
 * reads the method, path, request string and account session from this object.
 */
package com.norberex.dlttr;

import android.content.Context;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;

import java.util.Arrays;
import java.util.HashMap;

public class Request {
	
	private Account mAccount;
	private Context mContext;
	private SettingsManager manager;
	
	private String mLang;
	private String mApi;
	private String mRequest;
	private String mRequestMethod;
	
	/**
	 * Maps parameter name to value; values are written unencoded into both the signature input and
	 * the request string.
	 */
	private HashMap<String, String> mFields;
	
	public Request(Context context, Account account) {
		this.setAccount(account);
		this.mContext = context;
		this.manager = new SettingsManager(this.mContext);
		this.setLang(getSettings().getLangCode());
		this.mFields = new HashMap<String, String>();
		this.mFields.put("api_id", "3");
		this.mFields.put("lang", getLang());
		this.mFields.put("pro", "1");
	}
	
	public void generateRequest(int task) {
		
		// Read for every code but used only by codes 2 and 3, which need a task stored under this
		// user name.
		Task currentTask = TaskManager.manager().getTask(getAccount().getUserName());
		StringBuilder postDataBuilder = new StringBuilder();
		StringBuilder signDataBuilder = new StringBuilder();
			
		signDataBuilder.append(getAccount().getSession());
				
		// Codes: 1 new task, 2 cancel, 3 status, 4 active task; any other code leaves the method
		// and path unchanged.
		switch (task) {
		
		case 1: // new task
			
			this.setRequestMethod(ServerManager.POST);
			this.setApi(ServerManager.SET_TASK);
			
			// promo_text is sent only for purchased users: 1 when promo display is on, else 0. The
			// filter fields are added only when the all-tweets setting is off.
			if (manager.getShowPromo() && manager.getPurchaseState()) {
				mFields.put("promo_text", "1");
			} else if (manager.getPurchaseState()) {
				mFields.put("promo_text", "0");
			}
			if (getRegisteredId() != null && !getRegisteredId().equals("")) {
				mFields.put("token", getRegisteredId());
			}
			if (!manager.getAllTweetsSetting()) {
				if (manager.getOnlyTweetsSetting()) {
					mFields.put("tweet", "1");
				}
				if (manager.getOnlyReplaySetting()) {
					mFields.put("reply", "1");
				}
				if (manager.getOnlyRetweetsSetting()) {
					mFields.put("retweet", "1");
				}
				if (manager.getOnlyCheckinsSetting()) {
					mFields.put("checkins", "1");
				}
			}
			
			break;

		case 2: // cancel task
			
			this.setRequestMethod(ServerManager.POST);
			this.setApi(ServerManager.MULTIPLE_TASKS + currentTask.getTaskId() + "/cancel/");
			
			break;

		case 3: // task status
			
			this.setRequestMethod(ServerManager.GET);
			this.setApi(ServerManager.MULTIPLE_TASKS + currentTask.getTaskId() + "/");
			
			break;
			
		case 4: // active task
			
			this.setRequestMethod(ServerManager.GET);
			this.setApi(ServerManager.ACTIVE_TASK);
			
			break;
		}
		
		// Signature input is the session, then each sorted key=value with no separator, then the
		// API path and the salt. With only the seeded fields, lang en and code 4, that is session
		// + api_id=3lang=enpro=1 + /task/active/ + salt, hashed with md5.
		Object[] key = mFields.keySet().toArray();
		Arrays.sort(key);
		for (int i=0; i<key.length; i++) {
			String data = mFields.get(key[i]);
			if (data != null) {
				signDataBuilder.append(key[i]).append("=").append(mFields.get(key[i]));
			}
		}		
		signDataBuilder.append(getApi());
		// salt for the request signature
		signDataBuilder.append("SIGN_SALT_PLACEHOLDER");
		mFields.put("sign", Slipper.md5(signDataBuilder.toString()));
		
		// Keys are sorted again to include sign, so it is placed by name. sign stays in mFields,
		// so set all fields before this call and call it once per Request.
		key = mFields.keySet().toArray();
		Arrays.sort(key);
		for (int i=0; i<key.length; i++) {
			String data = mFields.get(key[i]);
			if (data != null) {
				if (i != 0) {
					postDataBuilder.append("&" + key[i]).append("=").append(mFields.get(key[i]));
				} else {
					postDataBuilder.append(key[i]).append("=").append(mFields.get(key[i]));
				}					
			}
		}
				
		this.setRequest(postDataBuilder.toString());
		Log.d("generateRequest", getRequest());
	}
	
	public void setTask(String task) {
		mFields.put("type", task);				
		if (task.equals("custom")) {
			if (getSettings().getStartedDateString() != null) mFields.put("started", getSettings().getStartedDateString());
			if (getSettings().getEndedDateString() != null) mFields.put("finished", getSettings().getEndedDateString());
		}
	}
	
	public void setId(String id) {
		mFields.put("id", id);
	}

	public String getRequest() {
		return mRequest;
	}

	public void setRequest(String mRequest) {
		this.mRequest = mRequest;
	}

	public Account getAccount() {
		return mAccount;
	}

	public void setAccount(Account mAccount) {
		this.mAccount = mAccount;
	}

	public String getLang() {
		return mLang;
	}

	public void setLang(String mLang) {
		this.mLang = mLang;
	}

	public String getApi() {
		return mApi;
	}

	public void setApi(String mApi) {
		this.mApi = mApi;
	}

	public String getRequestMethod() {
		return mRequestMethod;
	}

	public void setRequestMethod(String mRequestMethod) {
		this.mRequestMethod = mRequestMethod;
	}
	
	public String getRegisteredId() {
		return C2DMessaging.getRegistrationId(mContext);		
	}
	
    private SettingsManager getSettings() {
    	return manager;
    }
}
